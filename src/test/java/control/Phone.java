package control;

import app.screen.Screen;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test code only: MicroEmulator's device set up as its headless launcher does, a MIDlet started in
 * it, and the game's frames stepped and its screen read.
 */
public final class Phone {

    /** The URLs the game asked the phone to open (recorded outside the phone's class loader). */
    public static final List<String> requests = new ArrayList<String>();

    @SuppressWarnings("unchecked")
    public static List<String> requests() {
        try {
            return (List<String>) Class.forName(Phone.class.getName(), true,
                    ClassLoader.getSystemClassLoader()).getDeclaredField("requests").get(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The strings drawn in the last frame. */
    public static final List<String> texts = new ArrayList<String>();

    public static Display display;

    private static Graphics screen;

    /** Starts the MIDlet class in the emulator; returns the class loader that loaded it. */
    public static ClassLoader launch(String midletClass) throws Exception {
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay device = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return device; }
            public FontManager getDeviceFontManager() { return fonts; }
            public java.io.InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) {
                requests.add(url);
                return false;
            }
        };
        Common emulator = new Common(context);
        List<String> params = new ArrayList<String>();
        params.add("--rms");
        params.add("memory");
        params.add("--appclasspath");
        params.add(new File("target/classes").getAbsolutePath() + File.pathSeparator
                + new File("target/test-classes").getAbsolutePath());
        params.add(midletClass);
        emulator.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        for (int i = 0; i < 250 && MIDletBridge.getCurrentMIDlet() == null; i++) {
            Thread.sleep(20);
        }
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** The running test MIDlet. */
    public static TestMIDlet midlet() {
        return TestMIDlet.running;
    }

    /** The game's canvas, as the splash's hand-on makes it, with frames the test steps. */
    public static Display start() {
        display = new Display(midlet());
        try {
            screen = (Graphics) Class.forName("control.ScreenText", true,
                    ClassLoader.getSystemClassLoader()).getMethod("recording", Graphics.class,
                    List.class).invoke(null, Image.createImage(176, 208).getGraphics(), texts);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return display;
    }

    /** One pass of the game's loop: update, then paint. */
    public static void frame() {
        Display.current.update();
        texts.clear();
        display.paint(screen);
    }

    public static void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    public static void press(int keyCode) {
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        frame();
    }

    /** Steps frames until the current screen is of the given class. */
    public static <T extends Screen> T until(Class<T> screenClass, int maxFrames) {
        for (int i = 0; i < maxFrames && !screenClass.isInstance(Display.current); i++) {
            frame();
        }
        if (!screenClass.isInstance(Display.current)) {
            throw new AssertionError("no " + screenClass.getSimpleName() + " after " + maxFrames
                    + " frames, at " + Display.current);
        }
        return screenClass.cast(Display.current);
    }

    /** Whether the last frame drew a string that contains the text. */
    public static boolean shows(String text) {
        for (int i = 0; i < texts.size(); i++) {
            String drawn = texts.get(i);
            if (drawn != null && drawn.indexOf(text) >= 0) {
                return true;
            }
        }
        return false;
    }

    /** A field of the game's object, read as the screen's own code reads it. */
    public static Object get(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets a private field of the game's object. */
    public static void set(Object owner, String name, Object value) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a private one-argument method of the game's object. */
    public static void call(Object owner, String name, Object argument) {
        try {
            for (java.lang.reflect.Method method : owner.getClass().getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    method.setAccessible(true);
                    method.invoke(owner, argument);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Calls the emulator's own MIDletBridge: the phone's class loader holds a copy of it that the
     * emulator doesn't use.
     */
    private static Object bridge(String method) {
        try {
            Class<?> bridge = Class.forName(MIDletBridge.class.getName(), true,
                    ClassLoader.getSystemClassLoader());
            Object midlet = bridge.getMethod("getCurrentMIDlet").invoke(null);
            return method == null ? midlet
                    : bridge.getMethod(method, MIDlet.class).invoke(null, midlet);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the phone has ended the test MIDlet. */
    public static boolean ended() {
        return bridge(null) != midlet();
    }

    /** From the main menu's New Game through the intro into the first town. */
    public static game.ui.GameScreen newGame() {
        start();
        until(app.menu.MainMenuScreen.class, 400);
        frame();
        press(-7);
        press(-5);
        game.ui.GameScreen engine = until(game.ui.GameScreen.class, 100);
        untilState(12, 200);
        return engine;
    }

    /** Holds a direction key for the frames that walk the given number of 16-pixel tiles. */
    public static void walk(int keyCode, int tiles) {
        hold(keyCode, tiles * 4);
    }

    /** Holds a key down for the given number of frames. */
    public static void hold(int keyCode, int frameCount) {
        display.keyPressed(keyCode);
        frames(frameCount);
        display.keyReleased(keyCode);
        frame();
    }

    /** Steps frames until GameScreen's sceneState is the given one. */
    public static void untilState(int sceneState, int maxFrames) {
        for (int i = 0; i < maxFrames && game.ui.GameScreen.sceneState != sceneState; i++) {
            frame();
        }
        if (game.ui.GameScreen.sceneState != sceneState) {
            throw new AssertionError("sceneState " + game.ui.GameScreen.sceneState + ", not "
                    + sceneState + " after " + maxFrames + " frames");
        }
    }

    /** The phone pauses the MIDlet, as the emulator does when its window is minimised. */
    public static void pause() {
        Object access = bridge("getMIDletAccess");
        try {
            access.getClass().getSuperclass().getMethod("pauseApp").invoke(access);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
