package control;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertFalse;

/**
 * A plain start runs the splash, whose encrypted blob is absent: the MIDlet ends there.
 */
public class PlainStartTest {

    @Test
    public void aPlainStartEndsAtTheSplash() throws Exception {
        Phone.launch(GameMIDlet.class.getName());
        for (int i = 0; i < 100 && running(); i++) {
            Thread.sleep(20);
        }
        assertFalse(running());
    }

    private static boolean running() {
        // The phone's copy of the class, loaded by its own class loader.
        return MIDletBridge.getCurrentMIDlet().getClass().getName().equals(GameMIDlet.class.getName());
    }
}
