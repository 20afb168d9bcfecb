/*
 * Walks the main menu to its quit entry, declines the prompt, then reaches the entry again and
 * accepts it. It checks that exactly one URL request reached the phone and that the emulator then
 * ends the MIDlet.
 */
package control;

import app.menu.MainMenuScreen;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Quitting from the main menu: "no" goes back, "yes" opens the portal and ends the MIDlet.
 */
@RunWith(InPhone.class)
public class QuitTest {

    @Test
    public void quitAsksThenOpensThePortalAndEnds() throws Exception {
        Phone.start();
        Phone.until(MainMenuScreen.class, 400);
        Phone.frame();
        // The right soft key answers the first-start music question, which leaves the cursor on
        // entry 0.
        Phone.press(-7);
        for (int i = 0; i < 4; i++) {
            Phone.press(-2);
        }
        Phone.press(-5);
        assertTrue(Phone.shows("是否关闭游戏"));
        Phone.press(-7);
        assertFalse(Phone.shows("是否关闭游戏"));
        // Declining with the right soft key puts the cursor back at the top, so four more downs
        // are needed to reach quit again.
        for (int i = 0; i < 4; i++) {
            Phone.press(-2);
        }
        Phone.press(-5);
        assertFalse(Phone.ended());
        Phone.press(-6);
        assertEquals(1, Phone.requests().size());
        // The MIDlet is ended on another thread, so the test polls up to 100 times at 20 ms
        // intervals.
        for (int i = 0; i < 100 && !Phone.ended(); i++) {
            Thread.sleep(20);
        }
        assertTrue(Phone.ended());
    }
}
