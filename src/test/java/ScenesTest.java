/*
 * Plays the story scenes, the map texts that follow them, the credits and the end screen, and
 * drives SpriteTimeline frame by frame. The scene tests reach each scene as a player would, by
 * menu, map walk or digit sequence, and check the story texts against string blocks loaded through
 * the game. The timeline tests build their own SpriteTimeline from the menu and call update or
 * advanceScript themselves; its time, finished flag and script are static, so each test stops its
 * timeline before the next.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** J11: the scenes, the map texts after them, the credits and the end screen. */
public class ScenesTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void openingScenePlaysToItsWaitingTextThenTheMapIntro() {
        Phone.toMenu();
        // With flag 0 cleared, play opens the opening scene, state 120, before the map.
        RexGame.unlocked[0] = false;
        Phone.openMenuItem(0);
        Phone.waitFor("opening scene", () -> RexGame.state == 120, 1000);
        // Waits up to 20 s for the last text, fifth of the story texts, to wait with the time past
        // 180; half a second later the time is still 181.
        Phone.waitFor("last text waits", () -> RexGame.textPending && SpriteTimeline.time > 180, 20000);
        assertEquals(RexGame.storyTexts[4], RexGame.wrappedLines[0]);
        Phone.sleep(500);
        assertEquals("held until a key", 181, SpriteTimeline.time);
        assertEquals(120, RexGame.state);
        // A key ends the scene; the map starts scrolling with block 76's texts, and SKIP stops it
        // in world 0.
        Phone.press(Phone.SELECT);
        Phone.waitFor("map intro", () -> RexGame.state == 50, 2000);
        assertTrue((Boolean) Phone.field("scrolling"));
        assertArrayEquals(Phone.game.loadStrings(76), RexGame.storyTexts);
        Phone.press(Phone.SKIP);
        Phone.waitFor("intro skipped", () -> !(Boolean) Phone.field("scrolling"), 1000);
        assertEquals(0, RexGame.worldIndex);
    }

    @Test
    public void scriptEntriesRunAtTheirTickAndTracksRepeatWithTheirPeriod() {
        Phone.toMenu();
        SpriteTimeline timeline = new SpriteTimeline(Phone.game);
        timeline.startScene(0);
        assertEquals(0, SpriteTimeline.time);
        timeline.update();
        // The first update runs tick 0's entries and then moves the walker one step, to -190.
        assertEquals("tick 0 placed the walker and moved it one step", -190, timeline.sprites[1].currentX);
        List<Integer> hops = new ArrayList<>();
        while (SpriteTimeline.time < 181) {
            if (SpriteTimeline.time == 50) {
                // Sprite 2 keeps frame 0 at tick 50 and shows frame 1 after that tick's update.
                assertEquals("the jar waits for tick 50", 0, timeline.sprites[2].frame);
            }
            timeline.update();
            if (SpriteTimeline.time == 51) {
                assertEquals(1, timeline.sprites[2].frame);
            }
            // A hop is counted when sprite 1 starts upward from offset 3000; update has already
            // advanced the time, so the tick is time minus 1.
            if (timeline.sprites[1].offset == 3000 && timeline.sprites[1].velocity > 0) {
                hops.add(SpriteTimeline.time - 1);
            }
        }
        assertEquals("every 20 ticks, four times", Arrays.asList(96, 116, 136, 156), hops);
        assertTrue(RexGame.textPending);
        // Ten more updates leave the time at 181, because the waiting text holds the script.
        for (int i = 0; i < 10; i++) {
            timeline.update();
        }
        assertEquals("a waiting text holds the script", 181, SpriteTimeline.time);
        assertFalse(SpriteTimeline.finished);
        timeline.stop();
    }

    @Test
    public void scriptStopsAtItsEndEntry() {
        Phone.toMenu();
        SpriteTimeline timeline = new SpriteTimeline(Phone.game);
        timeline.startScene(1);
        int end = 0;
        // Entries are five shorts each; the scan stops at the first entry whose first value is 99,
        // the end entry.
        while (SpriteTimeline.script[end * 5] != 99) {
            end++;
        }
        // An entry past the end, as a longer scene leaves them in the shared buffer.
        System.arraycopy(new short[] {1, 0, 1, 7, 7}, 0, SpriteTimeline.script, end * 5 + 5, 5);
        // Advancing past the end finishes the script without running the copied entry, so the
        // walker stays at 600.
        timeline.advanceScript(100);
        assertTrue(SpriteTimeline.finished);
        assertEquals("the walker stays where the script put it", 600, timeline.sprites[1].currentX);
        timeline.stop();
    }

    @Test
    public void firstArrivalInWorldTwoPlaysItsSceneThenItsMapText() {
        // Fills every world 1 level so the mark is met; with flags 2 and 3 cleared, UP from the
        // top row plays scene 1 with block 80.
        for (int level = 0; level < 12; level++) {
            RexGame.progress[level] = (byte) RexGame.marbleTotals[level];
        }
        Phone.toMap(0, 1, 2);
        RexGame.unlocked[2] = RexGame.unlocked[3] = false;
        Phone.press(Phone.UP);
        Phone.waitFor("scene 1", () -> RexGame.state == 120, 3000);
        assertEquals(Phone.game.loadStrings(80)[0], RexGame.storyTexts[0]);
        // Skipping lands on world index 1's map showing block 78's text.
        Phone.press(Phone.SKIP);
        Phone.waitFor("map of world 2", () -> RexGame.state == 50 && RexGame.worldIndex == 1, 2000);
        assertTrue((Boolean) Phone.field("showingText"));
        assertArrayEquals(Phone.game.loadStrings(78), RexGame.storyTexts);
        Arrays.fill(RexGame.progress, (byte) 0);
    }

    @Test
    public void digitSequencePlaysTheWorldThreeSceneThenItsMapText() {
        Phone.toMenu();
        RexGame.unlocked[5] = false;
        // The sequence 74693 on the main menu starts scene 2 with block 79; after it the map shows
        // block 73 and flag 5 is set.
        Phone.press('7', '4', '6', '9', '3');
        Phone.waitFor("scene 2", () -> RexGame.state == 120, 1000);
        assertEquals(Phone.game.loadStrings(79)[0], RexGame.storyTexts[0]);
        Phone.press(Phone.SKIP);
        Phone.waitFor("map", () -> RexGame.state == 50, 2000);
        assertArrayEquals(Phone.game.loadStrings(73), RexGame.storyTexts);
        assertTrue(RexGame.unlocked[5]);
    }

    @Test
    public void finaleLeadsToScrollingCreditsTheEndAndTheTitle() {
        // Fills levels 24 to 35, so UP from the top row of world 2 plays the finale, block 75, and
        // skipping it opens the credits, state 130, with block 70.
        for (int level = 24; level < 36; level++) {
            RexGame.progress[level] = (byte) RexGame.marbleTotals[level];
        }
        Phone.toMap(2, 1, 2);
        Phone.press(Phone.UP);
        Phone.waitFor("finale", () -> RexGame.state == 120, 3000);
        assertEquals(Phone.game.loadStrings(75)[0], RexGame.storyTexts[0]);
        Phone.press(Phone.SKIP);
        Phone.waitFor("credits", () -> RexGame.state == 130, 2000);
        assertEquals(Phone.game.loadStrings(70)[0], BaseCanvas.texts.elementAt(0));
        int from = BaseCanvas.textScrollY;
        // Measures the credit scroll over 1 s untouched, then over 1 s with SELECT held; the held
        // run must scroll more than twice as far.
        Phone.sleep(1000);
        int slow = BaseCanvas.textScrollY - from;
        from = BaseCanvas.textScrollY;
        Phone.hold(Phone.SELECT, 1000);
        assertTrue("faster while a key is held", BaseCanvas.textScrollY - from > slow * 2);
        Phone.waitFor("end screen", () -> RexGame.state == 140, 30000);
        // A key pressed as soon as the end screen appears is ignored; after 3 s SELECT leads to
        // the title.
        Phone.press(Phone.SELECT);
        assertEquals("a key waits for the end screen's delay", 140, RexGame.state);
        Phone.sleep(3000);
        Phone.press(Phone.SELECT);
        Phone.waitFor("title", () -> RexGame.state == 10, 1000);
        Arrays.fill(RexGame.progress, (byte) 0);
    }
}
