/*
 * Plays a game through Phone: keys go to the canvas, and results come from painted pixels and the
 * canvas's private fields. The tests share one MIDlet, so each starts with newGame or toMenu from
 * wherever the last test left it. arrange pauses the level, edits fields such as the map, lives or
 * targets, then resumes. Targets are int arrays: field 2 is nonzero for an enemy, 5 and 8 hold the
 * position, and 11 is set to 1 once the target is shot.
 */
package wolf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static wolf.Phone.await;
import static wolf.Phone.canvas;
import static wolf.Phone.getInt;
import static wolf.Phone.pixel;
import static wolf.Phone.press;
import static wolf.Phone.screen;
import static wolf.Phone.state;

import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;

/** A game from NEW GAME on: walking, shooting, pickups, pause and RESUME. */
public class GameTest {

  /**
   * Values of the canvas's state field, beside Phone.MENU and Phone.LEVEL.
   */
  private static final int NEW_GAME = 6, NEW_LEVEL = 7, PICKUP = 9,
      HURT = 10, PAUSED = 11;

  @BeforeClass public static void startMidlet() {
    Phone.start();
  }

  @Test public void newGameShowsTheLevelNumberThenTheLevel() {
    toMenu();
    Phone.choose(0);
    await(() -> state() == NEW_GAME && Phone.shownNumber() == 1);
    await(() -> state() == Phone.LEVEL);
    // Info column 0 is the score and column 6 the enemies left; the bar fills the width at 128
    // lives, so 32 lives on 240 pixels give 60.
    await(() -> {
      int[] px = screen();
      return info(px, 0) == 0 && info(px, 6) == getInt("numEnemies") - 1
          && livesBar(px) == getInt("lives") * Phone.width / 128;
    });
  }

  @Test public void walkingAndTurningStopAtAWallOrOnRelease() {
    newGame();
    arrange(() -> park(null));
    int[] start = screen();
    // facing east from cell (2, 2); the menu's map has a wall in cell (3, 2)
    int step = getInt("moveSpeed"), atWall = 128 + step * (63 / step);
    canvas.keyPressed(50);
    await(() -> getInt("pX") == atWall);
    Phone.pause(300);
    assertEquals(atWall, getInt("pX"));
    canvas.keyReleased(50);
    await(() -> !Arrays.equals(start, screen()));
    // 8 backs off while 4 turns left, lowering the angle.
    canvas.keyPressed(56);
    canvas.keyPressed(52);
    await(() -> getInt("pX") < atWall && angle() < 0);
    canvas.keyReleased(56);
    canvas.keyReleased(52);
    // Lets the last step land, so the checks after 300 ms see motion stop on release.
    Phone.pause(100);
    int x = getInt("pX");
    double a = angle();
    int[] view = screen();
    Phone.pause(300);
    assertEquals(x, getInt("pX"));
    assertEquals(a, angle(), 0);
    canvas.keyPressed(54);
    await(() -> angle() > a && !Arrays.equals(view, screen()));
    canvas.keyReleased(54);
  }

  @Test public void shootingScoresAndTheLastButOneStartsTheNextLevel() {
    newGame();
    int[][] enemy = new int[1][];
    arrange(() -> enemy[0] = only(true, 192));
    // Fires once the enemy's field 0 reads 1; the score is 10 x (1 + 192 / 64) = 40.
    await(() -> enemy[0][0] == 1);
    press(53);
    assertEquals(1, enemy[0][11]);
    // 10 x (level + distance / 64)
    await(() -> info(screen(), 0) == 40
        && info(screen(), 6) == getInt("numEnemies") - 2);
    // Setting numKills makes this kill the last but one, and the walled row 0 shows whether the
    // next level brings its own map.
    arrange(() -> {
      enemy[0] = only(true, 128);
      ((int[]) Phone.get("level_map"))[0] = 0xFFFF;
      Phone.set("numKills", getInt("numEnemies") - 2);
    });
    await(() -> enemy[0][0] == 1);
    press(53);
    await(() -> state() == NEW_LEVEL && Phone.shownNumber() == 2);
    await(() -> state() == Phone.LEVEL);
    // the new level starts again from the menu's map: row 0 open, (3, 2) a wall
    int[] map = (int[]) Phone.get("level_map");
    assertTrue(map[0] == 0 && (map[2] & 8) != 0);
    // 40 plus 10 x (1 + 128 / 64) = 30 gives 70.
    await(() -> info(screen(), 0) == 70
        && info(screen(), 6) == getInt("numEnemies") - 1);
    int[] px = screen();
    for (int x = 0; x < Phone.width; x++) {
      assertTrue(pixel(px, x, getInt("gameHeight")) != Phone.WHITE);
    }
  }

  @Test public void pickupsRaiseLivesShotsLowerThemAndBelowZeroIsLost() {
    newGame();
    int[][] target = new int[1][];
    arrange(() -> {
      Phone.set("lives", 32);
      target[0] = only(false, 72);
    });
    canvas.keyPressed(50);
    await(() -> state() == PICKUP && allRed());
    canvas.keyReleased(50);
    // A pickup adds a quarter of the gap to 64: 32 + (64 - 32) / 4 = 40.
    assertEquals(32 + (64 - 32) / 4, getInt("lives"));
    arrange(() -> target[0] = only(true, 192));
    int before = getInt("lives");
    await(() -> state() == HURT && allRed());
    await(() -> getInt("lives") < before);
    // The enemy keeps shooting, so its next hit takes lives below 0.
    arrange(() -> Phone.set("lives", 0));
    await(() -> (Boolean) Phone.get("gameLost"));
    // Once the game is lost, moving keys leave speed at 0, and a shot neither hits nor scores.
    int score = getInt("score");
    canvas.keyPressed(50);
    assertEquals(0, getInt("speed"));
    canvas.keyReleased(50);
    canvas.keyPressed(56);
    assertEquals(0, getInt("speed"));
    canvas.keyReleased(56);
    press(53);
    assertEquals(0, target[0][11]);
    assertEquals(score, getInt("score"));
  }

  @Test public void hashPausesTheLevelAndHashAgainGoesBack() {
    newGame();
    arrange(() -> park(null));
    canvas.keyPressed(52);
    await(() -> angle() < 0);
    // 4 stays held through the pause, yet the angle and picture stay fixed until # resumes the
    // turn.
    pause();
    double frozen = angle();
    int[] view = screen();
    Phone.pause(300);
    assertEquals(frozen, angle(), 0);
    assertArrayEquals(view, screen());
    press(35);
    await(() -> state() == Phone.LEVEL && angle() < frozen);
    canvas.keyReleased(52);
  }

  @Test public void starShowsTheMenuWithResumeWhichRestoresTheGame() {
    newGame();
    arrange(() -> park(null));
    canvas.keyPressed(50);
    canvas.keyPressed(52);
    await(() -> getInt("pX") > 128 && angle() < 0);
    canvas.keyReleased(50);
    canvas.keyReleased(52);
    Phone.pause(100);
    int x = getInt("pX"), y = getInt("pY");
    double a = angle();
    int[] map = ((int[]) Phone.get("level_map")).clone();
    // * opens the menu, where RESUME at index 1 can now be chosen.
    press(42);
    await(() -> state() == Phone.MENU);
    press(56);
    assertEquals(1, getInt("menuIndex"));
    press(53);
    await(() -> state() == Phone.LEVEL);
    assertEquals(x, getInt("pX"));
    assertEquals(y, getInt("pY"));
    assertEquals(a, angle(), 0);
    assertArrayEquals(map, (int[]) Phone.get("level_map"));
  }

  /** Back to the menu from wherever the last test left the game. */
  private static void toMenu() {
    // Presses * on every poll, not just once, until the menu is up.
    await(() -> {
      if (state() != Phone.MENU) {
        press(42);
      }
      return state() == Phone.MENU;
    });
  }

  private static void newGame() {
    toMenu();
    Phone.choose(0);
    await(() -> state() == Phone.LEVEL);
  }

  private static void pause() {
    // Presses # on every poll until the state reads PAUSED.
    await(() -> {
      if (state() != PAUSED) {
        press(35);
      }
      return state() == PAUSED;
    });
  }

  /** Pauses the level, changes it and goes back to it. */
  private static void arrange(Runnable change) {
    // Edits happen while paused, when the level stands still; needRedraw makes the level repaint
    // with them.
    pause();
    change.run();
    Phone.set("needRedraw", true);
    press(35);
    await(() -> state() != PAUSED);
  }

  /**
   * Clears the map and stands one target of the kind still, dist ahead of
   * the player; the others are parked behind.
   */
  private static int[] only(boolean enemy, int dist) {
    Phone.set("level_map", new int[16]);
    int[] kept = null;
    for (int[] t : (int[][]) Phone.get("targets")) {
      // Takes the first unshot target of the kind; the map emptied above leaves no wall between it
      // and the player.
      if (kept == null && t[11] == 0 && (t[2] != 0) == enemy) {
        kept = t;
      }
    }
    park(kept);
    kept[5] = getInt("pX") + dist;
    kept[8] = getInt("pY");
    return kept;
  }

  /**
   * Stands all targets but one still, out of sight behind the player; none
   * counts as seen, so none shoots.
   */
  private static void park(int[] besides) {
    for (int[] t : (int[][]) Phone.get("targets")) {
      t[0] = 2;
      t[6] = 0;
      t[9] = 0;
      if (t != besides) {
        // 192 units, three cells, behind a player facing east.
        t[5] = getInt("pX") - 192;
        t[8] = getInt("pY");
      }
    }
  }

  private static double angle() {
    return (Double) Phone.get("viewAngle");
  }

  private static boolean allRed() {
    int[] px = screen();
    return pixel(px, 0, 0) == Phone.RED
        && pixel(px, Phone.width / 2, getInt("gameHeight") / 2) == Phone.RED;
  }

  /** The number in the info line at the given digit column. */
  private static int info(int[] px, int column) {
    // Subtraction binds before the shift, so infoLineHeight 20 and segmentHt 2 give y = gameHeight
    // + 5, which centres the digits.
    int y = getInt("gameHeight")
        + (getInt("infoLineHeight") - getInt("segmentHt") * 5 >> 1);
    return Phone.number(px, 2 + getInt("digitCellWidth") * column, y, 0);
  }

  /** The width of the black lives bar at the right of the info line. */
  private static int livesBar(int[] px) {
    int y = getInt("gameHeight") + (getInt("infoLineHeight") * 3 >> 3);
    int w = 0;
    // Counts black pixels leftwards, starting two pixels in from the right edge.
    while (pixel(px, Phone.width - 2 - w, y) == 0) {
      w++;
    }
    return w;
  }
}
