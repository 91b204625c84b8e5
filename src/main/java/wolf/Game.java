package wolf;

import app.AppExit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet {

  public Game() { AppExit.midlet = this; }

  /** Start the game loop. */
  @Override public void startApp() {
    // MIDP calls startApp again after each pauseApp, so this runs on every resume.
    AppExit.loop.start();
  }

  /** Show the game canvas on this MIDlet's display. */
  public void showGameScreen() {
    Display dpy = Display.getDisplay(this);
    AppExit.show(dpy, new RaycastCanvas(this));
  }

  @Override public final void pauseApp() { }
  @Override public final void destroyApp(boolean unconditional) {
    // Cleanup runs whatever the unconditional flag says.
    AppExit.cleanup();
  }

}
