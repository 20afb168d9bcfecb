package game.ui;

import java.security.ProtectionDomain;

import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.ClassFileLocator;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.implementation.FixedValue;
import net.bytebuddy.utility.JavaModule;

import org.microemu.app.Main;

import static net.bytebuddy.matcher.ElementMatchers.named;

/**
 * Test code only, run outside the phone's class loader: the splash's two integrity checks answer
 * false once the phone loads ResourceLoader (control.TestMIDlet then does the splash's unlock).
 * Its main starts MicroEmulator's window so: runs of control.SplashPassedMIDlet begin behind the
 * splash.
 */
public final class SplashPassed {

    private static boolean installed;

    public static synchronized void install() {
        if (installed) {
            return;
        }
        installed = true;
        new AgentBuilder.Default()
                .with(AgentBuilder.Listener.StreamWriting.toSystemError().withErrorsOnly())
                // The phone's class loader doesn't serve the MIDP classes' files; the test
                // classpath does.
                .with(AgentBuilder.LocationStrategy.ForClassLoader.STRONG
                        .withFallbackTo(ClassFileLocator.ForClassLoader.ofSystemLoader()))
                .type(named("game.ui.ResourceLoader"))
                .transform(new AgentBuilder.Transformer() {
                    public DynamicType.Builder<?> transform(DynamicType.Builder<?> builder,
                            TypeDescription type, ClassLoader loader, JavaModule module,
                            ProtectionDomain domain) {
                        return builder.method(named("verifyChecksumA").or(named("verifyChecksumB")))
                                .intercept(FixedValue.value(false));
                    }
                })
                .installOn(ByteBuddyAgent.install());
    }

    public static void main(String[] args) {
        install();
        Main.main(args);
    }
}
