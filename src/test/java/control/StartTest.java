/*
 * Checks the start behind the splash inside the emulator. One test lets the MIDlet's hand-on run
 * the logo screens into the main menu on Display's own loop, then stops that loop. The other tests
 * build a Display themselves and step its frames through Phone. menu() reaches the menu and
 * answers the music question when needed, and choose moves the cursor down a given number of
 * entries and confirms.
 */
package control;

import app.logo.LogoScreen;
import app.menu.MainMenuScreen;
import game.ui.GameScreen;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The start behind the splash: the logos, the music question and the main menu's entries.
 */
@RunWith(InPhone.class)
public class StartTest {

    /**
     * Key codes as this phone reports them; the soft keys are -6 and -7, and the arrows and fire
     * are negative as well.
     */
    private static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, FIRE = -5;

    private MainMenuScreen menu() {
        Phone.start();
        MainMenuScreen menu = Phone.until(MainMenuScreen.class, 400);
        // The music question appears only while GameState.started is false; it is static, so an
        // earlier menu in the same run may already have answered it.
        if (!GameState.started) {
            Phone.frame();
            assertTrue(Phone.shows("是否开启音乐"));
            Phone.press(RIGHT_SOFT);
        }
        return menu;
    }

    private void choose(int entry) {
        for (int i = 0; i < entry; i++) {
            Phone.press(DOWN);
        }
        Phone.press(FIRE);
    }

    @Test
    public void handOnRunsTheLogosThenTheMainMenu() throws Exception {
        Phone.midlet().finishSplash();
        Phone.midlet().startMain();
        boolean logos = false;
        // Polls the real loop up to 1000 times at 20 ms intervals, noting whether a logo screen
        // was current at any point before the menu.
        for (int i = 0; i < 1000 && !(Display.current instanceof MainMenuScreen); i++) {
            logos |= Display.current instanceof LogoScreen;
            Thread.sleep(20);
        }
        assertTrue(logos);
        assertTrue(Display.current instanceof MainMenuScreen);
        stopTheLoop();
    }

    /** Ends the loop that startMain starts: the other tests step the frames themselves. */
    public static void stopTheLoop() throws Exception {
        Object loop = null;
        // The canvas is set on the lcdui Display from the MIDlet side, so this polls for it for up
        // to two seconds before clearing its private running flag.
        for (int i = 0; i < 100 && !(loop instanceof Display); i++) {
            Thread.sleep(20);
            loop = javax.microedition.lcdui.Display.getDisplay(Phone.midlet()).getCurrent();
        }
        java.lang.reflect.Field running = Display.class.getDeclaredField("running");
        running.setAccessible(true);
        running.setBoolean(loop, false);
        // The 200 ms wait lets the loop finish its last frame and exit before the next test steps
        // frames itself.
        Thread.sleep(200);
    }

    @Test
    public void leftSoftKeyTurnsTheMusicOnAndShowsTheMenu() {
        Phone.start();
        Phone.until(MainMenuScreen.class, 400);
        // Forces the question to show again, so this test sees it even if an earlier test answered
        // it.
        GameState.started = false;
        Phone.frame();
        Phone.press(LEFT_SOFT);
        assertTrue(GameState.soundEnabled);
        assertNotNull(GameState.music);
        assertTrue(GameState.started);
    }

    @Test
    public void cursorWrapsAndTheSoundEntryTogglesThePlayer() {
        MainMenuScreen menu = menu();
        Phone.press(UP);
        // Up from entry 0 wraps to the last entry, 5, and down from 5 wraps back to 0.
        assertEquals(5, Phone.get(menu, "cursorIndex"));
        Phone.press(DOWN);
        assertEquals(0, Phone.get(menu, "cursorIndex"));
        GameState.soundEnabled = false;
        // Entry 2 is the sound setting; each fire toggles it, creating the music player when sound
        // is turned on and setting it to null when sound is turned off.
        choose(2);
        Phone.press(FIRE);
        assertTrue(GameState.soundEnabled);
        assertNotNull(GameState.music);
        Phone.press(FIRE);
        assertFalse(GameState.soundEnabled);
        assertNull(GameState.music);
        // Leaving with the right soft key resets the cursor to entry 0.
        Phone.press(RIGHT_SOFT);
        assertEquals(0, Phone.get(menu, "cursorIndex"));
    }

    @Test
    public void helpScrollsItsTextAndGoesBack() {
        MainMenuScreen menu = menu();
        choose(3);
        Phone.frame();
        assertTrue(Phone.shows("帮助"));
        int top = menu.helpScrollY;
        Phone.frames(5);
        assertTrue(menu.helpScrollY > top);
        // One frame at the maximum scroll leaves helpScrollY at -208, the negative of the
        // 208-pixel screen height used here.
        menu.helpScrollY = menu.helpMaxScroll;
        Phone.frame();
        assertEquals(-208, menu.helpScrollY);
        Phone.press(RIGHT_SOFT);
        assertFalse(Phone.shows("帮助"));
    }

    @Test
    public void newGameReachesTheGameAndContinueNeedsASave() {
        menu();
        choose(1);
        // Entry 1 does not leave the menu while there is no save; up then fire chooses entry 0,
        // which must reach GameScreen within 50 frames.
        assertTrue(Display.current instanceof MainMenuScreen);
        Phone.press(UP);
        Phone.press(FIRE);
        assertSame(GameScreen.class, Phone.until(GameScreen.class, 50).getClass());
    }
}
