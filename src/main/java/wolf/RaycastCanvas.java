/*
 * Runs a full-screen MIDP game as a state machine on one background thread, covering a menu, a
 * speed setting, a scrolling help image, an about text and a first-person raycast maze on a 16x16
 * bit-packed grid. The first paint() call sizes every buffer from the canvas and creates an
 * off-screen image; until then the thread idles in STATE_NULL. Menu, game and digit drawing write
 * ARGB values into canvasBuffer, which starts each frame as a copy of bgBuffer and is pushed into
 * the off-screen image by flushGraphics(); repaint() then copies that image to the screen. Key
 * callbacks run on the UI thread, write nextState, speeds and other fields the game thread also
 * reads, and notify the shared monitor so a waiting loop wakes at once.
 */
package wolf;

import app.AppExit;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Raycasting 3D game engine.
 */
public final class RaycastCanvas extends Canvas implements Runnable {

    /**
     * The camera's field of view (60 degrees).
     */
    private static final double FOV = 1.0471975511965976;

    /**
     * Game states.
     */
    private static final int STATE_NULL = 0,
            STATE_MENU = 1,
            STATE_SET_SPEED = 2,
            STATE_HELP_SCROLL = 3,
            STATE_HELP = 4,
            STATE_ABOUT = 5,
            STATE_NEW_GAME = 6,
            STATE_NEW_LEVEL = 7,
            STATE_LEVEL = 8,
            STATE_PICKUP = 9,
            STATE_HURT = 10,
            STATE_PAUSED = 11;

    /**
     * Indices of the items in the menu.
     */

    private static final int ITEM_NEWGAME = 0,
            ITEM_RESUME = 1,
            ITEM_SETSPEED = 2,
            ITEM_HELP = 3,
            ITEM_ABOUT = 4,
            ITEM_EXIT = 5;

    /**
     * State delays in milliseconds; 0 waits until a key is pressed.
     */
    private static final long[] stateDelays = {
            50L, 0L, 0L, 50L, 0L, 0L, 2000L, 2000L, 50L, 50L, 100L, 0L
    };

    /**
     * Keeps the main loop going; the Exit menu item clears it, after which run() leaves its loop
     * and calls AppExit.exit().
     */
    private boolean running;
    /**
     * renderFrame() draws nothing unless this is set, so anything that changes the view must set
     * it.
     */
    private boolean needRedraw;
    /**
     * Set once lives go below zero; after that enemies stop attacking, the gun is hidden, and
     * firing and walking are ignored, while turning still works.
     */
    private boolean gameLost;

    private int width;
    private int screenHeight;  // height of canvas
    private int gameHeight;    // height of the game part (global)
    /**
     * Largest power of two not above screenHeight / 9, e.g. 32 on a 320-pixel screen; the game
     * area is the rest.
     */
    private int infoLineHeight;
    /**
     * State handled by the current loop pass; keyPressed() also dispatches on it.
     */
    private int state;
    /**
     * Requested next state, copied into state at the start of every loop pass.
     */
    private int nextState;
    /**
     * State to return to when the game is un-paused.
     */
    private int savedState;
    /**
     * State restored by Resume; STATE_NULL means there is no game to resume, which hides the
     * Resume item.
     */
    private int returnState;
    private int menuIndex;
    private int level;
    private int score;
    /**
     * 64 at a new game; pickups move it a quarter of the way back to 64, and the life bar is lives
     * * width / 128 wide.
     */
    private int lives;
    private int numEnemies;
    private int numKills;
    /**
     * Degrees subtracted from viewAngle per game frame; positive turns left, negative turns right.
     */
    private int turnSpeed;
    private int moveSpeed;
    /**
     * Turn step for the current game speed; 12 degrees at speed 3.
     */
    private int turnInc;
    /**
     * Speed setting from 1 to 5; turn, move and enemy speeds are scaled by 4 * 3^(s-1) / (9 *
     * 2^(s-1)).
     */
    private int gameSpeed;
    /**
     * Player position in world units, with gridSize units per map cell.
     */
    private int pX;
    private int pY;
    /**
     * Current forward (positive) or backward (negative) step per frame, zero when no move key is
     * held.
     */
    private int speed;

    /**
     * World units per map cell; wall textures are 16 columns wide, so each texel spans 4 units.
     */
    private int gridSize;
    /**
     * Screen row of the horizon; walls and sprites are centred on it vertically.
     */
    private int lookY;
    /**
     * Distance to the projection plane: floor(64 / tan(30 degrees)) = 110, so a wall one cell away
     * is 110 pixels tall.
     */
    private int distToScreen;

    /**
     * Fish-eye-corrected wall distance for each screen column, written by castRays() and read by
     * drawSprite() to hide sprites behind walls.
     */
    private int[] distToWall;
    /**
     * Per target: [0] visibility counter, [1] distance, [2] enemy flag,
     * [3]/[4] left/right screen column, [5] x, [6] x step, [7] base x step,
     * [8] y, [9] y step, [10] base y step, [11] removed flag.
     */
    private int[][] targets;
    /**
     * Row-major pixel buffer of width * screenHeight values; setPixel() has no bounds check.
     */
    private int[] canvasBuffer;
    /**
     * Blank frame: black game area over a red info line; copied into canvasBuffer to clear it.
     */
    private int[] bgBuffer;

    /**
     * One int per map row; bit x of row y set means cell (x, y) is a wall, and only the low 16
     * bits are used.
     */
    private int[] level_map = new int[16];

    /**
     * Menu letter metrics, all set on the first paint().
     */
    private int letterCellWidth;
    private int letterCellHeight;
    private int letterWidth;
    private int letterHeight;
    private int segmentWidth;
    private int segmentHt;
    private int digitCellWidth;

    /**
     * Help image offset, kept between helpMin and 0 while scrolling, and its scroll velocity in
     * pixels per frame.
     */
    private int helpX;
    private int helpY;
    private int helpImgWidth;
    private int helpImgHeight;
    private int helpMinX;
    private int helpMinY;
    private int helpVelX;
    private int helpVelY;

    /**
     * View saved on entering the menu, because the menu backdrop overwrites the position, horizon,
     * map and angle.
     */
    private int savedPX;
    private int savedPY;
    private int savedLookY;
    private int[] savedLevelMap = new int[16];

    /**
     * Player heading in radians; it is not wrapped into any range.
     */
    private double viewAngle;
    private double savedViewAngle;
    /**
     * Radians between adjacent screen columns, FOV / width.
     */
    private double fovPerPixel;

    /**
     * Monochrome 16-column images, one 16-bit mask per row; drawing reads them with row 15 at the
     * top. Indices 0 to 2 are wall textures, 2/5 and 3/4 are target image/mask pairs, 6/7 the gun,
     * 8/9 a hit enemy and 10 the firing sprite.
     */
    private static final int[][] bitmaps = {{0xFFFF, 0x0080, 0x01C0, 0x0080, 0xFFFF, 0x3800, 0x1000, 0x3800, 0xFFFF, 0x000E, 0x0004, 0x000E, 0xFFFF, 0x01C0, 0x0080, 0x01C0,},{0xFFFF, 0xD00B, 0xA005, 0xC003, 0x8061, 0x8091, 0x9281, 0x8A81, 0x8671, 0x8A11, 0x92F1, 0x8201, 0xC203, 0xA005, 0xD00B, 0xFFFF,},{0x07F8, 0x04C8, 0x02D0, 0x1EF8, 0x1284, 0x7FE4, 0xFFE4, 0x0440, 0x03F0, 0x0408, 0x08C4, 0x0924, 0x0804, 0x0924, 0x0408, 0x03F0,},{0x1FF8, 0x1008, 0x3188, 0x3188, 0x17E8, 0x17E8, 0x1188, 0x1188, 0x1008, 0x1FF8,},{0x1FF8, 0x1FF8, 0x1FF8, 0x1FF8, 0x1FF8, 0x1FF8, 0x1FF8, 0x1FF8, 0x1FF8, 0x1FF8,},{0x07F8, 0x07F8, 0x03F0, 0x1FF8, 0x1FFC, 0x7FFC, 0xFFFC, 0x47F8, 0x03F0, 0x07F8, 0x0FFC, 0x0FFC, 0x0FFC, 0x0FFC, 0x07F8, 0x03F0,},{0x1410, 0x1410, 0x0A20, 0x0A20, 0x0440, 0x07C0,},{0x1FF0, 0x1FF0, 0x0FE0, 0x0FE0, 0x07C0, 0x07C0,},{0x03F0, 0x0408, 0x0924, 0x0804, 0x0924, 0x08C4, 0x0408, 0x03F0,},{0x03F0, 0x07F8, 0x0FFC, 0x0FFC, 0x0FFC, 0x0FFC, 0x07F8, 0x03F0,},{0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0820, 0x17d0, 0x2548, 0x0920, 0x0100,}};

    /**
     * Base wall layout, copied into level_map behind the menu and before random walls are added at
     * each level.
     */
    private static final int[] mapTemplate = {0x0000, 0xC900, 0x2348, 0x4000, 0x0000, 0x0480, 0x0204, 0x0804, 0x2C00, 0x0012, 0x4800, 0x0080, 0x1000, 0x0400, 0x8002, 0x3C00};

    /**
     * Letter shapes as groups of four values x1, y1, x2, y2 on a 0..2 grid, which drawLetter()
     * scales to the letter size; the empty last entry draws nothing.
     */
    private static final int lineSegments[][] = {{0, 2, 1, 0, 1, 0, 2, 2, 0, 1, 2, 1,},
            {0, 0, 0, 2, 0, 0, 2, 0, 2, 0, 2, 2, 0, 2, 2, 2, 0, 1, 2, 1,},
            {0, 0, 0, 2, 0, 2, 1, 2, 1, 2, 2, 1, 0, 0, 1, 0, 1, 0, 2, 1,},
            {0, 0, 2, 0, 0, 0, 0, 2, 0, 2, 2, 2, 0, 1, 2, 1,},
            {0, 0, 2, 0, 0, 0, 0, 2, 0, 2, 2, 2, 2, 1, 2, 2,},
            {0, 0, 0, 2, 2, 0, 2, 2, 0, 1, 2, 1,},
            {1, 0, 1, 2,},
            {0, 0, 0, 2, 0, 0, 1, 1, 1, 1, 2, 0, 2, 0, 2, 2,},
            {0, 2, 0, 0, 0, 0, 2, 0, 2, 0, 2, 2, 2, 2, 0, 2, 0, 1, 2, 1,},
            {0, 0, 0, 2, 0, 0, 2, 2, 2, 0, 2, 2,},
            {0, 0, 0, 2, 0, 0, 2, 0, 2, 0, 2, 2, 0, 2, 2, 2,},
            {0, 0, 0, 2, 0, 2, 2, 2,},
            {0, 0, 0, 2, 0, 0, 2, 0, 2, 0, 2, 1, 0, 1, 2, 1,},
            {0, 0, 0, 2, 0, 0, 2, 0, 2, 0, 2, 2, 0, 1, 2, 1,},
            {0, 0, 0, 1, 0, 1, 2, 1, 2, 1, 2, 2, 0, 2, 2, 2, 0, 0, 2, 0,},
            {0, 0, 2, 0, 1, 0, 1, 2,},
            {0, 0, 0, 2, 2, 0, 2, 2, 0, 2, 2, 2,},
            {0, 0, 0, 2, 0, 2, 1, 1, 1, 1, 2, 2, 2, 0, 2, 2,},
            {0, 0, 2, 2, 0, 2, 2, 0,},
            new int[0],};

    /**
     * Letters of each menu item as indices into lineSegments, in the order of the ITEM_ constants.
     */
    private static final int[][] menuItems = {
            {9, 3, 17, 19, 4, 0, 7, 3},
            {13, 3, 14, 16, 7, 3},
            {14, 12, 3, 3, 2},
            {5, 3, 11, 12},
            {0, 1, 10, 16, 15},
            {3, 18, 6, 15}
    };

    private static final int NUM_ITEMS = menuItems.length;

    /**
     * Five rows per digit, each a 3-bit mask with bit 2 the leftmost column; digit n starts at n *
     * 5.
     */
    private static final int[] digitSegs = {7, 5, 5, 5, 7, 1, 3, 1, 1, 1, 7, 1, 7, 4, 7, 7, 1, 7, 1, 7, 5, 5, 7, 1, 1, 7, 4, 7, 1, 7, 7, 4, 7, 5, 7, 7, 1, 1, 1, 1, 7, 5, 7, 5, 7, 7, 5, 7, 1, 1}; 

    /**
     * Lines of the about text; null when the resource is missing or holds no complete line, which
     * hides the About item.
     */
    private String[] textLines;

    /**
     * Graphics of bgImg, the target of every flush and of the help and about screens.
     */
    private Graphics gg;
    /**
     * Off-screen image; null until the first paint(), so it also flags that layout is ready.
     */
    private Image bgImg;
    /**
     * Null when the resource cannot be loaded, which hides the Help item.
     */
    private Image helpImg;

    private MIDlet parent;
    private Random random;
    /**
     * Monitor the game thread waits on between frames and that key handlers notify.
     */
    private Object notifier;

    /**
     * raycast game engine instance.
     *
     * @param parent    must be an instance of a MIDlet
     */
    public RaycastCanvas(MIDlet parent) {

        this.parent = parent;
        // Set before the first paint(), which reads the canvas size to lay out every buffer.
        this.setFullScreenMode(true);

        targets = null;
        textLines = null;
        bgImg = null;
        helpImg = null;
        gameSpeed = 3;
        gridSize = 64;
        turnInc = 12;
        // 64 / 3 = 21 units per frame, the same value the speed formula gives for the default
        // speed 3.
        moveSpeed = gridSize / 3;
        distToScreen = (int) Math.floor(gridSize / Math.tan(FOV / 2.0));

        // Any load failure just leaves helpImg null, which hides the Help menu item.
        InputStream is = getClass()
                .getResourceAsStream("/wolf/Help.png");
        if (is != null) {
            try {
                helpImg = Image.createImage(is);
                helpImgWidth = helpImg.getWidth();
                helpImgHeight = helpImg.getHeight();
            } catch (IOException e) {
            }
            try {
                is.close();
            } catch (IOException e) {
            }
        }

        is = getClass()
                .getResourceAsStream("/wolf/About.txt");
        if (is != null) {
            StringBuffer buffer = new StringBuffer();
            Vector lines = new Vector();
            try {
                int ch;
                while ((ch = is.read()) >= 0) {
                    // Control bytes other than line feed, such as carriage return, are dropped;
                    // each line feed closes a line.
                    if (ch >= 32) {
                        buffer.append((char) ch);
                    } else if (ch == 10) {
                        // Text after the last line feed is never added, so "ab\ncd" yields only
                        // "ab".
                        lines.addElement(buffer.toString());
                        buffer.setLength(0);
                    }
                }
            } catch (IOException e) {
            }
            try {
                is.close();
            } catch (IOException e) {
            }
            // textLines stays null when no line was closed.
            int size = lines.size();
            if (size > 0) {
                textLines = new String[size];
                lines.copyInto(textLines);
            }
        }

        random = new Random();
        notifier = new Object();
        running = true;
        returnState = STATE_NULL;
        nextState = STATE_NULL;
        // The thread starts before the canvas is painted and loops in STATE_NULL until paint()
        // creates bgImg.
        new Thread(this).start();
    }

    /**
     * Sorts a list of targets by their distance (quicksort).
     *
     * @param targets target records
     * @param lo0     begin index
     * @param hi0     the end index of sublist to be sorted
     */
    private final void sortByDistance(int[][] targets, int lo0, int hi0) {
        // Sorts rows in place by ascending distance in slot 1, partitioning around the middle
        // row's distance and swapping whole rows, so a target's index changes between frames; rows
        // with equal distance may be reordered.
        int lo = lo0;
        int hi = hi0;
        if (hi0 > lo0) {
             int mid = targets[(lo0 + hi0) >> 1][1]; 
            while (lo <= hi) {
              
                while ((lo < hi0) && (targets[lo][1] < mid)) {
                    ++lo;
                }

                while ((hi > lo0) && (targets[hi][1] > mid)) {
                    --hi;
                }
                if (lo <= hi) {
                    int[] temp = targets[lo];
                    targets[lo] = targets[hi];
                    targets[hi] = temp;

                    ++lo;
                    --hi;
                }
            }
            if (lo0 < hi) {
                sortByDistance(targets, lo0, hi);
            }
            if (lo < hi0) {
                sortByDistance(targets, lo, hi0);
            }
        }
    }

    /**
     * Positions outside the 16x16 map count as blocked.
     */
   private final boolean isBlocked(int posX, int posY) {

        // Integer division truncates toward zero, so coordinates from -63 to -1 map to cell 0,
        // while more negative ones fall outside the map and count as blocked. For example (130,
        // 70) is cell (2, 1) and tests bit 2 of row 1.
        int px = posX / gridSize;
        int py = posY / gridSize;

        if (px >= 0 && py >= 0 && px <= 15 && py <= 15
                && (level_map[py] & (1 << px)) == 0) {
            return false;
        }
        return true;
    }

  private final double approxArccos(double x) {
        // Computes arccos as pi/2 minus the arcsin series x + x^3/6 + 3x^5/40 + ...; inputs
        // outside [-1, 1] return 1e300, and the exact values -1, 1 and 0 return directly.
        double term, old_total, total = x;

        if (x + 1.0 == 0.0) {
            return Math.PI;
        }
        if (x - 1.0 == 0.0) {
            return 0.0;
        }
        if ((x - 1.0 > 0.0) || (x + 1.0 < 0.0)) {
            return 1e300;
        }
        if (x == 0.0) {
            return Math.PI / 2.0;
        }

        // Each pass multiplies term by x^2 (i-1)/i and adds term / (i+1); at most 500 terms are
        // summed, which limits accuracy near plus or minus 1, where the series converges slowly.
        term = total;
        int i = 0;
        // arcsin series, summed until the total no longer changes
        do {
            i += 2;
            old_total = total;
        } while (i <= 1000 && (total += (term = term * (x * x * (i - 1)) / i) / (i + 1)) != old_total);
        return Math.PI / 2.0 - total;
    }

    private final void castRays() {

        double a, b, c, incA, incB;
        int texX = 0, texX2 = 0, tex, pillarHeight, topY, botY;
        int oldPillarHeight;
        int oldSide;
        int side = -1;
        double dist = 0.0;
        double oldDist, distDiff;
        double rayAngle;
        double nearestDistance;
        double nearestX, nearestY;
        double hX = 0.0, hY = 0.0, vX = 0.0, vY = 0.0;
        double distA, distB;
        double angle = -FOV / 2.0;

        // Clears the frame; castRays() only draws the white parts of walls, so the ceiling, floor
        // and texture gaps stay black from bgBuffer.
        System.arraycopy(bgBuffer, 0, canvasBuffer, 0, bgBuffer.length);

        pillarHeight = 0;

        // Casts one ray per screen column, from viewAngle - FOV/2 on the left, increasing by
        // fovPerPixel per column.
        for (int r = 0; r < width; ++r) {
            oldDist = dist;
            oldPillarHeight = pillarHeight;
            rayAngle = viewAngle + angle;
            a = Math.cos(rayAngle);
            b = Math.sin(rayAngle);
            c = b / a;
            // hits on horizontal grid lines
            if (rayAngle != 0.0 && rayAngle != Math.PI) {
                if (b > 0.0) {
                    // Starts at the first horizontal grid line beyond the player in the ray's y
                    // direction and steps one cell in y, and 1/tan in x, until it reaches a wall.
                    hY = Math.floor(pY / gridSize + 1) * gridSize;
                    hX = pX + (hY - pY) / c;
                    incA = gridSize;
                    incB = gridSize / c;
                } else {
                    // The tiny offset puts the test point just inside the cell above the grid
                    // line, so isBlocked() checks the cell the ray is entering.
                    hY = Math.floor(pY / gridSize) * gridSize - 0.0001;
                    hX = pX + (hY - pY) / c;
                    incA = -gridSize;
                    incB = -gridSize / c;
                }
                while (!isBlocked((int) hX, (int) hY)) {
                    hX += incB;
                    hY += incA;
                }
                // Length along the ray, from the x difference divided by the cosine of the ray
                // angle.
                distA = Math.abs((pX - hX) / a);
                // Offset along the wall inside its cell; it is measured from the other end when
                // the ray moves toward +y.
                texX = (int) (hX % gridSize);
                if (b > 0.0) {
                    texX = gridSize - texX;
                }
            } else {
                distA = 1e300;
            }
            // hits on vertical grid lines
            if (rayAngle != Math.PI / 2.0
                    && rayAngle != Math.PI * 3.0 / 2.0) {
                if (a > 0.0) {
                    // Same walk for vertical grid lines: one cell in x and tan in y per step.
                    vX = Math.floor(pX / gridSize + 1) * gridSize;
                    vY = pY + (vX - pX) * c;
                    incA = gridSize;
                    incB = gridSize * c;
                } else {
                    vX = Math.floor(pX / gridSize) * gridSize - 0.0001;
                    vY = pY + (vX - pX) * c;
                    incA = -gridSize;
                    incB = -gridSize * c;
                }
                while (!isBlocked((int) vX, (int) vY)) {
                    vX += incA;
                    vY += incB;
                }
                distB = Math.abs((pX - vX) / a);
                texX2 = (int) (vY % gridSize);
                if (a < 0.0) {
                    texX2 = gridSize - texX2;
                }
            } else {
                distB = 1e300;
            }
            oldSide = side;
            // The nearer of the two hits is the visible wall; side records which grid direction it
            // was, so the next column can detect a corner.
            if (distA < distB) {
                tex = texX;
                nearestDistance = distA;
                side = 0;
                nearestX = hX;
                nearestY = hY;
             } else {
                tex = texX2;
                nearestDistance = distB;
                side = 1;
                nearestX = vX;
                nearestY = vY;
            }
            // Multiplying by the cosine of the angle from the view centre gives the perpendicular
            // distance, which removes fish-eye bending.
            dist = nearestDistance * Math.cos(angle);
            distToWall[r] = (int) dist;
            // Projected wall height, e.g. a wall at distance 128 is 64 / 128 * 110 = 55 pixels
            // tall.
            pillarHeight = (int) Math.floor(gridSize /
                    dist * distToScreen);
            int oldTop = topY = lookY - (pillarHeight >> 1);
            botY = lookY + (pillarHeight >> 1);
            // Maps the 0..63 offset inside a cell to a texture column from 0 to 15.
            int texCol = tex >> 2;
            distDiff = Math.abs(oldDist - dist);
            // When the distance jumps by more than a cell toward a farther wall, the previous,
            // taller height is kept for the texture row scaling below; topY and botY already use
            // the new height.
            if (distDiff > gridSize && oldPillarHeight > pillarHeight) {
                pillarHeight = oldPillarHeight;
            }
            if (topY < 0) {
                topY = 0;
            }
            if (botY >= gameHeight) {
                botY = gameHeight - 1;
            }
            int cellX = (int) Math.floor(nearestX / gridSize);
            int cellY = (int) Math.floor(nearestY / gridSize);
            // Picks texture 0 (or 2 after level 4) for most walls and texture 1 for cells with odd
            // cellY outside columns 0..15.
            int wallBitmap = cellX >= 0 && cellX <= 15 || cellY % 2 == 0
                    ? (level > 4 ? 2 : 0) : 1;

            for (int y = topY; y < botY; ++y) {
                // Texture row for this screen row, scaled from the unclipped top so clipped walls
                // keep their texture alignment.
                int ty = (y - oldTop) * gridSize / pillarHeight >> 2;
                int mask = 0;
                if (ty >= 0 && ty <= 15) {
                    mask = bitmaps[wallBitmap][15 - ty] & (1 << (texCol
                            & 0xF));
                }
                // distant walls are dithered
                if (mask == 0
                        && (r == 0 || oldSide == side)
                        && (!(distDiff >= gridSize) || r == 0)
                        && (!(dist >= gridSize * 3) || !(dist < gridSize * 4)
                                || r % 4 != y % 4)
                        && (!(dist >= gridSize * 4) || !(dist < gridSize * 6)
                                || r % 3 != y % 3)
                        && (!(dist >= gridSize * 6) || r % 2 != y % 2)) {
                    setPixel(r, y, false);
                }
            }
            angle += fovPerPixel;
        }
    }

    private final void drawNum(int num, int x, int y,
                               boolean inverse) {

        // Finds the smallest power of ten above num, e.g. 305 gives 1000, then divides back down
        // to print 3, 0, 5; 0 prints a single 0. num must not be negative, since drawDigit()
        // indexes digitSegs by the digit.
        int power = 1;
        do {
            power *= 10;
        } while (power <= num);
        for (power /= 10; power > 0; power /= 10) {
            drawDigit(num / power, x, y, inverse);
            x += digitCellWidth;
            num = num % power;
        }
    }

    private final void drawDigit(int n, int x, int y,
                                 boolean inverse) {
        // Right-aligns the three segment columns in the digit cell.
        int s = x + (digitCellWidth - segmentWidth * 3);
        int rowBits, line;

        for (int i = 0; i < 5; ++i) {
            rowBits = digitSegs[n * 5 + i];
            // 7 - bits flips all three bits, drawing the digit as a gap in a filled block.
            if (inverse) {
                rowBits = 7 - rowBits;
            }
            // Each of the five rows is segmentHt pixels tall and each bit segmentWidth pixels
            // wide; set bits become black, and clear bits white in the game area or red on the
            // info line.
            for (line = 0; line < segmentHt; ++line) {
                x = s;
                for (int p = 0; p < 3; ++p) {
                    boolean draw = (rowBits & (1 << (2 - p))) != 0;
                    for (int k = 0; k < segmentWidth; ++k) {
                        setPixel(x++, y, draw);
                    }
                }
                ++y;
            }
        }
    }

  private final boolean drawSprite(int image, int mask, int top,
                                   int left, int bottom, int right, int dist,
                                   boolean color) {

        // Scales a 16x16 image/mask pair into the given rectangle and returns whether any mask
        // pixel was drawn.
        boolean draw = false;
        int y0 = top;
        // Sizes are taken before clipping, so clipped sprites keep their scale and texture
        // alignment.
        int height = Math.abs(bottom - top);
        int beamWidth = Math.abs(right - left);
        if (top < 0) {
            top = 0;
        }
        if (bottom >= gameHeight) {
            bottom = gameHeight - 1;
        }
        for (int i = 0; i < beamWidth; ++i) {
            int px = left + i;
            // dist 0 draws regardless of walls, as for the gun; otherwise a column is skipped
            // where a nearer wall was recorded.
            if (px >= 0 && px < width && (dist == 0 ||
                    dist <= distToWall[px])) {
                // Texture column for this screen column; e.g. with a 32-pixel-wide sprite, columns
                // 0 and 1 both use bit 0.
                int bit = (i << 4) / beamWidth & 0xF;
                for (int py = top; py < bottom; ++py) {
                    // Row 15 is the top; rows past a shorter bitmap's length read as empty, so 6-
                    // or 8-row images fill only the lower part of the box.
                    int index = 15 - (py - y0) * 16 / height;
                    if (image >= bitmaps.length) {
                        image = bitmaps.length - 1;
                    }
                    if (mask >= bitmaps.length) {
                        mask = bitmaps.length - 1;
                    }
                    int p1 = index < bitmaps[image].length
                            ? bitmaps[image][index] & (1 << bit) : 0;
                    int p2 = index < bitmaps[mask].length
                            ? bitmaps[mask][index] & (1 << bit) : 0;

                    // Only mask pixels are drawn: image bits take the opposite colour of color,
                    // the rest take color; with color false that is a black image on a white
                    // silhouette.
                    if (p2 != 0) {
                        setPixel(px, py, p1 != 0 ? !color : color);
                        draw = true;
                    }
                }
            }
        }
        return draw;
    }

    private final void setPixel(int x, int y, int rgb) {
        // x must lie in [0, width) and y in [0, screenHeight); out-of-range values write the wrong
        // pixel or throw.
        canvasBuffer[y * width + x] = rgb;
    }

    private final void setPixel(int x, int y, boolean black) {
        // Non-black pixels are white in the game area and red in the info line, so the same
        // drawing code serves both.
        setPixel(x, y, black ? 0x00000000 :
                (y >= gameHeight ? 0x00FF0000 : 0x00FFFFFF));
    }

    /**
     * Flush the double buffer
     */
    private final void flushGraphics() {
        // Copies the pixel buffer into the off-screen image, not to the display; repaint() in
        // run() shows it.
        gg.drawRGB(canvasBuffer, 0, width, 0, 0, width,
                screenHeight, false);
    }

    private final int randomInt(int bound) {
        // Shifts nextInt() from the signed range into a non-negative long, halves it and scales it
        // linearly by bound / MAX_VALUE; e.g. a draw of 0 gives 1073741823 * 16 / 2147483647 = 7
        // for bound 16. The long arithmetic keeps the product from overflowing.
        return (int) (((Integer.MAX_VALUE + (long) random.nextInt()) >> 1)
                * bound / Integer.MAX_VALUE);
    }

    private final boolean isTargetVisible(int image, int mask, int dist,
                                          int left) {
        // Square sprite side in pixels, e.g. 64 * 110 / 220 = 32 at distance 220; dist must not be
        // 0.
        int size = gridSize * distToScreen / dist;
        return drawSprite(image, mask, lookY - (size >> 1), left,
                lookY + (size >> 1), left + size, dist, false);
    }


   private final void renderFrame() {

        // Renders only when something changed; otherwise the last frame stays on screen.
        if (needRedraw) {
            needRedraw = false;
            castRays();
            double cx = Math.cos(viewAngle);
            double cy = Math.sin(viewAngle);
            for (int i = 0; i < targets.length; ++i) {
                int[] target = targets[i];
                // Vector from player to target; its dot product with the view direction, divided
                // by the distance, gives the cosine of the bearing.
                int x = target[5] - pX, y = target[8] - pY;
                double dist = Math.sqrt(x * x + y * y);
                double a = (cx * x + cy * y) / dist;
                target[1] = (int) Math.floor(dist);
                double angle = approxArccos(a);
                // The cross product's sign tells which side of the view direction the target lies
                // on, since arccos alone yields only 0..pi.
                if (cx * y < cy * x) {
                    angle = -angle;
                }
                // Left screen column: the centre column plus the bearing in columns, minus half
                // the projected size.
                target[3] = (int) Math.floor(width / 2 +
                        (angle / fovPerPixel) -
                        Math.floor(gridSize / dist * distToScreen) / 2.0);
            }
            // Targets are then processed nearest first.
            sortByDistance(targets, 0, targets.length - 1);

            for (int i = 0; i < targets.length; ++i) {
                int target[] = targets[i];
                int image = target[2] != 0 ? 2 : 3;
                int mask = target[2] != 0 ? 5 : 4;
                // Right edge; a target at distance 0 is treated as spanning the whole screen
                // width.
                target[4] = target[3] + (target[1] == 0
                        ? width : gridSize * distToScreen /
                        target[1]);
                // Picked-up items are skipped; shot enemies are still drawn, with the hit bitmap
                // pair.
                if (target[11] != 0) {
                    if (target[2] != 0) {
                        image = 8;
                        mask = 9;
                    } else {
                        continue;
                    }
                }
                if (target[2] != 0 && !gameLost) {
                    // Slot 0 still holds last frame's visibility; a visible enemy hits with
                    // roughly 1 in 20 chance per redraw for 0 to 7 lives.
                    if (target[0] == 1 && target[11] == 0) {
                        if (randomInt(20) < 1) {
                            lives -= randomInt(8);
                            if (lives < 0) {
                                gameLost = true;
                                // Moves the horizon up to an eighth of the game height, tilting
                                // the view after the player loses.
                                lookY = gameHeight >> 3;
                            }
                            nextState = STATE_HURT;
                        }
                    }
                }
                // Slot 0 becomes 1 when the sprite is farther than one cell and at least one pixel
                // shows; otherwise it counts the redraws since it was last seen.
                if (target[1] > gridSize && isTargetVisible(image, mask,
                        target[1], target[3])) {
                    target[0] = 1;
                } else {
                    ++target[0];
                }
            }

            // Score at the left of the info line, centred vertically: (infoLineHeight - 5 *
            // segmentHt) / 2.
            drawNum(score, 2, gameHeight +
                    (infoLineHeight - segmentHt * 5 >> 1), false);

            // Enemies still to kill before the level ends, which happens at fewer than two left,
            // so the count shows 0 on the last one; e.g. 10 enemies and 3 kills shows 6.
            drawNum(numEnemies - numKills - 1, 2 + digitCellWidth * 6,
                    gameHeight + (infoLineHeight - segmentHt * 5 >> 1), false);

            if (!gameLost) {
                drawSprite(6, 7, gameHeight - 32, width / 2 - 16,
                        gameHeight, width / 2 + 16, 0, false);
            }

            // The bar leaves 3/8 of the info line above and below, e.g. rows 12 to 19 of 32, and
            // grows leftward from two pixels in from the right edge; 64 lives on a 240-pixel
            // screen give 120 pixels.
            int maxLifeY = infoLineHeight * 3 >> 3;
            int barHeight = infoLineHeight - (maxLifeY << 1);
            int barWidth = lives * width / 128;
            for (int i = 0; i < barHeight; ++i) {
                for (int k = 0; k < barWidth; ++k) {
                    setPixel(width - 2 - k, gameHeight + maxLifeY + i, true);
                }
            }

            flushGraphics();
        }
    }


    private final void newLevel() {
        // Level 1 is the first; the player starts at the corner of cell (2, 2) facing +x.
        level++;
        pX = pY = gridSize * 2;
        viewAngle = 0.0;
        numEnemies = 0;
        numKills = 0;
        // Shows the level number on a blank frame; STATE_NEW_LEVEL and STATE_NEW_GAME keep it up
        // for their 2000 ms delay.
        System.arraycopy(bgBuffer, 0, canvasBuffer, 0, bgBuffer.length);
        drawNum(level, width / 2 - 2, gameHeight / 2, true);
        flushGraphics();

        System.arraycopy(mapTemplate, 0, level_map, 0, mapTemplate.length);
        // Adds 30 + 4 * level random walls; cells with col * row <= 4, including the whole first
        // row and column and the player's cell (2, 2), are never picked. A cell that is already a
        // wall still counts toward the total.
        int wallBlocks = 30 + level * 4;
        while (wallBlocks != 0) {
            int col = randomInt(16);
            int row = randomInt(16);
            if (col * row > 4) {
                level_map[row] |= (1 << col);
                --wallBlocks;
            }
        }
        // Gives speedCoef2 = 2^(gameSpeed-1) and speedCoef3 = 3^(gameSpeed-1), so the speed factor
        // is 4/9 at speed 1, 1 at speed 3 and 2.25 at speed 5.
        int speedCoef1 = gameSpeed;
        int speedCoef2 = 1;
        int speedCoef3 = 1;
        while (--speedCoef1 > 0) {
            speedCoef2 <<= 1;
            speedCoef3 *= 3;
        }

        // 6 + 4 * level targets; a target placed while the remaining count is a multiple of 8
        // becomes a pickup, so level 1 has 10 targets with 9 enemies and 1 pickup.
        int targetsLeft = 6 + level * 4;
        targets = new int[targetsLeft][12];
        int targetIndex = 0;

        while (targetsLeft != 0) {
            // Targets sit on cell corners in cells 2..13 and are redrawn from the random pair
            // until an open cell is found.
            int px = gridSize * (randomInt(12) + 2);
            int py = gridSize * (randomInt(12) + 2);
            int isEnemy = targetsLeft % 8 != 0 ? 1 : 0;

            if (!isBlocked(px, py)) {
                int[] target = targets[targetIndex++];
                target[5] = px;
                target[8] = py;
                target[2] = isEnemy;
                // One sign is shared by both axes, so enemies start moving diagonally toward +x+y
                // or -x-y.
                speedCoef1 = random.nextInt() > 0 ? 1 : -1;
                // Slots 7 and 10 keep the unscaled velocity, up to gridSize * level / 4; slots 6
                // and 9 hold it scaled by the speed factor, and the speed menu rescales from the
                // unscaled values.
                target[6] = target[7] = isEnemy != 0 ? randomInt(gridSize *
                        level >> 2) * speedCoef1 : 0;
                target[6] = target[6] * 4 * speedCoef3 /
                        (9 * speedCoef2);
                target[9] = target[10] = isEnemy != 0 ? randomInt(gridSize *
                        level >> 2) * speedCoef1 : 0;
                target[9] = target[9] * 4 * speedCoef3 /
                        (9 * speedCoef2);
                target[0] = 0;
                target[11] = 0;
                --targetsLeft;
                numEnemies += isEnemy;
            }
        }

        nextState = STATE_LEVEL;
    }

 
    private final void drawLetter(int n, int xOffset, int yOffset) {

        int[] p = lineSegments[n];
        for (int i = 0; i < p.length; i += 4) {
            int x1, x2, y1, y2;
            // Grid values 0, 1, 2 map to the start, middle and end of the letter box; all strokes
            // are drawn in red.
            y1 = p[i + 1] * letterHeight >> 1;
            y2 = p[i + 3] * letterHeight >> 1;
            x1 = p[i] * letterWidth >> 1;
            x2 = p[i + 2] * letterWidth >> 1;
            int xc = x2 - x1;
            int yc = y2 - y1;
            // Vertical strokes are stepped in y, others in x with y interpolated by integer
            // division.
            if (xc == 0) {
                for (int y = 0; y <= yc; ++y) {
                    setPixel(x1 + xOffset, y1 + y + yOffset, 0x00FF0000);
                }
      
            } else {
                for (int x = 0; x <= xc; ++x) {
                    setPixel(x1 + x + xOffset, y1 + (x * yc / xc) +
                            yOffset, 0x00FF0000);
                }
            }
        }
    }

    /**
     * Thread's code are here. We use state machine here.
     */
    public final void run() {

        long timeBegin;
        long sleepTime;
        int textLinesNum, textY, skip, textHt;

        // Each pass handles one state; several cases fall through into the next to share drawing.
        do {
            timeBegin = System.currentTimeMillis();

            state = nextState;

            stateSwitch:
            switch (state) {
                case STATE_NULL: {
                    // Waits here until paint() has created the buffers, then falls into the menu.
                    if (bgImg == null) {
                        break;
                    }
                    nextState = STATE_MENU;
                }

                case STATE_MENU: {
                    // fixed view of the template map behind the menu
                    pX = 630;
                    pY = 733;
                    lookY = gameHeight >> 1;
                    System.arraycopy(mapTemplate, 0, level_map, 0, mapTemplate.length);
                    viewAngle = -30.787608005180033;
                    castRays();
                    isTargetVisible(2, 5, 326 - width, width >> 1);

                    // Vertically centres the shown items: with Resume hidden, five items take four
                    // cell heights plus one letter height, e.g. (288 - 4 * 42 - 37) / 2 = 41.
                    int y = gameHeight - (NUM_ITEMS -
                            (returnState == STATE_NULL ? 2 : 1)) *
                            letterCellHeight - letterHeight >> 1;
                    for (int itemIndex = 0; itemIndex < NUM_ITEMS; ++itemIndex) {
                        // Skips Resume when there is no saved game, and Help or About when their
                        // resource is missing; keyPressed() skips the same items.
                        if (!(itemIndex == ITEM_RESUME && returnState == STATE_NULL) && !(itemIndex == ITEM_HELP &&
                                helpImg == null) &&
                                !(itemIndex == ITEM_ABOUT &&
                                        textLines == null)) {
                            int itemWidth = (menuItems[itemIndex]
                                    .length - 1) * letterCellWidth +
                                    letterWidth;
                            int x = width - itemWidth >> 1;
                            if (itemIndex == menuIndex) {
                                // Paints a white box with a 2-pixel margin behind the selected
                                // item.
                                for (int r = 0; r < letterHeight + 5;
                                     r++) {
                                    for (int c = 0; c < itemWidth + 5; c++) {
                                        setPixel(c + x - 2, r + y - 2, 0x00FFFFFF);
                                    }
                                }
                            }
                            for (int j = 0; j < menuItems[itemIndex].length;
                                 j++) {
                                drawLetter(menuItems[itemIndex][j],
                                        x, y);
                                x += letterCellWidth;
                            }
                            y += letterCellHeight;
                        }
                    }

                    flushGraphics();
                    break;
                }

                case STATE_SET_SPEED: {
                    System.arraycopy(bgBuffer, 0, canvasBuffer, 0, bgBuffer.length);
                    drawNum(gameSpeed, width / 2 - 2, gameHeight / 2, true);
                    flushGraphics();
                    break;
                }

               case STATE_HELP_SCROLL: {
                    // Moves 2 pixels per 50 ms frame and stops an axis at either end of its range
                    // [helpMin, 0].
                    if (helpVelX != 0) {
                        helpX += helpVelX;
                        if (helpX >= 0) {
                            helpVelX = 0;
                            helpX = 0;
                        }
                        if (helpX < helpMinX) {
                            helpX = helpMinX;
                            helpVelX = 0;
                        }
                    }
                    if (helpVelY != 0) {
                        helpY += helpVelY;
                        if (helpY >= 0) {
                            helpVelY = 0;
                            helpY = 0;
                        }
                        if (helpY < helpMinY) {
                            helpY = helpMinY;
                            helpVelY = 0;
                        }
                    }
                    // Goes back to the key-waiting help state once neither axis moves, then falls
                    // through to draw.
                    if (helpVelX == 0 && helpVelY == 0) {
                        nextState = STATE_HELP;
                    }
                }

                case STATE_HELP: {
                    // Help and about draw straight through gg, bypassing canvasBuffer.
                    gg.setColor(0x00000000);
                    gg.fillRect(0, 0, width, screenHeight);
                    gg.drawImage(helpImg,
                            helpX,
                            helpY,
                            Graphics.TOP | Graphics.LEFT);
                    break;
                }

                case STATE_ABOUT: {
                    gg.setColor(0x00000000);
                    gg.fillRect(0, 0, width, screenHeight);
                    gg.setColor(0x00FFFFFF);
                    Font font = gg.getFont();
                    textLinesNum = textLines.length;
                    textHt = font.getHeight();
                    textY = 0;
                    for (int i = 0; i < textLinesNum; ++i) {
                        String line = textLines[i];
                        int textLen = font.stringWidth(line);
                        // Lines wider than the screen are wrapped; there is no vertical scrolling,
                        // so rows past the bottom are not visible.
                        if (textLen >= width) {
                            char[] chars = line.toCharArray();
                            int pos = 0;
                            do {
                                int len = chars.length - pos;
                                textLen = font.charsWidth(chars, pos, len);
                                if (textLen < width) {
                                    gg.drawChars(chars, pos, len, 0,
                                            textY, Graphics.TOP | Graphics.LEFT);
                                    break;
                                }

                                // Drops characters from the end until the rest fits.
                                while (true) {
                                    textLen = font.charsWidth(chars, pos, --len);
                                    if (textLen < width) {
                                        break;
                                    }
                                }
                                skip = len;
                                // wrap at the last space that fits
                                for (int k = len + pos; k > pos; k--) {
                                    if (chars[k] == ' ') {
                                        len = k - pos;
                                        skip = len + 1;
                                        break;
                                    }
                                }
                                gg.drawChars(chars, pos, len, 0, textY,
                                        Graphics.TOP | Graphics.LEFT);
                                pos += skip;
                                textY += textHt;
                            } while (true);
                        } else {
                            gg.drawString(line, 0, textY, Graphics.TOP |
                                    Graphics.LEFT);
                        }
                        // Advances past the last or only row of this source line.
                        textY += textHt;
                    }
                    break;
                }

                case STATE_NEW_GAME: {
                    // Resets the game, then falls through to build level 1.
                    lives = 64;
                    gameLost = false;
                    score = 0;
                    level = 0;
                }

                case STATE_NEW_LEVEL: {
                    // Ensures the first game frame renders even if nothing moves.
                    needRedraw = true;
                    newLevel();
                    break;
                }

                case STATE_LEVEL: {

                    for (int i = 0; i < targets.length; ++i) {

                        int target[] = targets[i];

                        if (target[11] != 0) {
                            continue;
                        }

                        // Moves only targets seen in the last two redraws (slot 0 is 1 or 2); a
                        // blocked step reverses both velocity components and the reversed step is
                        // taken at once.
                        if (target[0] < 3) {
                            if (isBlocked(target[5] + target[6],
                                    target[8] + target[9])) {
                                target[6] = -target[6];
                                target[9] = -target[9];
                            }
                            target[5] += target[6];
                            target[8] += target[9];
                            needRedraw = true;
                        }
                        // A pickup within one cell on both axes is collected: lives 40 become 40 +
                        // 6 = 46.
                        if (target[2] == 0 && Math.abs(target[5] - pX) < gridSize &&
                                Math.abs(target[8] - pY) < gridSize) {
                            target[11] = 1;
                            lives += (64 - lives) / 4;
                            needRedraw = true;
                            nextState = STATE_PICKUP;
                            // Skips player movement and rendering for this frame; STATE_PICKUP
                            // flashes the screen red next.
                            break stateSwitch;
                        }
                    }

                    if (turnSpeed != 0) {
                        // turnSpeed is in degrees per frame, e.g. 12 at speed 3.
                        viewAngle -= turnSpeed * (Math.PI / 180.0);
                        needRedraw = true;
                    }
                    if (speed != 0) {
                        // The step is rejected as a whole if its end point is in a wall; no
                        // sliding along walls.
                        int newX = pX + (int) (speed *
                                Math.cos(viewAngle));
                        int newY = pY + (int) (speed *
                                Math.sin(viewAngle));
                        if (!isBlocked(newX, newY)) {
                            pX = newX;
                            pY = newY;
                            needRedraw = true;
                        }
                    }
                }
                case STATE_PAUSED:
                    // Paused frames also come here, but renderFrame() redraws nothing while
                    // needRedraw stays false.
                    renderFrame();
                    break;

                case STATE_PICKUP:
                case STATE_HURT: {
                    // Flashes the whole screen red for the state's delay (50 ms on pickup, 100 ms
                    // on a hit) before play resumes.
                    gg.setColor(0x00FF0000);
                    gg.fillRect(0, 0, width, screenHeight);

                    nextState = STATE_LEVEL;
                    break;
                }

                default:
                    break;
            }

            repaint();

            // Waits for the rest of the state's delay, e.g. 50 - 20 = 30 ms after a 20 ms frame,
            // and not at all if the frame overran. A zero delay is an indefinite wait(0) that ends
            // when a key handler notifies.
            sleepTime = stateDelays[state];
            // a zero delay waits until a key notifies
            if (sleepTime == 0
                    || (sleepTime += timeBegin - System.currentTimeMillis()) > 0) {
                synchronized (notifier) {
                    try {
                        notifier.wait(sleepTime);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        } while (running);

        AppExit.exit();
    }

    /**
     * Stores the view the menu backdrop will overwrite; targets, score and lives stay in their
     * fields for Resume.
     */
    private final void saveState() {
        savedPX = pX;
        savedPY = pY;
        savedLookY = lookY;
        System.arraycopy(level_map, 0, savedLevelMap, 0, level_map.length);
        savedViewAngle = viewAngle;
        // Records LEVEL, PICKUP, HURT or PAUSED, whichever was current.
        returnState = state;

        menuIndex = ITEM_NEWGAME;
        nextState = STATE_MENU;
    }

    public final void keyPressed(int keyCode) {

        switch (state) {
            case STATE_MENU: {
                // Up and down repeat until a shown item is selected; fire leaves the index on a
                // shown item, so it passes once.
                do {
                    switch (keyCode) {
                        case -5: // fire
                        case KEY_NUM5:
                            switch (menuIndex) {
                                case ITEM_NEWGAME:
                                    nextState = STATE_NEW_GAME;
                                    break;
                                case ITEM_RESUME:
                                    // Restores the view saved by saveState() and forces a redraw
                                    // of the resumed game.
                                    needRedraw = true; 
                                    pX = savedPX;
                                    pY = savedPY;
                                    lookY = savedLookY;
                                    System.arraycopy(savedLevelMap, 0, level_map, 0,
                                            mapTemplate.length);
                                    viewAngle = savedViewAngle;
                                    nextState = returnState;
                                    break;
                                case ITEM_SETSPEED:
                                    nextState = STATE_SET_SPEED;
                                    break;
                                case ITEM_HELP:
                                    // Centres the image when it is smaller than the screen;
                                    // otherwise it starts at the top-left.
                                    helpX = helpMinX > 0
                                            ? helpMinX >> 1 : 0;
                                    helpY = helpMinY > 0
                                            ? helpMinY >> 1 : 0;
                                    helpVelY = 0;
                                    helpVelX = 0;
                                    nextState = STATE_HELP;
                                    break;
                                case ITEM_ABOUT:
                                    nextState = STATE_ABOUT;
                                    break;
                                case ITEM_EXIT:
                                    running = false;
                                    break;
                            }
                            break;
                        case -1: // up
                        case KEY_NUM2:
                            --menuIndex;
                            if (menuIndex < 0) {
                                menuIndex = NUM_ITEMS - 1;
                            }
                            break;
                        case -2: // down
                        case KEY_NUM8:
                            ++menuIndex;
                            if (menuIndex >= NUM_ITEMS) {
                                menuIndex = 0;
                            }
                            break;
                        default:
                            // Other keys return without notifying the thread.
                            return;
                    }
                    // skip items that are not shown
                } while ((menuIndex == ITEM_RESUME && returnState == STATE_NULL) ||
                        (menuIndex == ITEM_HELP &&
                                helpImg == null) ||
                        (menuIndex == ITEM_ABOUT &&
                                textLines == null));
                break;
            }

            case STATE_SET_SPEED: {
                switch (keyCode) {
                    case -5: // fire
                    case KEY_NUM0:
                        nextState = STATE_MENU;
                        break;
                    default:
                        if (keyCode >= KEY_NUM1
                                && keyCode <= KEY_NUM5) {
                            // Keys 1 to 5 set the speed; e.g. speed 1 gives turnInc 48 / 9 = 5 and
                            // moveSpeed 256 / 27 = 9, and speed 5 gives 27 and 48.
                            gameSpeed = keyCode - KEY_NUM1 + 1;
                            int speedCoef1 = gameSpeed;
                            int speedCoef2 = 1;
                            int speedCoef3 = 1;
                            while (--speedCoef1 > 0) {
                                speedCoef2 <<= 1;
                                speedCoef3 *= 3;
                            }
                            turnInc = 12 * 4 * speedCoef3 /
                                    (9 * speedCoef2);
                            moveSpeed = gridSize * 4 * speedCoef3 /
                                    (27 * speedCoef2);
                            // Rescales enemy speeds from the unscaled values, so the directions
                            // set by earlier wall bounces go back to the starting signs.
                            if (targets != null) {
                                for (int i = 0; i < targets.length; ++i) {
                                    int[] target = targets[i];
                                    target[6] = target[7] * 4 * speedCoef3 /
                                            (9 * speedCoef2);
                                    target[9] = target[10] * 4 * speedCoef3 /
                                            (9 * speedCoef2);
                                }
                            }
                            break;
                        } else {
                            return;
                        }
                }
                break;
            }

            case STATE_HELP: {
                switch (keyCode) {
                    case -5: // fire
                    case KEY_NUM5:
                        nextState = STATE_MENU;
                        break;
                    case -4: // right
                    case KEY_NUM6:
                        // Right scrolls the image left; the scroll state moves it and clamps it at
                        // helpMinX.
                        if (helpX >= helpMinX) {
                            helpVelX = -2;
                            nextState = STATE_HELP_SCROLL;
                        }
                        break;
                    case -3: // left
                    case KEY_NUM4:
                        if (helpX < 0) {
                            helpVelX = 2;
                            nextState = STATE_HELP_SCROLL;
                        }
                        break;
                    case -2: // down
                    case KEY_NUM8:
                        if (helpY >= helpMinY) {
                            helpVelY = -2;
                            nextState = STATE_HELP_SCROLL;
                        }
                        break;
                    case -1: // up
                    case KEY_NUM2:
                        if (helpY < 0) {
                            helpVelY = 2;
                            nextState = STATE_HELP_SCROLL;
                        }
                        break;
                    default:
                        return;
                }
                break;
            }

            case STATE_ABOUT: {
                switch (keyCode) {
                    case -5: // fire
                    case KEY_NUM5:
                        nextState = STATE_MENU;
                        break;
                    default:
                        return;
                }
                break;
            }

            case STATE_LEVEL:
            case STATE_PICKUP:
            case STATE_HURT: {
                switch (keyCode) {
                    case -7: // right soft key
                    case KEY_POUND: // pause
                        // Remembers whether play, pickup or hurt was current so un-pausing returns
                        // there.
                        savedState = state;
                        nextState = STATE_PAUSED;
                        break;
                    case -6: // left soft key
                    case KEY_STAR: // enter menu
                        saveState();
                        break;
                    case -5: // fire
                    case KEY_NUM5:
                        if (!gameLost) {
                            // Draws the muzzle flash and flushes at once, outside the game loop's
                            // frame.
                            drawSprite(10, 10, gameHeight - 32,
                                    width / 2 - 16,
                                    gameHeight, width / 2 + 16, 0, true);
                            flushGraphics();
                            for (int i = 0; i < targets.length; ++i) {
                                int[] target = targets[i];
                                // Hits every live enemy whose screen span covers the centre column
                                // and that was visible in the last render; several can fall to one
                                // shot.
                                if (target[2] != 0 && target[11] == 0 && target[3] < width / 2 && target[4] > width / 2) {
                                    if (target[0] == 1) {
                                        target[11] = 1;
                                        // 10 points per level number plus one per cell of
                                        // distance, e.g. 10 * (2 + 200 / 64) = 50.
                                        score += 10 * (level + target[1] / gridSize);
                                        // The level ends once fewer than two enemies remain.
                                        if (numEnemies - ++numKills < 2) {
                                            nextState = STATE_NEW_LEVEL;
                                        }
                                    }
                                }
                            }
                            needRedraw = true;
                        }
                        break;
                    case -4: // right
                    case KEY_NUM6:
                        // Right sets a negative speed, which increases viewAngle.
                        turnSpeed = -turnInc;
                        break;
                    case -3: // left
                    case KEY_NUM4:
                        turnSpeed = turnInc;
                        break;
                    case -2: // down
                    case KEY_NUM8:
                        if (!gameLost) {
                            speed = -moveSpeed;
                        }
                        break;
                    case -1: // up
                    case KEY_NUM2:
                        if (!gameLost) {
                            speed = moveSpeed;
                        }
                        break;
                    default:
                        return;
                }
                break;
            }

            case STATE_PAUSED: {
                switch (keyCode) {
                    case -7: // right soft key
                    case KEY_POUND: // back to the game
                        nextState = savedState;
                        break;
                    case -6: // left soft key
                    case KEY_STAR: // enter menu
                        saveState();
                        break;
                    default:
                        return;
                }
                break;
            }

            default:
                //- do nothing
        }
        // Wakes the game thread so the change is handled without waiting out the frame delay.
        synchronized (notifier) {
            notifier.notify();
        }
    }

    public final void keyReleased(int keyCode) {

        switch (keyCode) {
            case -4: // right
            case -3: // left
            case KEY_NUM4:
            case KEY_NUM6: {
                // While scrolling help, releasing an arrow stops only that axis; outside help it
                // stops turning or walking in any state.
                if (state == STATE_HELP_SCROLL) {
                    helpVelX = 0;
                    if (helpVelY == 0) {
                        nextState = STATE_HELP;
                    }
                } else {
                    turnSpeed = 0;
                }
                break;
            }
            case -2: // down
            case -1: // up
            case KEY_NUM2:
            case KEY_NUM8: {
                if (state == STATE_HELP_SCROLL) {
                    helpVelY = 0;
                    if (helpVelX == 0) {
                        nextState = STATE_HELP;
                    }
                } else {
                    speed = 0;
                }
                break;
            }
            default:
                return;
        }

        synchronized (notifier) {
            notifier.notify();
        }
    }

    public final void paint(Graphics g) {

        // Runs once: all layout is derived from the canvas size, and setting bgImg at the end
        // releases the thread from STATE_NULL.
        if (bgImg == null) {
            width = this.getWidth();
            fovPerPixel = FOV / width;
            distToWall = new int[width];
            screenHeight = this.getHeight();
            infoLineHeight = 1;
            // e.g. a 320-pixel screen gives 64 after the loop, halved to 32, leaving a 288-pixel
            // game area.
            while (infoLineHeight <= screenHeight / 9) {
                infoLineHeight <<= 1;
            }
            infoLineHeight >>= 1;
            gameHeight = screenHeight - infoLineHeight;
            lookY = gameHeight >> 1;

            int bufferSize = width * screenHeight;
            bgBuffer = new int[bufferSize];
            int arrayIndex = gameHeight * width;

            // Black above the info line, red on it.
            for (int j = 0; j < bgBuffer.length; j++) {
                bgBuffer[j] = j >= arrayIndex ? 0x00FF0000 : 0;
            }

            canvasBuffer = new int[bgBuffer.length];
            int columns, rows;

            arrayIndex = 0;

            // Finds the longest menu item, eight letters.
            for (int i = 0; i < NUM_ITEMS; i++) {
                if (menuItems[i].length > arrayIndex) {
                    arrayIndex = menuItems[i].length;
                }
            }

            // Fits one letter cell per column of the longest item and one row per item, keeping a
            // 7:10 cell shape; e.g. 240 x 288 gives columns 30 and rows 48, so cells are 30 x 42.
            columns = width / arrayIndex;
            rows = gameHeight / NUM_ITEMS;
            if (columns * 10 > rows * 7) {
                letterCellHeight = rows;
                letterCellWidth = rows * 7 / 10;
            } else {
                letterCellWidth = columns;
                letterCellHeight = columns * 10 / 7;
            }
            // Letter sizes leave a margin inside the cell and are forced odd, e.g. 26 becomes 25
            // and 37 stays 37.
            if ((letterWidth = letterCellWidth - 4) % 2 == 0) {
                letterWidth--;
            }
            if ((letterHeight = letterCellHeight - 5) % 2 == 0) {
                letterHeight--;
            }

            // Negative when the help image is larger than the screen, which sets how far it can
            // scroll; positive when it is smaller.
            helpMinX = width - helpImgWidth;
            helpMinY = screenHeight - helpImgHeight;

            // digitCellWidth is width / 32 and segmentWidth is a quarter of it rounded up, e.g. 7
            // and 2 on a 240-pixel screen. The cell is widened when three segments would fill it,
            // so a width of 96 gives 3 and 1, then a cell of 4.
            segmentWidth = (digitCellWidth = width >> 5) + 3 >> 2;
            if ((arrayIndex = segmentWidth * 3) >= digitCellWidth) {
                digitCellWidth = arrayIndex + 1;
            }
            // Five digit rows take 25/24 of... rather, 5 * infoLineHeight / 24 each, e.g. 6 pixels
            // for a 32-pixel line, so a digit is 30 pixels tall.
            segmentHt = infoLineHeight * 5 / 24;

            bgImg = Image.createImage(width, screenHeight);
            gg = bgImg.getGraphics();
            gg.setColor(0);
            gg.fillRect(0, 0, width, screenHeight);
         }

        // Shows the latest off-screen frame; every repaint() from the game thread lands here.
        g.drawImage(bgImg, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

}
