/*
 * Chooses EXIT (menu item 5), waits for the game's thread to end, then checks that AppExit dropped
 * its MIDlet and the emulator went back to its launcher.
 */
package wolf;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.AppExit;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** EXIT ends the game's thread and the MIDlet. */
public class ExitTest {

  @Test public void exitEndsTheGameAndTheMidlet() {
    Phone.start();
    Thread game = Phone.gameThread;
    Phone.choose(5);
    Phone.await(() -> !game.isAlive());
    assertNull(AppExit.midlet);
    assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
  }
}
