/*
 * Takes the MIDlet through its whole life in the emulator: start with the load bar and splash, the
 * title music and its loop, a sound clip at full size, pause and resume, and quit. The tests run
 * in name order because each depends on the one before: the first starts the MIDlet itself and
 * sets Phone.game, which Phone.start then treats as already started, and the last destroys it.
 * Checks read the game's and SoundManager's statics directly or call the MIDlet's callbacks
 * through MIDletBridge.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDletStateChangeException;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** J1, J13 and J15: the emulator starts, pauses, resumes and ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifecycleTest {

    @Test
    public void test1StartShowsLoadingBarSplashThenTitleWithMusic() {
        // Starts the emulator here rather than through Phone.start, so the loading steps can be
        // watched from the beginning.
        Headless.main(new String[] {"--appclassloader", "system", "HostGame"});
        Phone.game = HostGame.canvas;
        List<Integer> steps = new ArrayList<>();
        long splashFrom = 0;
        long splashTo = 0;
        long end = System.currentTimeMillis() + 15000;
        // Polls every 5 ms until the title (state 10), noting each distinct load step seen during
        // state 90 and when the splash first turns on and then off; the whole start must end
        // within 15 s.
        while (RexGame.state != 10) {
            if (RexGame.state == 90 && !steps.contains(RexGame.loadStep)) {
                steps.add(RexGame.loadStep);
            }
            if (RexGame.splashActive && splashFrom == 0) {
                splashFrom = System.currentTimeMillis();
            }
            if (!RexGame.splashActive && splashFrom != 0 && splashTo == 0) {
                splashTo = System.currentTimeMillis();
            }
            assertTrue("start took too long", System.currentTimeMillis() < end);
            Phone.sleep(5);
        }
        assertTrue("the bar grows over the load steps: " + steps, steps.size() >= 8);
        // The splash must last about 2 s, allowing 100 ms for the polling; on at 1000 ms and off
        // at 3005 ms gives 2005.
        assertTrue("first splash for 2 s", splashTo - splashFrom >= 1900);
        assertEquals(13, RexGame.loadStep);
        assertEquals("all sounds loaded", 15, SoundManager.soundsLoaded);
        String log = String.valueOf(BaseCanvas.errorLog);
        assertFalse(log, log.contains("Sound file missing") || log.contains("Not all sounds loaded"));
        assertEquals("title music", 7, SoundManager.currentSoundId);
        assertTrue(SoundManager.looping);
        assertEquals("Settings", BaseCanvas.strings[0]);
    }

    @Test
    public void test2TitleMusicLoopsAtItsEnd() {
        // Calls the player listener directly with END_OF_MEDIA and no player; loopEnded is set at
        // once and cleared within 1 s when the same sound 7 restarts.
        RexGame.soundManager.playerUpdate(null, PlayerListener.END_OF_MEDIA, null);
        assertTrue(SoundManager.loopEnded);
        Phone.waitFor("restart of the loop", () -> !SoundManager.loopEnded, 1000);
        assertEquals(7, SoundManager.currentSoundId);
    }

    @Test
    public void test2SoundClipKeepsAFileOfTheFullSize() throws Exception {
        // Writes a zero-filled file of 20480 bytes at the root of the class path, so the clip can
        // load it as "/Full.amr"; the whole 20480 bytes must be read in.
        java.nio.file.Path file = java.nio.file.Paths.get(LifecycleTest.class.getResource("/").toURI()).resolve("Full.amr");
        java.nio.file.Files.write(file, new byte[20480]);
        assertEquals("a clip at the 20480-byte maximum", 20480, new SoundClip(3, "/Full.amr").data.length);
    }

    @Test
    public void test3PauseAndResumeRepaintEverything() throws Exception {
        Phone.toMenu();
        // Pauses through MIDletBridge, as the emulator would.
        MIDletBridge.getMIDletAccess(HostGame.instance).pauseApp();
        assertTrue(HostGame.paused);
        // The emulator paints only on its event thread, and a paint clears both flags. So the resume
        // and the read of the flags run there as one event, and no paint can come in between.
        boolean[] seen = new boolean[2];
        CountDownLatch resumed = new CountDownLatch(1);
        RexGame.display.callSerially(() -> {
            RexGame.needsFullClear = false;
            RexGame.repaintNeeded = false;
            try {
                MIDletBridge.getMIDletAccess(HostGame.instance).startApp();
            } catch (MIDletStateChangeException e) {
                throw new RuntimeException(e);
            }
            seen[0] = HostGame.paused;
            seen[1] = RexGame.needsFullClear || RexGame.repaintNeeded;
            resumed.countDown();
        });
        // The latch waits up to 2 s for the event to run and also makes the values written into
        // seen on the event thread visible here.
        assertTrue("resume ran", resumed.await(2, TimeUnit.SECONDS));
        assertFalse(seen[0]);
        assertTrue("resume repaints the whole screen", seen[1]);
        // DOWN then UP leaves the same item selected, so the menu must still be in state 20.
        Phone.press(Phone.DOWN, Phone.UP);
        Phone.waitFor("menu still answers", () -> RexGame.state == 20, 1000);
    }

    @Test
    public void test4QuitEndsTheMidlet() {
        assertSame(HostGame.instance, MIDletBridge.getCurrentMIDlet());
        // UP then SELECT on the main menu is expected to reach quit; the test passes once the
        // emulator's current MIDlet is no longer the game.
        Phone.press(Phone.UP, Phone.SELECT);
        Phone.waitFor("MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != HostGame.instance, 3000);
        assertNotSame(HostGame.instance, MIDletBridge.getCurrentMIDlet());
    }
}
