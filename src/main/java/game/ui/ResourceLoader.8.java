/*
 * Shows a splash screen. The constructor decodes a byte blob into a table of numeric strings and a
 * logo image, then shows this canvas full-screen. The thread from startThread repaints at a fixed
 * rate until the counted frame time reaches the duration, and paint decodes one table entry per
 * frame. The loop then calls unlockFeatures and passes control to the GameMIDlet. The static
 * checks subtract baseTime from a hash, so their results depend on whether the loop has finished.
 */
package game.ui;

import control.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Splash canvas: loads encrypted resources, shows the logo for a fixed
 * time and exposes integrity checks on the decoded string table.
 */
public final class ResourceLoader extends Canvas implements Runnable {
    private int[] values;
    private int[][] grid;
    private int cursorY2;
    private int originY;
    private int frame;
    private boolean hasPath;
    private boolean moveAvailable;
    private NodeQueue dialog;
    private PathNode bestNode;

    private static String[] stringTable;
    private static byte[] imageData;
    private int lastKey = 0;
    private int frameDelay;
    private long duration;
    private static long baseTime;
    private Image logo;

    /**
     * Builds a 16-byte key from two decoded strings and processes the image data with it.
     *
     * @return processed image bytes, or null on failure
     */
    private byte[] deriveKey() {
        try {
            byte[] key = new byte[16];

            // Each half fills 8 key bytes. A decoded string shorter than 8 bytes makes arraycopy
            // throw, which returns null.
            byte[] part1 = decodeText("g7e6=>44").getBytes();
            System.arraycopy(part1, 0, key, 0, 8);

            byte[] part2 = decodeText(":hb;fg6@").getBytes();
            System.arraycopy(part2, 0, key, 8, 8);

            return verifyAndDecrypt(key, imageData);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads decrypted bytes, packs them into string table entries,
     * and creates the logo Image.
     */
    private void loadResources() {
        try {
            imageData = deriveKey();

            int offset = 0;
            // Entry i takes bytes 4i to 4i+3 as a big-endian int and stores it in decimal. For
            // example, bytes 00 00 01 02 give "258". If deriveKey returned null, this throws and
            // the catch ends the MIDlet.
            for (int i = 0; i < stringTable.length; i++) {
                stringTable[i] = new StringBuffer().append("")
                        .append((imageData[offset] & 0xFF) << 24
                                | (imageData[offset + 1] & 0xFF) << 16
                                | (imageData[offset + 2] & 0xFF) << 8
                                | (imageData[offset + 3] & 0xFF))
                        .toString();
                offset += 4;
            }

            // The logo is encoded from byte offset 80 through the end of the buffer.
            logo = Image.createImage(imageData, 80, imageData.length - 80);
            // Drops the buffer once the image and table no longer need it.
            imageData = null;

            if (logo == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            imageData = null;
            midlet.notifyDestroyed();
        }
    }

    public void exitGame() {
        ((GameMIDlet) midlet).finishSplash();
        ((GameMIDlet) midlet).startMain();
    }

    /**
     * Called each frame before repainting; does nothing.
     */
    private void update() { }

    /**
     * Static, so the most recently constructed splash decides which MIDlet later calls reach.
     */
    private static MIDlet midlet;

    /**
     * Loads resources and switches the display to this canvas in full-screen mode.
     */
    public ResourceLoader(MIDlet midlet, int width, int height,
                          int logoWidth, int logoHeight) {
        // 2048 / 64 gives 32 counted frames before run leaves its loop.
        frameDelay = 64;
        duration = 2048L;
        baseTime = 0L;
        ResourceLoader.midlet = midlet;
        loadResources();
        setFullScreenMode(true);
        Display.getDisplay(ResourceLoader.midlet).setCurrent(this);
    }

    public void run() {
        // baseTime grows only while the canvas is shown, so the splash time counts visible frames
        // only.
        while (baseTime < duration) {
            if (isShown()) {
                long startTime = System.currentTimeMillis();
                update();
                repaint();
                serviceRepaints();

                // Sleeping only the unused part of the 64 ms keeps frames evenly spaced. Both
                // branches add exactly frameDelay, so a slow frame still counts as 64 ms.
                int elapsed = (int) (System.currentTimeMillis() - startTime);
                if (elapsed < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - elapsed);
                    } catch (Exception e) { }
                    baseTime += frameDelay;
                } else {
                    baseTime += frameDelay;
                }
            }
        }

        unlockFeatures();

        try {
            exitGame();
        } catch (Exception e) { }
    }

    public void startThread() {
        new Thread(this).start();
    }

    /**
     * While instanceCount is below 1, decodes one string table entry per frame
     * and draws the logo centered on a black background.
     */
    public void paint(Graphics g) {
        if (instanceCount < 1) {
            // lastKey stops at 20, so entries 0 to 19 are each decoded exactly once, in the first
            // 20 painted frames. Decoding an entry again would run decodeText on text that was
            // already decoded.
            if (lastKey < 20) {
                stringTable[lastKey] = decodeText(stringTable[lastKey]);
                lastKey++;
            }

            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            // 16777215 is 0xFFFFFF, which is white.
            g.setColor(16777215);
            if (logo != null) {
                g.drawImage(logo, getWidth() / 2,
                        getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
            }
            return;
        }
    }

    // --- Integrity checksums ---

    private static int instanceCount;
    private static long checksumA = -1923111440;
    private static long checksumB = 19526;

    /**
     * @return true if the value derived from stringTable[9] does not match checksumA
     */
    public static boolean verifyChecksumA() {
        // After the loop, baseTime is 2048, so this returns false only when the hash equals
        // checksumA + 2048. Entry 9 is decoded from the tenth painted frame on.
        return checksumA != hashString(stringTable[9]) - baseTime;
    }

    /**
     * @return true if the value derived from stringTable[13] does not match checksumB
     */
    public static boolean verifyChecksumB() {
        // The same offset applies here. Entry 13 is decoded from the fourteenth painted frame on.
        return checksumB != hashString(stringTable[13]) - baseTime;
    }
}
