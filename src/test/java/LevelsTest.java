/*
 * Drives the game on the emulator through Phone's key presses and checks RexGame's statics after
 * each step. The tests cover walking the map and crossing to the next world once enough marbles
 * are counted, a full run of level one, the stuck popup, the pause menu, the demo, digit
 * sequences, the level data and the jump paths. Every test shares one running game, and so its
 * static progress, position and state, so several tests set or zero progress before or after use.
 * Waits poll the state with a time limit, since the game advances on its own thread while the test
 * sleeps.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** J3 to J7 and J14: the map, the levels, their popup and pause menu, the demo, the digit sequences. */
public class LevelsTest {

    /**
     * Runs once for the class; Phone.start starts the emulator only while Phone.game is still
     * null, so a game already started by another test class is reused.
     */
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    /**
     * Reads the private moving flag by reflection for up to 3 s, then gives a 150 ms margin after
     * the stop before the caller checks or presses again.
     */
    private static void waitWalker() {
        Phone.waitFor("walker stops", () -> !(Boolean) Phone.field("moving"), 3000);
        Phone.sleep(150);
    }

    @Test
    public void mapMovesBetweenCellsAndWorldsPastTheMark() {
        // Zeroes every level's count, so the map text and the world mark below start from nothing.
        java.util.Arrays.fill(RexGame.progress, (byte) 0);
        Phone.toMap(0, 0, 0);
        // The piece frame is a sixth of the sheet's height; a sheet 120 pixels high would give 20.
        assertEquals("the dropping piece's frame, one of the sheet's 6 rows",
                ((javax.microedition.lcdui.Image) Phone.field("pieceSheet")).getHeight() / 6, Phone.field("pieceHeight"));
        Phone.press(Phone.RIGHT);
        waitWalker();
        assertEquals(1, RexGame.gridCol);
        // After one step right, the walker's cell text names level 2 with 0 of its 7 marbles.
        assertEquals(BaseCanvas.strings[32] + "2: 0/7", RexGame.textBuffer.toString());
        Phone.press(Phone.UP);
        waitWalker();
        Phone.press(Phone.UP);
        waitWalker();
        assertEquals(2, RexGame.gridRow);
        // 90% of 97 is 87.3, kept as 87.
        assertEquals("90% of world 1's 97 marbles", 87, RexGame.requiredPerWorld[0]);
        // Level one's 4 of 4 plus the full counts of the other eleven levels make the world's 97;
        // taking 11 from the third level leaves 86, one below the mark of 87.
        RexGame.progress[0] = 4;
        for (int i = 1; i < 12; i++) {
            RexGame.progress[i] = (byte) RexGame.marbleTotals[i];
        }
        RexGame.progress[2] -= 11;
        assertEquals(86, RexGame.sumCounts(0, false));
        Phone.press(Phone.UP);
        waitWalker();
        // With 86 counted, UP from the top row leaves the walker in world index 0.
        assertEquals("below the mark the top stays shut", 0, RexGame.worldIndex);
        // One more marble makes 87, equal to the mark, so this UP crosses into world index 1 and
        // the walker lands on row 0.
        RexGame.progress[2]++;
        Phone.press(Phone.UP);
        Phone.waitFor("next world", () -> RexGame.worldIndex == 1, 3000);
        waitWalker();
        assertEquals(0, RexGame.gridRow);
        // DOWN from row 0 goes back a world, arriving on that world's top row, 2.
        Phone.press(Phone.DOWN);
        Phone.waitFor("lower world", () -> RexGame.worldIndex == 0, 3000);
        waitWalker();
        assertEquals(2, RexGame.gridRow);
        // Leaves progress zeroed for the tests that follow.
        java.util.Arrays.fill(RexGame.progress, (byte) 0);
    }

    @Test
    public void levelOnePlayedToTheExitCountsItsMarbles() {
        // A zero best lets the results screen raise it to 4 below.
        RexGame.progress[0] = 0;
        Phone.enterLevel(0, 0, 0);
        assertEquals("three bounces of the drop-in", 3, RexGame.landCount);
        assertArrayEquals(new byte[] {0, 1}, RexGame.activeColors);
        // Each walk presses its key until the piece stands on the named cell, so this list is the
        // route through level one; the count is checked after the first marble and again after the
        // fourth.
        Phone.walk(Phone.JUMP, 2, 1);
        Phone.walk(Phone.RIGHT, 3, 1);
        assertEquals(1, RexGame.marbleCount);
        Phone.walk(Phone.DOWN, 3, 2);
        Phone.walk(Phone.DOWN, 3, 3);
        Phone.walk(Phone.LEFT, 2, 3);
        Phone.walk(Phone.RIGHT, 3, 3);
        Phone.walk(Phone.RIGHT, 4, 3);
        Phone.walk(Phone.DOWN, 4, 4);
        Phone.walk(Phone.DOWN, 4, 5);
        Phone.walk(Phone.LEFT, 3, 5);
        assertEquals(4, RexGame.marbleCount);
        Phone.walk(Phone.DOWN, 3, 6);
        Phone.walk(Phone.RIGHT, 4, 6);
        Phone.walk(Phone.RIGHT, 5, 6);
        // Reaching the cell past the exit leads to state 60 once the piece has flown off; the
        // shown count then rises to 4 over up to 4 s.
        Phone.waitFor("results after the fly-off", () -> RexGame.state == 60, 5000);
        Phone.waitFor("count up to 4", () -> (Integer) Phone.field("countedMarbles") == 4, 4000);
        assertEquals("best count kept", 4, RexGame.progress[0]);
        // Zeroing the count in memory and loading the record brings 4 back, which shows the new
        // best was written to storage, not only kept in memory.
        RexGame.progress[0] = 0;
        Phone.game.loadGame();
        assertEquals("and saved", 4, RexGame.progress[0]);
        Phone.press(Phone.SELECT);
        Phone.waitFor("map", () -> RexGame.state == 50, 2000);
        // Gives the map time to draw its cell text before it is read.
        Phone.sleep(300);
        assertEquals(BaseCanvas.strings[32] + "1: 4/4", RexGame.textBuffer.toString());
    }

    @Test
    public void stuckPopupRestartsOrReturnsAndTheRightOrderIsNotStuck() {
        // Level at column 1, row 0 of world 0.
        Phone.enterLevel(0, 1, 0);
        // This order takes a blue marble that replaces red, after which no marble is in reach and
        // the stuck popup opens as state 3.
        Phone.walk(Phone.LEFT, 1, 0);
        Phone.walk(Phone.LEFT, 0, 0);
        Phone.walk(Phone.RIGHT, 1, 0);
        Phone.walk(Phone.RIGHT, 2, 0);
        Phone.walk(Phone.RIGHT, 3, 0);
        assertArrayEquals("blue swapped in for red", new byte[] {2, 1}, RexGame.activeColors);
        Phone.waitFor("stuck popup", () -> RexGame.state == 3, 3000);
        // DOWN, SELECT picks the popup's second item, which returns to the level with both marbles
        // kept.
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.waitFor("no: back to the level", () -> RexGame.state == 1, 1000);
        assertEquals(2, RexGame.marbleCount);

        // The pause menu's second item restarts the level; the drop-in can take up to 8 s.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("pause", () -> RexGame.state == 40, 1000);
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.waitFor("restarted level", () -> RexGame.state == 1, 8000);
        Phone.walk(Phone.LEFT, 1, 0);
        Phone.walk(Phone.LEFT, 0, 0);
        // Same route, shortened; SELECT on the popup's first item restarts at once, passing
        // through state 0 with the count back to 0.
        Phone.walk(Phone.RIGHT, 3, 0);
        Phone.waitFor("stuck popup", () -> RexGame.state == 3, 3000);
        Phone.press(Phone.SELECT);
        Phone.waitFor("yes: the level starts again", () -> RexGame.state == 0, 1000);
        assertEquals(0, RexGame.marbleCount);
        Phone.waitFor("level", () -> RexGame.state == 1, 8000);

        // Right first and then left: red comes back, and after half a second the state is still 1,
        // so no popup.
        Phone.walk(Phone.RIGHT, 3, 0);
        Phone.walk(Phone.LEFT, 0, 0);
        assertArrayEquals("red back in on plain floor", new byte[] {0, 1}, RexGame.activeColors);
        Phone.sleep(500);
        assertEquals("a marble still in reach: no popup", 1, RexGame.state);
    }

    @Test
    public void pauseMenuContinuesRestartsOrLeaves() {
        Phone.enterLevel(0, 0, 0);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("pause", () -> RexGame.state == 40, 1000);
        Phone.press(Phone.UP);
        // UP from item 0 wraps to 3, showing four items; DOWN wraps back to 0, which is continue.
        assertEquals("four items, wrapping", 3, Phone.field("menuIndex"));
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.waitFor("continue", () -> RexGame.state == 1, 1000);
        Phone.press(Phone.RIGHT_SOFT);
        // The presses here and below expect the menu to open on item 0 each time; before the
        // fourth opening item 3 was last chosen, so one DOWN would reach continue instead of
        // restart if the index were kept.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.waitFor("map", () -> RexGame.state == 50, 1000);
        Phone.press(Phone.SELECT);
        Phone.waitFor("level", () -> RexGame.state == 1, 8000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.waitFor("restart", () -> RexGame.state == 0, 1000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.waitFor("main menu", () -> RexGame.state == 20, 1000);
    }

    @Test
    public void demoPlaysLevelOneToTheEndAndBackToTheMenu() {
        // A count of 1 is set so the test can show that the demo leaves it unchanged.
        RexGame.progress[0] = 1;
        Phone.openMenuItem(1);
        Phone.waitFor("demo level", () -> RexGame.state == 1, 8000);
        Phone.waitFor("exit reached", () -> RexGame.state == 2, 30000);
        assertEquals("all marbles", 4, RexGame.marbleCount);
        Phone.waitFor("back to the menu", () -> RexGame.state == 20, 5000);
        assertEquals("the demo keeps no count", 1, RexGame.progress[0]);
        Phone.openMenuItem(1);
        // On the second demo, a confirm during state 0 goes straight back to the menu.
        Phone.waitFor("demo level", () -> RexGame.state == 0, 3000);
        Phone.press(Phone.SELECT);
        Phone.waitFor("a confirm leaves it", () -> RexGame.state == 20, 2000);
        // scriptMode is cleared by hand before other tests use the game.
        RexGame.scriptMode = false;
    }

    @Test
    public void digitSequencesEndTheLevelOrOpenTheWayUp() {
        RexGame.progress[0] = 2;
        Phone.enterLevel(0, 0, 0);
        // With a count of 2, the sequence 3632 ends the level with all 4 marbles, and the better
        // count replaces 2.
        Phone.press('3', '6', '3', '2');
        Phone.waitFor("results with the full count", () -> RexGame.state == 60, 2000);
        assertEquals(4, RexGame.marbleCount);
        assertEquals("a better count is kept", 4, RexGame.progress[0]);
        Phone.press(Phone.SELECT);
        Phone.waitFor("map", () -> RexGame.state == 50, 2000);
        Phone.press(Phone.SELECT);
        Phone.waitFor("level", () -> RexGame.state == 1, 8000);
        // 3631 ends the level with the count it has, 0 here, and the stored 4 stays because 0 is
        // lower.
        Phone.press('3', '6', '3', '1');
        Phone.waitFor("results with the current count", () -> RexGame.state == 60, 2000);
        assertEquals(0, RexGame.marbleCount);
        assertEquals("a worse count is not kept", 4, RexGame.progress[0]);

        java.util.Arrays.fill(RexGame.progress, (byte) 0);
        // With every count at 0, UP from the top row stays in world 0 until the sequence 7373
        // comes first.
        Phone.toMap(0, 0, 2);
        Phone.press(Phone.UP);
        waitWalker();
        assertEquals(0, RexGame.worldIndex);
        Phone.press('7', '3', '7', '3', Phone.UP);
        Phone.waitFor("mark lifted", () -> RexGame.worldIndex == 1, 3000);
    }

    @Test
    public void everyLevelHoldsItsMarblesAStartAndAnExit() {
        Phone.toMenu();
        // Loads each of the 36 levels and counts the 7 by 7 cell kinds: 1 to 4 marbles, 5 the
        // exit, 6 to 11 the start; each level must hold exactly its listed marble total, one exit
        // and one start.
        for (int level = 0; level < 36; level++) {
            Phone.game.loadLevel(level);
            int marbles = 0;
            int exits = 0;
            int starts = 0;
            for (int x = 0; x < 7; x++) {
                for (int y = 0; y < 7; y++) {
                    int kind = RexGame.cellKinds[x][y];
                    marbles += kind >= 1 && kind <= 4 ? 1 : 0;
                    exits += kind == 5 ? 1 : 0;
                    starts += kind >= 6 && kind <= 11 ? 1 : 0;
                }
            }
            assertEquals("level " + (level + 1), RexGame.marbleTotals[level], marbles);
            assertEquals(1, exits);
            assertEquals(1, starts);
        }
    }

    @Test
    public void colourSwapsAndTheShockBounceBack() {
        // Level at column 0, row 1 of world 0.
        Phone.enterLevel(0, 0, 1);
        // Each colour taken replaces the one the floor below it does not match: blue taken on red
        // floor replaces green, keeping red, giving 0 and 2.
        Phone.walk(Phone.RIGHT, 3, 0);
        assertArrayEquals("blue taken on red floor replaces green", new byte[] {0, 2}, RexGame.activeColors);
        Phone.walk(Phone.DOWN, 3, 1);
        Phone.walk(Phone.DOWN, 3, 2);
        assertArrayEquals("yellow taken on blue floor replaces red", new byte[] {3, 2}, RexGame.activeColors);
        Phone.walk(Phone.UP, 3, 1);
        Phone.walk(Phone.LEFT, 1, 1);
        // Moving left into the red tile plays sound 14, and after 1.2 s the piece is back on (1,
        // 1).
        Phone.press(Phone.LEFT);
        Phone.sleep(1200);
        assertEquals("shock sound", 14, SoundManager.currentSoundId);
        assertEquals("bounced back from the red tile", 1, RexGame.pieceCellX);
        assertEquals(1, RexGame.pieceCellY);
    }

    @Test
    public void jumpsLandOnTheNearestFloorAndWallsStopThem() {
        Phone.toMenu();
        // The lock on the game object is held across the level setup and the path queries, so they
        // run as one block.
        synchronized (Phone.game) {
            Phone.game.startLevel(2);
            // findPath and canMoveTo are called only after the board is laid out and the tile
            // frames are set.
            RexGame.layoutBoard();
            RexGame.setupTileFrames();
            // findPath returns the landing cell as {x, y}; with 2 as the third argument both cases
            // land two rows further down the same column, over a box and over a gap, and with 1
            // the piece moves one column along the row.
            assertArrayEquals("over a box", new int[] {1, 2}, RexGame.findPath(1, 0, 2));
            assertArrayEquals("over a gap", new int[] {0, 4}, RexGame.findPath(0, 2, 2));
            assertArrayEquals("to the next floor", new int[] {1, 0}, RexGame.findPath(0, 0, 1));
            assertFalse(RexGame.canMoveTo(1, 1, 1, 0));
            assertFalse(RexGame.canMoveTo(0, 3, 0, 2));
            Phone.game.startLevel(3);
            RexGame.layoutBoard();
            RexGame.setupTileFrames();
            // A wall next to (2, 0) returns the start cell itself, so the piece does not move.
            assertArrayEquals("a wall stops it", new int[] {2, 0}, RexGame.findPath(2, 0, 1));
            assertArrayEquals(new int[] {4, 3}, RexGame.findPath(3, 3, 1));
            assertTrue("active colour", RexGame.canMoveTo(1, 1, 0, 1));
            assertFalse("wall", RexGame.canMoveTo(3, 0, 2, 0));
        }
    }
}
