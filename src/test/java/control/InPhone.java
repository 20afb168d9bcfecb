package control;

import game.ui.SplashPassed;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;

/**
 * Test code only: runs a test class inside the phone. MicroEmulator starts TestMIDlet, and each
 * test runs on the copy of the test class that the MIDlet's class loader loads, as the emulator
 * loads a MIDlet's classes. JUnit reads the test methods from this runner's own copy.
 */
public class InPhone extends BlockJUnit4ClassRunner {

    private final Class<?> inPhone;

    public InPhone(Class<?> testClass) throws InitializationError {
        super(testClass);
        try {
            SplashPassed.install();
            ClassLoader midletLoader = Phone.launch(TestMIDlet.class.getName());
            inPhone = Class.forName(testClass.getName(), true, midletLoader);
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    protected Object createTest() throws Exception {
        return inPhone.getConstructor().newInstance();
    }

    protected Statement methodInvoker(final FrameworkMethod method, final Object test) {
        return new Statement() {
            public void evaluate() throws Throwable {
                new FrameworkMethod(inPhone.getMethod(method.getName())).invokeExplosively(test);
            }
        };
    }
}
