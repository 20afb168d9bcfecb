package control;

import java.util.List;

import javax.microedition.lcdui.Graphics;

import org.mockito.ArgumentMatchers;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.spy;

/**
 * Test code only, loaded outside the phone's class loader (Mockito can't run inside it): a
 * Graphics that draws as the given one does and records each string drawn.
 */
public final class ScreenText {

    public static Graphics recording(Graphics target, final List<String> texts) {
        Graphics screen = spy(target);
        doAnswer(new Answer<Object>() {
            public Object answer(InvocationOnMock call) throws Throwable {
                texts.add((String) call.getArgument(0));
                return call.callRealMethod();
            }
        }).when(screen).drawString(ArgumentMatchers.<String>any(), ArgumentMatchers.anyInt(),
                ArgumentMatchers.anyInt(), ArgumentMatchers.anyInt());
        return screen;
    }
}
