package control;

import game.ui.ResourceLoader;

import java.lang.reflect.Field;

/**
 * Test code only: the MIDlet as a passed splash leaves it, before the splash hands on. The checks
 * answer false (game.ui.SplashPassed, installed before the phone starts) and the unlock is done
 * here. Tests call startMain themselves or step the game's frames.
 */
public class TestMIDlet extends GameMIDlet {

    static TestMIDlet running;

    boolean destroyed;

    protected void startApp() {
        if (running == null) {
            running = this;
            try {
                Field unlocked = ResourceLoader.class.getDeclaredField("instanceCount");
                unlocked.setAccessible(true);
                unlocked.setInt(null, 1);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    protected void destroyApp(boolean unconditional) {
        destroyed = true;
    }
}
