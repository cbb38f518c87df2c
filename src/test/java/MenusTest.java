/*
 * Checks the main menu and its screens by key presses, then calls the canvas directly for the
 * saved record and the key handling. The menu tests go through Phone and wait on RexGame.state,
 * while parseData and the key slot test run under the game object's lock so their calls and reads
 * form one block. The record helper writes a save record field by field in the layout parseData
 * reads, so single values can be put out of range.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** J2, J8, J9, J10, J12: the main menu and its screens, the key slots and the saved record. */
public class MenusTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void mainMenuMovesWrapsAndGoesBackToTitle() {
        // Item 0 leaves the menu; toMenu then brings it back for the wrap checks.
        Phone.openMenuItem(0);
        Phone.waitFor("play opens", () -> RexGame.state != 20, 1000);
        Phone.toMenu();
        Phone.press(Phone.UP);
        // Seven items, 0 to 6: UP from 0 wraps to 6 and DOWN from 6 back to 0.
        assertEquals("up from the first item wraps to the last", 6, Phone.selectedItem());
        Phone.press(Phone.DOWN);
        assertEquals("down from the last wraps to the first", 0, Phone.selectedItem());
        // Two DOWNs from item 0 select index 2, the help screen, state 70.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.waitFor("help, item 3", () -> RexGame.state == 70, 1000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("menu", () -> RexGame.state == 20, 1000);
        // RIGHT_SOFT from the main menu goes back to the title.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("title", () -> RexGame.state == 10, 1000);
    }

    @Test
    public void helpAndAboutScrollTheirTexts() {
        Phone.openMenuItem(2);
        Phone.waitFor("help", () -> RexGame.state == 70, 1000);
        // The help screen's first text line must be the first string of block 72.
        assertEquals(Phone.game.loadStrings(72)[0], BaseCanvas.texts.elementAt(0));
        // Holding DOWN for 600 ms scrolls; a single UP then scrolls part of the way back.
        Phone.hold(Phone.DOWN, 600);
        int scrolled = BaseCanvas.textScrollY;
        assertTrue("down scrolls", scrolled > 0);
        Phone.press(Phone.UP);
        assertTrue("up scrolls back", BaseCanvas.textScrollY < scrolled);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("menu", () -> RexGame.state == 20, 1000);
        Phone.openMenuItem(4);
        Phone.waitFor("about", () -> RexGame.state == 80, 1000);
        // The about screen shows block 70, the same block the credits use.
        assertEquals(Phone.game.loadStrings(70)[0], BaseCanvas.texts.elementAt(0));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("menu", () -> RexGame.state == 20, 1000);
    }

    @Test
    public void resetProgressAsksThenDeletesTheRecord() throws Exception {
        Phone.toMenu();
        // Sets a count, a flag and a column and saves them, so a record exists for the reset to
        // remove.
        RexGame.progress[5] = 3;
        RexGame.unlocked[0] = true;
        RexGame.gridCol = 2;
        Phone.game.saveGame();
        Phone.openMenuItem(3);
        Phone.waitFor("reset question", () -> RexGame.state == 30, 1000);
        // The reset question opens on no: SELECT alone returns to the menu with the count kept.
        Phone.press(Phone.SELECT);
        Phone.waitFor("no: back to the menu", () -> RexGame.state == 20, 1000);
        assertEquals(3, RexGame.progress[5]);
        Phone.openMenuItem(3);
        Phone.waitFor("reset question", () -> RexGame.state == 30, 1000);
        // UP selects yes: progress, flags and position are cleared, the store "Rex" is gone and
        // loadGame finds nothing.
        Phone.press(Phone.UP, Phone.SELECT);
        Phone.waitFor("yes: title", () -> RexGame.state == 10, 1000);
        assertEquals(0, RexGame.progress[5]);
        assertFalse(RexGame.unlocked[0]);
        assertEquals(0, RexGame.gridCol);
        String[] stores = RecordStore.listRecordStores();
        assertFalse("record deleted", stores != null && Arrays.asList(stores).contains("Rex"));
        assertFalse("no record left to load", Phone.game.loadGame());
    }

    @Test
    public void settingsChangeAndAreSavedThenReadBack() throws Exception {
        SoundManager.setSoundEnabled(true);
        SoundManager.setVolume(5);
        Phone.openMenuItem(5);
        Phone.waitFor("settings", () -> RexGame.state == 110, 1000);
        // On the settings screen RIGHT turns sound off; DOWN moves to the volume, and two LEFTs
        // take it from 5 to 3.
        Phone.press(Phone.RIGHT);
        assertFalse(SoundManager.isSoundEnabled());
        Phone.press(Phone.DOWN, Phone.LEFT, Phone.LEFT);
        assertEquals(3, SoundManager.getVolume());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("menu", () -> RexGame.state == 20, 1000);

        // Sets the values back in memory, then reruns the load steps from state 90; reading off
        // and 3 afterwards shows they came from the stored record.
        SoundManager.setSoundEnabled(true);
        SoundManager.setVolume(5);
        Phone.game.resetLoadStep();
        Phone.game.changeState(90);
        Phone.waitFor("restart through the load steps", () -> RexGame.state == 10, 5000);
        assertFalse("sound setting read back", SoundManager.isSoundEnabled());
        assertEquals("volume read back", 3, SoundManager.getVolume());
        // Sound is turned back on for the tests that follow.
        SoundManager.setSoundEnabled(true);
    }

    @Test
    public void parseDataResetsOutOfRangeProgressAndPosition() throws IOException {
        synchronized (Phone.game) {
            // A count of 4 fits level one's 4 marbles and column 2 is in range, so both are taken.
            assertTrue(Phone.game.parseData(record(4, 2, 1, 0)));
            assertEquals(4, RexGame.progress[0]);
            assertEquals(2, RexGame.gridCol);
            // A count of 5 is above level one's 4, so only that count resets to 0; the next
            // level's 3 is kept.
            assertTrue(Phone.game.parseData(record(5, 2, 1, 0)));
            assertEquals("a count past the level's marbles", 0, RexGame.progress[0]);
            assertEquals(3, RexGame.progress[1]);
            // Column 4, row 3, world 3 and column -1 are each out of range: progress and the
            // position are reset while the flags are kept.
            for (int[] position : new int[][] {{4, 0, 0}, {0, 3, 0}, {0, 0, 3}, {-1, 0, 0}}) {
                assertTrue(Phone.game.parseData(record(4, position[0], position[1], position[2])));
                assertEquals("progress reset for " + Arrays.toString(position), 0, RexGame.progress[0]);
                assertEquals(0, RexGame.gridCol + RexGame.gridRow + RexGame.worldIndex);
                assertTrue("flags stay", RexGame.unlocked[2]);
            }
            // A 10-byte array is too short for the record, so parseData returns false.
            assertFalse("a short record", Phone.game.parseData(new byte[10]));
            // Puts the save data back to its reset values after the invalid records.
            RexGame.resetSaveData();
        }
    }

    /**
     * Builds a 67-byte record: 6 zero bytes, a true boolean, the int 5, 36 level counts of one
     * byte each (the first two given, the rest 0), 8 flag booleans with only index 2 set, and the
     * column, row and world as ints.
     */
    private static byte[] record(int firstCount, int col, int row, int world) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[6]);
        out.writeBoolean(true);
        out.writeInt(5);
        out.writeByte(firstCount);
        out.writeByte(3);
        out.write(new byte[34]);
        for (int i = 0; i < 8; i++) {
            out.writeBoolean(i == 2);
        }
        out.writeInt(col);
        out.writeInt(row);
        out.writeInt(world);
        return bytes.toByteArray();
    }

    @Test
    public void keySlotsAndRepeatTiming() {
        synchronized (Phone.game) {
            // Clears every key slot, so presses from the running game do not change the counts
            // below.
            Phone.game.resetAllKeys();
            Phone.game.keyPressed(Phone.DOWN);
            boolean[] fired = new boolean[14];
            // DOWN is slot 2; it stays held each frame but fires on frame 0, then after a 6-frame
            // delay, then every 3 frames: 0, 6, 9, 12.
            for (int frame = 0; frame < 14; frame++) {
                Phone.game.updateKeys();
                fired[frame] = BaseCanvas.actionTriggered[2];
                assertTrue(BaseCanvas.keyHeld[2]);
            }
            assertArrayEquals("fires at frames 0, 6, 9, 12", new boolean[] {
                true, false, false, false, false, false, true, false, false, true, false, false, true, false}, fired);
            Phone.game.keyReleased(Phone.DOWN);
            Phone.game.updateKeys();
            assertFalse(BaseCanvas.keyHeld[2] || BaseCanvas.actionTriggered[2]);

            // Keypad 1 sets lastDigit to 1 and taps slots 8 and 4; its release sets lastDigit back
            // to -1.
            Phone.game.keyPressed('1');
            assertEquals(1, BaseCanvas.lastDigit);
            Phone.game.updateKeys();
            assertTrue("keypad 1 also fires slot 4", BaseCanvas.keyTapped[8] && BaseCanvas.keyTapped[4]);
            Phone.game.keyReleased('1');
            assertEquals(-1, BaseCanvas.lastDigit);
            Phone.game.keyPressed(Phone.RIGHT_SOFT);
            Phone.game.updateKeys();
            assertTrue(BaseCanvas.isSoftKeyTapped());
            Phone.game.keyReleased(Phone.RIGHT_SOFT);
            // Clears the slots again so no key stays held in the game.
            Phone.game.resetAllKeys();
        }
    }
}
