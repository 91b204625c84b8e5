package app;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import wolf.Game;

/**
 * Joins the MIDlet to its host: starts the game, shows its screen and
 * tells the host when the game has ended.
 */
public final class AppExit {

  /** The running MIDlet, set by its constructor. */
  public static MIDlet midlet;

  /** Shows the game screen when started by the MIDlet. */
  public static final Thread loop = new Thread() {
    // Runs only with midlet set to a Game; any other MIDlet fails the cast.
    @Override public void run() {
      ((Game) midlet).showGameScreen();
    }
  };

  /** Make the screen the display's current one. */
  public static void show(Display dpy, Displayable screen) {
    dpy.setCurrent(screen);
  }

  /** Let go of the MIDlet once the host has ended it. */
  public static void cleanup() {
    midlet = null;
  }

  /** Tell the host that the MIDlet has ended, then clean up. */
  public static void exit() {
    // Needs midlet still set, which is why cleanup comes after this call.
    midlet.notifyDestroyed();
    cleanup();
  }

}
