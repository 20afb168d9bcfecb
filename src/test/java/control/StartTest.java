package control;

import app.logo.LogoScreen;
import app.menu.MainMenuScreen;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertTrue;

/**
 * The splash's hand-on starts the game's own loop: the logos, then the main menu.
 */
@RunWith(InPhone.class)
public class StartTest {

    @Test
    public void handOnRunsTheLogosThenTheMainMenu() throws Exception {
        Phone.midlet().finishSplash();
        Phone.midlet().startMain();
        boolean logos = false;
        for (int i = 0; i < 1000 && !(Display.current instanceof MainMenuScreen); i++) {
            logos |= Display.current instanceof LogoScreen;
            Thread.sleep(20);
        }
        assertTrue(logos);
        assertTrue(Display.current instanceof MainMenuScreen);
    }
}
