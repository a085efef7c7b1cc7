/*
 * Picks Exit and checks that MicroEmulator goes back to its Launcher MIDlet, polling every 50 ms
 * for at most 100 tries, about five seconds.
 */
package charmap;

import static charmap.Phone.*;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class ExitTest {
    @Test
    public void exitDestroysTheMidlet() throws Exception {
        Phone.start();
        command("Exit");
        for (int i = 0; i < 100 && !(MIDletBridge.getCurrentMIDlet() instanceof Launcher); i++)
            Thread.sleep(50);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}
