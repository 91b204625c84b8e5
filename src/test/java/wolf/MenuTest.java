/*
 * Checks the menu and the screens it opens before any game starts, using Phone's keys, painted
 * pixels and the canvas's fields. The constants are menu indices; index 1 is skipped here. Screen
 * states 2, 4 and 5 are speed, help and about.
 */
package wolf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static wolf.Phone.await;
import static wolf.Phone.getInt;
import static wolf.Phone.pixel;
import static wolf.Phone.press;
import static wolf.Phone.screen;
import static wolf.Phone.state;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menu and the screens it opens, before any game has started. */
public class MenuTest {

  private static final int NEW_GAME = 0, SPEED = 2, HELP = 3, ABOUT = 4,
      EXIT = 5;

  @BeforeClass public static void startMidlet() {
    Phone.start();
  }

  @Test public void startShowsTheMenuWithNewGameHighlighted() {
    // Presses 2 (up) until NEW GAME is highlighted, since an earlier test may leave another item
    // selected.
    while (getInt("menuIndex") != NEW_GAME) {
      press(50);
    }
    // band gives the first all-white row, the top of the highlighted item; 10 rows lower runs
    // through its letters.
    await(() -> band(screen()) > 0);
    int[] px = screen();
    int band = band(px);
    assertTrue("a black view above the band", allOf(px, band / 2, 0));
    assertTrue("red item letters in the band", anyOf(px, band + 10, Phone.RED));
    assertTrue("a red info line", allOf(px, Phone.height - 1, Phone.RED));
  }

  @Test public void upAndDownWrapAndSkipResume() {
    while (getInt("menuIndex") != NEW_GAME) {
      press(50);
    }
    // Down from NEW GAME lands on SPEED, skipping index 1; up from NEW GAME wraps to EXIT, and
    // down from EXIT wraps back.
    press(56);
    assertEquals(SPEED, getInt("menuIndex"));
    press(50);
    assertEquals(NEW_GAME, getInt("menuIndex"));
    press(50);
    assertEquals(EXIT, getInt("menuIndex"));
    press(56);
    assertEquals(NEW_GAME, getInt("menuIndex"));
    // # and 1 do nothing here: the index and the next state stay on the menu.
    press(35);
    press(49);
    assertEquals(NEW_GAME, getInt("menuIndex"));
    assertEquals(Phone.MENU, getInt("nextState"));
  }

  @Test public void helpScrollsTheImageWhileAKeyIsHeld() {
    Phone.choose(HELP);
    // Help opens with the image's top-left corner at the screen's corner.
    await(() -> state() == 4 && shows(getInt("helpX"), getInt("helpY")));
    assertEquals(0, getInt("helpX"));
    assertEquals(0, getInt("helpY"));
    // Holding 8 makes helpY negative; on release it stops short of helpMinY, and holding again
    // stops exactly at helpMinY.
    Phone.canvas.keyPressed(56);
    await(() -> getInt("helpY") < 0);
    Phone.canvas.keyReleased(56);
    await(() -> state() == 4);
    int stopped = getInt("helpY");
    assertTrue(stopped > getInt("helpMinY"));
    await(() -> shows(0, stopped));
    Phone.canvas.keyPressed(56);
    await(() -> state() == 4 && getInt("helpY") == getInt("helpMinY"));
    Phone.canvas.keyReleased(56);
    assertTrue(shows(0, getInt("helpMinY")));
    press(53);
    await(() -> state() == Phone.MENU);
  }

  @Test public void aboutShowsTheTextWrapped() {
    Phone.choose(ABOUT);
    int lineHeight = Font.getDefaultFont().getHeight();
    int fileLines = ((String[]) Phone.get("textLines")).length;
    // More drawn rows than lines in textLines means at least one line was wrapped.
    await(() -> state() == 5 && textRows(screen(), lineHeight) > fileLines);
    press(53);
    await(() -> state() == Phone.MENU);
  }

  @Test public void speedSetsTheStepsAndIgnoresOtherKeys() {
    Phone.choose(SPEED);
    // Speed opens showing 3; keys 5 and 1 set it, with moveSpeed and turnInc following (5 gives 48
    // and 27).
    await(() -> state() == 2 && Phone.shownNumber() == 3);
    press(53);
    await(() -> Phone.shownNumber() == 5);
    assertEquals(48, getInt("moveSpeed"));
    assertEquals(27, getInt("turnInc"));
    press(49);
    await(() -> Phone.shownNumber() == 1);
    assertEquals(9, getInt("moveSpeed"));
    assertEquals(5, getInt("turnInc"));
    // 9 and 8 change neither gameSpeed nor the next state; 0 goes back to the menu.
    press(57);
    press(56);
    assertEquals(1, getInt("gameSpeed"));
    assertEquals(2, getInt("nextState"));
    press(48);
    await(() -> state() == Phone.MENU);
  }

  /** Whether the screen shows Help.png with its top-left corner at (x, y). */
  private static boolean shows(int x, int y) {
    Image help = (Image) Phone.get("helpImg");
    int[] img = new int[Phone.width * Phone.height];
    // In these tests helpX and helpY are at most 0, so -x, -y is the part of the image on screen;
    // alpha is masked off before comparing.
    help.getRGB(img, 0, Phone.width, -x, -y, Phone.width, Phone.height);
    int[] px = screen();
    for (int i = 0; i < img.length; i++) {
      if ((img[i] & 0xFFFFFF) != px[i]) {
        return false;
      }
    }
    return true;
  }

  /** Counts the text lines drawn from the top, one line height each. */
  private static int textRows(int[] px, int lineHeight) {
    int rows = 0;
    for (int y = 0; y < Phone.height; y++) {
      if (anyOf(px, y, Phone.WHITE)) {
        // Keeps the last row with any white pixel as a line count: with lineHeight 16, a last
        // white row of 70 gives 70 / 16 + 1 = 5.
        rows = y / lineHeight + 1;
      }
    }
    return rows;
  }

  /** The first row that is white all across, or -1. */
  private static int band(int[] px) {
    for (int y = 0; y < Phone.height; y++) {
      if (allOf(px, y, Phone.WHITE)) {
        return y;
      }
    }
    return -1;
  }

  private static boolean allOf(int[] px, int y, int rgb) {
    for (int x = 0; x < Phone.width; x++) {
      if (pixel(px, x, y) != rgb) {
        return false;
      }
    }
    return true;
  }

  private static boolean anyOf(int[] px, int y, int rgb) {
    for (int x = 0; x < Phone.width; x++) {
      if (pixel(px, x, y) == rgb) {
        return true;
      }
    }
    return false;
  }
}
