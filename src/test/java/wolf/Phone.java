package wolf;

import static org.junit.Assert.assertTrue;

import app.AppExit;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.microemu.app.Headless;

/**
 * Runs wolf.Game in MicroEmulator's Headless host, in this JVM, and drives
 * its canvas as the phone does: keys in, the painted screen out.
 */
final class Phone {

  static final int WHITE = 0xFFFFFF, RED = 0xFF0000;
  static final int MENU = 1, LEVEL = 8;

  static RaycastCanvas canvas;
  static int width, height;
  static Thread gameThread;

  private Phone() { }

  /** Starts the MIDlet once and waits until its menu is drawn. */
  static void start() {
    if (canvas == null) {
      // --usesystemclassloader loads the game's classes through this JVM's loader, so the casts
      // and static fields here are the game's own.
      new Thread(() -> Headless.main(
          new String[] {"--usesystemclassloader", "wolf.Game"})).start();
      // getDisplay asked before Game.startApp's thread has shown the canvas
      // can set up a display that never gets it
      await(() -> AppExit.loop.getState() == Thread.State.TERMINATED);
      await(() -> Display.getDisplay(AppExit.midlet).getCurrent()
          instanceof RaycastCanvas);
      canvas = (RaycastCanvas) Display.getDisplay(AppExit.midlet).getCurrent();
      // The game's thread is the one with RaycastCanvas code on its stack; the last match wins.
      for (Thread t : Thread.getAllStackTraces().keySet()) {
        for (StackTraceElement e : t.getStackTrace()) {
          if (e.getClassName().equals(RaycastCanvas.class.getName())) {
            gameThread = t;
          }
        }
      }
      width = canvas.getWidth();
      height = canvas.getHeight();
      // The menu's red info line reaches the bottom-left pixel.
      await(() -> state() == MENU && pixel(screen(), 0, height - 1) == RED);
    }
  }

  /**
   * Polls until the condition holds, failing after 30 seconds. A key that
   * comes while the game's thread draws a screen that waits for keys has
   * its wake-up lost until the next key: a person's next key wakes the
   * thread, and so does this, as each key does.
   */
  static void await(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 30000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      if (gameThread != null && gameThread.getState() == Thread.State.WAITING) {
        Object notifier = get("notifier");
        // notify needs the monitor held, or it throws IllegalMonitorStateException.
        synchronized (notifier) {
          notifier.notify();
        }
      }
      pause(2);
    }
  }

  static void pause(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  /** Presses and releases a key. */
  static void press(int keyCode) {
    canvas.keyPressed(keyCode);
    canvas.keyReleased(keyCode);
  }

  /** Moves down the menu to the item and chooses it with 5. */
  static void choose(int item) {
    await(() -> state() == MENU);
    for (int i = 0; getInt("menuIndex") != item; i++) {
      // Six items with down wrapping reach any index in six presses; more means the item is
      // missing or skipped.
      assertTrue("no item " + item, i < 6);
      press(56);
    }
    press(53);
  }

  /** The canvas painted into an image, as 0xRRGGBB pixels, row by row. */
  static int[] screen() {
    Image img = Image.createImage(width, height);
    // Paints from the test thread into an off-screen image; the mask below strips alpha to match
    // the 0xRRGGBB constants.
    canvas.paint(img.getGraphics());
    int[] rgb = new int[width * height];
    img.getRGB(rgb, 0, width, 0, 0, width, height);
    for (int i = 0; i < rgb.length; i++) {
      rgb[i] &= 0xFFFFFF;
    }
    return rgb;
  }

  static int pixel(int[] screen, int x, int y) {
    return screen[y * width + x];
  }

  /**
   * Reads the number that the game draws with its digit segments at (x, y),
   * its lit cells in the given colour; -1 where no digit stands.
   */
  static int number(int[] screen, int x, int y, int lit) {
    int[] segs = (int[]) get("digitSegs");
    int segWidth = getInt("segmentWidth");
    int segHeight = getInt("segmentHt");
    int cellWidth = getInt("digitCellWidth");
    int value = -1;
    for (;; x += cellWidth) {
      // Each digit stands at the right of its cell, three segments wide.
      int left = x + cellWidth - segWidth * 3, digit = 0;
      while (digit < 10 && !matches(screen, segs, digit, left, y, segWidth,
          segHeight, lit)) {
        digit++;
      }
      if (digit == 10) {
        // Stops at the first cell without a digit; -1 if that is the first.
        return value;
      }
      // max turns the -1 start into 0: digits 4 then 0 read 4, then 40.
      value = Math.max(value, 0) * 10 + digit;
    }
  }

  /** The number drawn white in the middle of the view: speed or level. */
  static int shownNumber() {
    return number(screen(), width / 2 - 2, getInt("gameHeight") / 2, WHITE);
  }

  private static boolean matches(int[] screen, int[] segs, int digit,
      int left, int y, int segWidth, int segHeight, int lit) {
    for (int row = 0; row < 5; row++) {
      for (int p = 0; p < 3; p++) {
        // Five rows of three bits per digit, leftmost in bit 4; & binds looser than >>, so this
        // tests bit 4 >> p.
        boolean on = (segs[digit * 5 + row] & 4 >> p) != 0;
        // Samples each segment's top-left pixel; lit ones must be the colour, the rest any other.
        int px = pixel(screen, left + p * segWidth, y + row * segHeight);
        if (on != (px == lit)) {
          return false;
        }
      }
    }
    return true;
  }

  static int state() {
    return getInt("state");
  }

  static int getInt(String name) {
    return (Integer) get(name);
  }

  /** Reads a private field of the canvas. */
  static Object get(String name) {
    try {
      return field(name).get(canvas);
    } catch (IllegalAccessException e) {
      throw new AssertionError(e);
    }
  }

  /** Sets a private field of the canvas. */
  static void set(String name, Object value) {
    try {
      field(name).set(canvas, value);
    } catch (IllegalAccessException e) {
      throw new AssertionError(e);
    }
  }

  private static Field field(String name) {
    try {
      Field f = RaycastCanvas.class.getDeclaredField(name);
      f.setAccessible(true);
      return f;
    } catch (NoSuchFieldException e) {
      throw new AssertionError(e);
    }
  }
}
