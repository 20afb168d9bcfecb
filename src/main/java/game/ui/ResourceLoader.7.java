package game.ui;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.data.TiledSprite;
import game.data.TileMap;
import game.data2.GameUtils;

public final class ResourceLoader extends Canvas implements Runnable {

    public Image backImage;
    public TileMap camera;
    short[][] tiles;
    boolean confirmed;
    int[][] frameSetA;
    int[][] frameSetB;
    int[][] deadFrames;
    SceneData sceneData;

    private Graphics graphics;
    private int cursorY;
    private int frameIndex;
    private boolean unitActing;
    private int offsetX;
    private int enemyOffsetX;
    private int offsetY;
    private int enemyOffsetY;
    private int phaseTimer;
    private int leftBound;
    private int phaseLimit;
    private int bottomBound;
    private int phase;
    private int cellSize;
    private int margin;
    private int stage;
    private int x;
    private int y;

    private TiledSprite[] enemyUnits;
    private TiledSprite[] playerUnits;
    private int activeIndex2;
    private int activeEnemy;
    private PathFinder pathFinder;
    private int[] bestTargets;
    private int[] enemyPathLengths;
    private int[] allyPathLengths;
    private int menuRow;
    private int rc4J;
    private int attackPower;
    private int bufferLength;
    private byte[] blockBuffer;
    private int[] highScores;
    private int hashA;
    private int fadeLevel;
    private int hashC;
    private int hashD;
    private int hashE;

    private static int instanceCount;

    private PathNode currentPathNode;
    private int randomRoll;
    private Random random;

    private Image backBuffer;
    private Image[] effectImages;
    private Image[] spriteImages;
    private TiledSprite activeUnit;
    private int cursorX;

    private ShapeTable animTable;

    private int[] unitTypes;
    private int[] attackRanges;
    private int[] delays;
    private int[][] unitStats;

    private Progress assets;

    private PathNode searchNode;
    private PathNode dialogPanel;

    private PathNode effectHead;
    private PathNode bestNode;

    private int[][] directionFrames;

    private NodeQueue dialog;

    private PathNode buttonPanel;
    private byte difficulty = 2;

    private final byte[] keyBuffer = new byte[256];

    private long byteCount;
    
    private void finishMove(int i1) {
        recordSkillUse(i1);
        unitActing = false;
        confirmed = false;
        stage = -1;
        tiles[(playerUnits[activeIndex2].getY() + offsetY) / 16][(playerUnits[activeIndex2].getX() + offsetX) / 16] = 3;
        activeIndex2++;
        advanceTurn();
    }

    private void playerAttack(int i1, int i2) {
        int i3;
        int i4;
        int i5;
        int i6;
        i3 = 0;
        i4 = playerUnits[activeIndex2].hitBoxes[playerUnits[activeIndex2].frameDuration].length / 2 / 4 * playerUnits[activeIndex2].scale;
        i5 = (playerUnits[activeIndex2].getX() + offsetX) / 16;
        i6 = (playerUnits[activeIndex2].getY() + offsetY) / 16;
        int j1 = playerUnits[activeIndex2].frameDuration;
        int i7 = 0;
        int k1;
        switch(i2) {
            
            case 0:
                i7 = (Progress.unitData[unitTypes[activeIndex2]][2] * (10 + i1)) * (75 - 0) / 100;
                break;

            case 1:
                i7 = (Progress.unitData[unitTypes[activeIndex2]][2] * (10 + i1)) * (90 - 0) / 100;
                break;

            case 2:
                i7 = (Progress.unitData[unitTypes[activeIndex2]][2] * (10 + i1)) * (210 - 0) / 100;
                break;

        }
        k1 = 0;
        while(k1 < enemyUnits.length) { 	// check each enemy against the attack area
            //actual attack
            if (playerUnits[activeIndex2].ready) {
                for (int i9 = i4; i9 < (playerUnits[activeIndex2].hitBoxes[j1].length / 2 / 4) + i4; i9++) {
                    if (((i5 + playerUnits[activeIndex2].hitBoxes[j1][i9 * 2]) * 16 == enemyUnits[k1].getX() + enemyOffsetX) && ((i6 + playerUnits[activeIndex2].hitBoxes[j1][i9 * 2 + 1]) * 16 == enemyUnits[k1].getY() + enemyOffsetY)) {
                        enemyUnits[k1].currentFrame = (remainingDistance(i7, unitStats[k1][3] * 10)) / 10;
                        enemyUnits[k1].paused = true;
                        unitStats[k1][0] -= (remainingDistance(i7, unitStats[k1][3] * 10)) / 10;
                    }
                }
            } else {
                if (i1 == 12) {
                	for (int i9 = 0; i9 < enemyUnits.length; i9++) {
                		enemyUnits[i9].currentFrame = 500;
                		enemyUnits[i9].paused = true;
                		unitStats[i9][0] -= 500;
                	}
                } else {
                    for (int i9 = 0; i9 < playerUnits[activeIndex2].hitBoxes[j1].length / 2; i9++) {
                        if ((i5 + playerUnits[activeIndex2].hitBoxes[j1][i9 * 2]) * 16 == enemyUnits[k1].getX() + enemyOffsetX && (i6 + playerUnits[activeIndex2].hitBoxes[j1][i9 * 2 + 1]) * 16 == enemyUnits[k1].getY() + enemyOffsetY) {
                            int count;
                            if (i1 == 10 && delays[activeIndex2] == 0) {
                                count = 10 * (10 * Progress.unitData[unitTypes[activeIndex2]][2]
                                        * (Progress.unitData[unitTypes[activeIndex2]][0]
                                        - Progress.unitData[unitTypes[activeIndex2]][0]))
                                        / Progress.unitMaxima[unitTypes[activeIndex2]][0];
                            } else if (i1 == 10 && delays[activeIndex2] == 1) {
                                randomRoll = GameUtils.randomInt(0, 100);
                                if (randomRoll > 60) {
                                    count = 50 * Progress.unitData[unitTypes[activeIndex2]][2] - 0;
                                } else {
                                    count = 0;
                                }
                            } else if (i1 == 11) {
                                randomRoll = GameUtils.randomInt(3, 5);
                                count = ((randomRoll - 0) * Progress.unitData[unitTypes[activeIndex2]][2]) * 10;
                            } else {//normal attack
                                count = i7;
                            }
                            
                            enemyUnits[k1].currentFrame = (remainingDistance(count, unitStats[k1][3] * 10)) / 10;
                            enemyUnits[k1].paused = true;
                            unitStats[k1][0] -= (remainingDistance(count, unitStats[k1][3] * 10)) / 10;
                        }
                    }
                }
            }
            k1++;
        }
        tiles[(playerUnits[activeIndex2].getY() + offsetY) / 16][(playerUnits[activeIndex2].getX() + offsetX) / 16] = 3;
        stage = 8;
        phase = 9;
    }

    private void enemyAttack(int i1) {
        int i2 = (enemyUnits[activeEnemy].getX() + enemyOffsetX) / 16;
        int i3 = (enemyUnits[activeEnemy].getY() + enemyOffsetY) / 16;
        int i4 = 0;
        int i5 = 0;
        int i6[][] = (int[][])null;
        switch(unitStats[activeEnemy][6]) {
            case 2: 
                i6 = frameSetA;
                break;
            
            case 4: 
                i6 = frameSetB;
                break;
            
            case 6: 
                i6 = deadFrames;
                break;
        }
        i4 = 0;
        while (i4 < playerUnits.length) {
            i5 = i6[enemyUnits[activeEnemy].frameDuration].length / 2 / 4 * enemyUnits[activeEnemy].scale;
            //from enemy to player attack
            if (enemyUnits[activeEnemy].dirty) {
                for (int i7 = i5; i7 < (i6[enemyUnits[activeEnemy].frameDuration].length / 2 / 4) + i5; i7++) {
                    if (((i2 + i6[enemyUnits[activeEnemy].frameDuration][i7 * 2]) * 16 == playerUnits[i4].getX() + offsetX) && ((i3 + i6[enemyUnits[activeEnemy].frameDuration][i7 * 2 + 1]) * 16 == playerUnits[i4].getY() + offsetY)) {
                        if (!playerUnits[i4].finished) {
                            playerUnits[i4].currentFrame = (remainingDistance((unitStats[activeEnemy][2] * (100 + i1 * 10)) / 100, Progress.unitData[unitTypes[i4]][3]));
                            playerUnits[i4].paused = true;
                            Progress.unitData[unitTypes[i4]][0] -= remainingDistance((unitStats[activeEnemy][2] * (100 + i1 * 10)) / 100, Progress.unitData[unitTypes[i4]][3]);
                            break;
                        }
                        playerUnits[i4].currentFrame = ((remainingDistance((unitStats[activeEnemy][2] * (100 + i1 * 10)) / 100, Progress.unitData[unitTypes[i4]][3]) * 15) / 10);
                        playerUnits[i4].paused = true;
                        Progress.unitData[unitTypes[i4]][0] -= (remainingDistance((unitStats[activeEnemy][2] * (100 + i1 * 10)) / 100, Progress.unitData[unitTypes[i4]][3]) * 15) / 10;
                        break;
                    }
                }

            } else {
                for (int i7 = 0; i7 < i6[enemyUnits[activeEnemy].frameDuration].length / 2; i7++) {
                    if ((i2 + i6[enemyUnits[activeEnemy].frameDuration][i7 * 2]) * 16 == playerUnits[i4].getX() + offsetX && (i3 + i6[enemyUnits[activeEnemy].frameDuration][i7 * 2 + 1]) * 16 == playerUnits[i4].getY() + offsetY) {
                         if (!playerUnits[i4].finished) {
                            playerUnits[i4].currentFrame = (remainingDistance((unitStats[activeEnemy][2] * (10 * (10 + i1))) / 100, Progress.unitData[unitTypes[i4]][3]));
                            playerUnits[i4].paused = true;
                            Progress.unitData[unitTypes[i4]][0] -= remainingDistance((unitStats[activeEnemy][2] * (10 * (10 + i1))) / 100, Progress.unitData[unitTypes[i4]][3]);
                            break;
                         }

                        playerUnits[i4].currentFrame = ((remainingDistance((unitStats[activeEnemy][2] * (100 + i1 * 10)) / 100, Progress.unitData[unitTypes[i4]][3]) * 15) / 10);
                        playerUnits[i4].paused = true;
                        Progress.unitData[unitTypes[i4]][0] -= (remainingDistance((unitStats[activeEnemy][2] * (100 + i1 * 10)) / 100, Progress.unitData[unitTypes[i4]][3]) * 15) / 10;
                        break;
                    }
                }
            }
            i4++;
        }
        i4 = 0;
        while (i4 < playerUnits.length) {
            if (playerUnits[i4].paused) {
                stage = 19;
                phase = 12;
                return;
            }
            i4++;
        }
        selectNextEnemy();
        phase = -1;
    }



    private void drawUnitArea(Graphics g, Image img, int i1, int i2, int i3) {
        if (playerUnits[i3].frameIds[frameIndex] == 12) {
        	for (int i4 = 0; i4 < enemyUnits.length; i4++) {
        		g.setClip(enemyUnits[i4].getX() + enemyOffsetX - camera.getScreenX(), enemyUnits[i4].getY() + enemyOffsetY - camera.getScreenY() - i1 * 16, 16, 16);
                g.drawImage(img, enemyUnits[i4].getX() + enemyOffsetX - camera.getScreenX() - attackPower, enemyUnits[i4].getY() + enemyOffsetY - camera.getScreenY() - i2 * 16, 0);
        	}
        } else {
            int i4 = 0;
            int i5 = 0;
            int attackTileX = (playerUnits[i3].getX() + offsetX) / 16;
            int attackTileY = (playerUnits[i3].getY() + offsetY) / 16;
            int i6;
            int i7;
            if (playerUnits[i3].ready) {
                i6 = playerUnits[i3].hitBoxes[playerUnits[i3].frameDuration].length / 2 / 4 * playerUnits[i3].scale;
                i7 = 4;
            } else {
                i6 = 0;
                i7 = 1;
            }
            for (int i8 = i6; i8 < ((playerUnits[i3].hitBoxes[playerUnits[i3].frameDuration].length / 2) / i7) + i6; i8++) {
                g.setClip((attackTileX + playerUnits[i3].hitBoxes[playerUnits[i3].frameDuration][i8 * 2]) * 16 - camera.getScreenX(), (attackTileY + playerUnits[i3].hitBoxes[playerUnits[i3].frameDuration][i8 * 2 + 1] - i1) * 16 - camera.getScreenY(), 16, 16);
                g.drawImage(img, (attackTileX + playerUnits[i3].hitBoxes[playerUnits[i3].frameDuration][i8 * 2]) * 16 - camera.getScreenX() - attackPower, (attackTileY + playerUnits[i3].hitBoxes[playerUnits[i3].frameDuration][i8 * 2 + 1] - i2) * 16 - camera.getScreenY(), 0);
            }

        }
    }

    private void drawEnemy(Graphics g, Image img, int i1, int i2, int i3) {
        int i4 = 0;
        int i5 = 0;
        int enemyTileX = (enemyUnits[i3].getX() + enemyOffsetX) / 16;
        int enemyTileY = (enemyUnits[i3].getY() + enemyOffsetY) / 16;
        int hitBoxes[][] = (int[][])null;

        switch (unitStats[i3][6]) {
            case 2: 
                hitBoxes = frameSetA;
                break;
            case 4: 
                hitBoxes = frameSetB;
                break;
            case 6: 
                hitBoxes = deadFrames;
                break;
        }
        int i6;
        int i7;
        if (enemyUnits[i3].dirty) {
            i6 = hitBoxes[enemyUnits[i3].frameDuration].length / 2 / 4 * enemyUnits[i3].scale;
            i7 = 4;
        } else {
            i6 = 0;
            i7 = 1;
        }
        for (int i8 = i6; i8 < ((hitBoxes[enemyUnits[i3].frameDuration].length / 2) / i7) + i6; i8++) {
            g.setClip((enemyTileX + hitBoxes[enemyUnits[i3].frameDuration][i8 * 2]) * 16 - camera.getScreenX(), (enemyTileY + hitBoxes[enemyUnits[i3].frameDuration][i8 * 2 + 1] - i1) * 16 - camera.getScreenY(), 16, 16);
            g.drawImage(img, (enemyTileX + hitBoxes[enemyUnits[i3].frameDuration][i8 * 2]) * 16 - camera.getScreenX() - attackPower, (enemyTileY + hitBoxes[enemyUnits[i3].frameDuration][i8 * 2 + 1] - i2) * 16 - camera.getScreenY(), 0);
        }

        enemyUnits[i3].setSequence(directionFrames[enemyUnits[i3].scale]);
        enemyUnits[i3].setSequenceIndex(2);
    }


    private void moveUp(TiledSprite t, boolean doMove, int tiles, int speed) {
        t.translate(0, -speed);
        if (t.getY() + tiles >= phaseLimit * 16 + cellSize && t.getY() + tiles < (this.tiles.length * 16) - (bottomBound * 16) - cellSize) {
            if (doMove) {
                camera.move(0, -speed, 0, graphics);
            }
            t.delay -= speed;
        }
    }

    private void moveDown(TiledSprite t, boolean doMove, int tiles, int speed) {
        t.translate(0, speed);
        if (t.getY() + tiles > phaseLimit * 16 + cellSize && t.getY() + tiles <= (this.tiles.length * 16) - (bottomBound * 16) - cellSize) {
            if (doMove) {
                camera.move(0, speed, 0, graphics);
            }
            t.delay += speed;
        }
    }

    private void moveLeft(TiledSprite t, boolean doMove, int tiles, int speed) {
        t.translate(-speed, 0);
        if (t.getX() + tiles >= leftBound * 16 + cellSize && t.getX() + tiles < (this.tiles[0].length * 16) - (phaseTimer * 16) - cellSize) {
            if (doMove) {
                camera.move(-speed, 0, 0, graphics);
            }
            t.speed -= speed;
        }
    }

    private void moveRight(TiledSprite t, boolean doMove, int tiles, int size) {
        t.translate(size, 0);
        if (t.getX() + tiles > leftBound * 16 + cellSize && t.getX() + tiles <= (this.tiles[0].length * 16) - (phaseTimer * 16) - cellSize) {
            if (doMove) {
                camera.move(size, 0, 0, graphics);
            }
            t.speed += size;
        }
    }



    public final void releaseResources() {
        camera.reset();
        int i;
        for (i = 0; i < effectImages.length; i++) {
            effectImages[i] = null;
        }

        for (i = 0; i < spriteImages.length; i++) {
            spriteImages[i] = null;
        }

        System.gc();
        tiles = null;
        activeUnit = null;
        pathFinder.marks = null;
        pathFinder.trail = null;
        pathFinder = null;
        backBuffer = null;
        effectImages = null;
        spriteImages = null;
        unitTypes = null;
        attackRanges = null;
        delays = null;
        unitStats = null;
        bestTargets = null;
        assets = null;
        animTable = null;
        effectHead = null;
        bestNode = null;
        buttonPanel = null;
        searchNode = null;
        currentPathNode = null;
        dialogPanel = null;
        frameSetA = null;
        frameSetB = null;
        deadFrames = null;
        backImage = null;
        graphics = null;
        camera = null;
        for (i = 0; i < enemyUnits.length; i++) {
            enemyUnits[i].frameOffsets = (int[][])null;
            enemyUnits[i].frameSequences = (int[][])null;
            enemyUnits[i].image = null;
            enemyUnits[i].release();

        }
        for (i = 0; i < playerUnits.length; i++) {
            playerUnits[i].collisionBoxes = (int[][])null;
            playerUnits[i].image = null;
            playerUnits[i].release();
        }
        allyPathLengths = null;
        enemyPathLengths = null;
        enemyUnits = null;
        playerUnits = null;
        dialog = null;
        if (control.GameState.screen != null) {
            control.GameState.screen.unload();
            control.GameState.screen.onPause();
            control.GameState.screen = null;
        }
        System.gc();
    }

    private boolean isTileFree(int tx, int ty) {
        searchNode = effectHead;
        while (searchNode != null) {
            if (searchNode.x == tx && searchNode.y == ty) {
                return false;
            }
            searchNode = (PathNode) searchNode.next;
        }
        return true;
    }

    // RC4 key setup
    private void initCipher(byte[] key) {
        for (int i = 0; i < 256; i++) {
            keyBuffer[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = (j + keyBuffer[i] + key[i % key.length]) & 0xFF;
            byte tmp = keyBuffer[i];
            keyBuffer[i] = keyBuffer[j];
            keyBuffer[j] = tmp;
        }
        menuRow = 0;
        rc4J = 0;
    }


    private static final int hashString(String s)
    {
        byte rawBytes[] = s.getBytes();
        int i = 147;
        try
        {
            for(int j = rawBytes.length; j > 0;)
                i = (i * 147) ^ rawBytes[--j];

        }
        catch(Exception _ex) { }
        return i;
    }

    public static long getTimeMillis() {
        if (instanceCount >= 1) {
            return System.currentTimeMillis();
        }
        return 0;
    }

    public static InputStream openResource(Class cls, String path) {
        if (instanceCount >= 1) {
            if (cls != null) {
                return cls.getResourceAsStream(path);
            }
            if (!path.startsWith("/")) {
                path = new StringBuffer().append("/").append(path).toString();
            }
            return "".getClass().getResourceAsStream(path);
        }
        return null;
    }

    // Undoes the per-character shift and position XOR of a stored string
    private String decodeText(String encoded) {
        char chars[] = new char[encoded.length()];
        encoded.getChars(0, encoded.length(), chars, 0);
        int offset = 0;
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char)((chars[i] - 1) ^ offset++);
        }
        return new String(chars);
    }

    // RC4 keystream XOR of length bytes from input into output
    private void cipherBytes(byte[] input, int inOffset, byte[] output, int outOffset, int length) {
        int i = menuRow;
        int j = rc4J;
        for (int k = 0; k < length; k++) {
            i = (i + 1) & 0xFF;
            j = (j + keyBuffer[i]) & 0xFF;
            byte tmp = keyBuffer[i];
            keyBuffer[i] = keyBuffer[j];
            keyBuffer[j] = tmp;
            int out = input[inOffset + k] ^ keyBuffer[(keyBuffer[i] + keyBuffer[j]) & 0xFF];
            output[outOffset + k] = (byte)out;
        }
        menuRow = i;
        rc4J = j;
    }

    private final void initSha1() {
        hashA = 0x67452301;
        fadeLevel = 0xefcdab89;
        hashC = 0x98badcfe;
        hashD = 0x10325476;
        hashE = 0;
        byteCount = 0x0000000000000000L;
        bufferLength = 0;
        hashE = 0xC3D2E1F0;
        blockBuffer = new byte[64];
        highScores = new int[80];
    }

    private static void writeInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte)(value >>> 24);
        buffer[offset + 1] = (byte)(value >>> 16);
        buffer[offset + 2] = (byte)(value >>> 8);
        buffer[offset + 3] = (byte)(value);
    }

    private void processSha1Block(byte[] block, int offset) {
        int[] w = highScores;
        for (int i = 0; i < 16; i++) {
            w[i] = (block[offset] << 24) |
                    ((block[offset + 1] & 0xFF) << 16) |
                    ((block[offset + 2] & 0xFF) << 8) |
                    ((block[offset + 3] & 0xFF));
            offset += 4;
        }
        for (int i = 16; i < 80; i++) {
            int temp = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            w[i] = (temp << 1) | (temp >>> 31);
        }
        int a = hashA;
        int b = fadeLevel;
        int c = hashC;
        int d = hashD;
        int e = hashE;
        int i = 0;
        while (i < 20) {
            int temp = ((a << 5) | (a >>> 27)) + ((b & c) | (~b & d)) + e + w[i] + 0x5A827999;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
            i++;
        }
        while (i < 40) {
            int temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[i] + 0x6ED9EBA1;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
            i++;
        }
        while (i < 60) {
            int temp = ((a << 5) | (a >>> 27)) + ((b & c) | (b & d) | (c & d)) + e + w[i] - 0x70E44324;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
            i++;
        }
        while (i < 80) {
            int temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[i] - 0x359D3E2A;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
            i++;
        }
        hashA += a;
        fadeLevel += b;
        hashC += c;
        hashD += d;
        hashE += e;
        byteCount += 512;
    }

    private final void finishSha1(byte[] digest, int offset) {
        if (blockBuffer != null) {
            int bufferLen = bufferLength;
            long bitCount = byteCount + ((long) bufferLen << 3);
            blockBuffer[bufferLen++] = (byte) 0x80;
            if (bufferLen > 56) {
                while (bufferLen < 64) {
                    blockBuffer[bufferLen++] = 0;
                }
                processSha1Block(blockBuffer, 0);
                bufferLen = 0;
            }
            while (bufferLen < 56) {
                blockBuffer[bufferLen++] = 0;
            }
            writeInt(blockBuffer, 56, (int) (bitCount >> 32));
            writeInt(blockBuffer, 60, (int) bitCount);
            processSha1Block(blockBuffer, 0);
            blockBuffer = null;
            highScores = null;
        }
        writeInt(digest, offset, hashA);
        writeInt(digest, offset + 4, fadeLevel);
        writeInt(digest, offset + 8, hashC);
        writeInt(digest, offset + 12, hashD);
        writeInt(digest, offset + 16, hashE);
    }

    private final byte[] digest() {
        byte[] result = new byte[20];
        finishSha1(result, 0);
        return result;
    }

    private final void updateSha1(byte[] input, int inputOffset, int inputLength) {
        if (bufferLength > 0) {
            int fill = 64 - bufferLength;
            if (inputLength >= fill) {
                System.arraycopy(input, inputOffset, blockBuffer, bufferLength, fill);
                processSha1Block(blockBuffer, 0);
                bufferLength = 0;
                inputOffset += fill;
                inputLength -= fill;
            }
        }
        for (; inputLength >= 64; inputLength -= 64) {
            processSha1Block(input, inputOffset);
            inputOffset += 64;
        }
        System.arraycopy(input, inputOffset, blockBuffer, bufferLength, inputLength);
        bufferLength += inputLength;
    }

    private void incrementInstanceCount() {
        instanceCount++;
    }

    private static int readInt(byte[] buffer, int offset) {
        return ((buffer[offset] & 0xFF) << 24) |
                ((buffer[offset + 1] & 0xFF) << 16) |
                ((buffer[offset + 2] & 0xFF) << 8) |
                ((buffer[offset + 3] & 0xFF));
    }

    // Checks the version byte and SHA-1 tag of the blob, then returns its RC4-decrypted payload
    private byte[] verifyAndDecrypt(byte[] encrypted, byte[] key) {
        int len = key.length;
        if (len < 36) {
            throw new IllegalArgumentException();
        }
        if (key[0] != difficulty) {
            throw new IllegalArgumentException();
        }
        initSha1();
        updateSha1(key, 1, 7);
        updateSha1(encrypted, 0, encrypted.length);
        initCipher(digest());
        byte[] payload = new byte[len - 8];
        cipherBytes(key, 8, payload, 0, len - 8);
        initSha1();
        updateSha1(key, 0, 8);
        updateSha1(payload, 0, len - 28);
        byte[] check = digest();
        for (int i = 0; i < 20; i++) {
            if (check[i] != payload[len - 28 + i]) {
                throw new IllegalArgumentException();
            }
        }
        int declaredLen = readInt(payload, 0);
        int magic = readInt(payload, 4);
        byte[] result = new byte[declaredLen];
        if (magic != -1) {
            throw new IllegalArgumentException();
        }
        System.arraycopy(payload, 8, result, 0, len - 36);
        return result;
    }
}
