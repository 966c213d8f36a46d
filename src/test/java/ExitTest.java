import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;

import org.junit.Test;

/* Exit on the title ends the MIDlet and its loop. */
public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.start();
        // Item 4 is Exit. The flag is private, so it is read by reflection.
        Phone.title(4);

        final Field running = GameApp.class.getDeclaredField("running");
        running.setAccessible(true);
        assertFalse(running.getBoolean(Phone.get("app")));
    }
}
