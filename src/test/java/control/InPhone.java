package control;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.app.classloader.MIDletClassLoader;
import org.junit.runners.model.InitializationError;

/**
 * Test code only: runs a test class inside the phone. MicroEmulator starts TestMIDlet, and the
 * test class is loaded by the same MIDlet class loader as the game, as the emulator loads a
 * MIDlet's classes.
 */
public class InPhone extends BlockJUnit4ClassRunner {

    public InPhone(Class<?> testClass) throws InitializationError {
        super(load(testClass));
    }

    private static Class<?> load(Class<?> testClass) throws InitializationError {
        try {
            ClassLoader midletLoader = Phone.launch(TestMIDlet.class.getName());
            // JUnit's annotations must be the runner's own classes.
            String[] shared = { "org.junit.Test", "org.junit.Before", "org.junit.After",
                    "org.junit.runner.RunWith" };
            for (int i = 0; i < shared.length; i++) {
                ((MIDletClassLoader) midletLoader).disableClassPreporcessing(shared[i]);
            }
            return Class.forName(testClass.getName(), true, midletLoader);
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }
}
