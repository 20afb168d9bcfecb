package control;

/**
 * Test code only: starts the game behind the splash, for runs in the emulator's window:
 * mvn test-compile exec:exec -Dexec.classpathScope=test -Demulator=game.ui.SplashPassed
 *     -Dmidlet=control.SplashPassedMIDlet
 */
public class SplashPassedMIDlet extends TestMIDlet {

    protected void startApp() {
        if (running == null) {
            super.startApp();
            finishSplash();
            startMain();
        }
    }
}
