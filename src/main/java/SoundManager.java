/*
 * Loads fifteen sound clips into soundData, indexed by sound id. playSound is the entry point: it
 * clears any queued sound and calls stopSound. If that call did not restart the same sound,
 * playEffect starts either the cached Player or, through preparePlayer and startPlayer, a new
 * Player built from the clip bytes. Failures are caught at each step and appended to
 * BaseCanvas.errorLog instead of being thrown. The PlayerListener callback only raises flags at
 * end of media.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * One sound plays at a time through currentPlayer. Ids in cachedSoundIds reuse a Player built at
 * load time; other ids get a new Player on each play, which is closed when stopped.
 */
class SoundManager implements PlayerListener {

    /**
     * Counts loadSound calls with an index other than -1, including calls whose clip threw;
     * loadSounds compares it with 15.
     */
    public static int soundsLoaded = 0;
    public static boolean stopRequested = false;
    /**
     * The position of an id in this array is its index into cachedPlayers, so ids 0, 1, 3, 4 and
     * 14 map to slots 0 to 4.
     */
    public static final int[] cachedSoundIds = {
        0, 1, 3, 4, 14
    };
    /**
     * Level 1 to 5; setVolume keeps it in that range, and applyVolume scales it to the 0 to 100
     * VolumeControl range.
     */
    private static int volume = 5;
    private static boolean soundEnabled = true;
    public static SoundClip[] soundData = null;
    public static Player[] cachedPlayers = null;
    public static Player currentPlayer = null;
    public static int currentSoundId = -1;
    /**
     * While not -1, end of media sets queuedEnded instead of loopEnded; playSound resets it to -1
     * on every call that gets past the enabled check.
     */
    public static int queuedSound = -1;
    public static boolean looping = false;
    public static boolean paused = false;
    public static boolean loopEnded = false;
    public static boolean queuedEnded = false;
    public static SoundManager instance = null;

    public void loadSounds() {
        String path;
        String ext;
        int fmt;

        try {
            path = "";
            // Format 3 is used for the .amr clips and format 1 for the MIDI clips; preparePlayer
            // passes formats 1 to 3 to a Player.
            fmt = 3;
            ext = ".amr";

            // Load all sounds
            loadSound(0, fmt, path + "CollectingAllMarbles" + ext);
            loadSound(3, fmt, path + "Boing" + ext);
            loadSound(5, 1, path + "RexJingle.mid");
            loadSound(6, 1, path + "RexOtherMusic.mid");
            loadSound(7, 1, path + "RexTitleMusic.mid");
            loadSound(8, fmt, path + "TaaDaah" + ext);
            loadSound(9, fmt, path + "BobDisappointment" + ext);

            loadSound(10, fmt, path + "ByEck" + ext);
            loadSound(11, fmt, path + "OOhh" + ext);
            loadSound(12, fmt, path + "MissionAccomplished" + ext);

            loadSound(13, fmt, path + "QuiteRight" + ext);
            loadSound(2, fmt, path + "FallingIntoWorld" + ext);
            loadSound(4, fmt, path + "PlayerJump" + ext);
            loadSound(14, fmt, path + "Electrocute" + ext);
            loadSound(1, fmt, path + "CollectingMarble" + ext);
        } catch (Exception e) {
            System.out.println("Exception loading sounds");
            System.out.println(e.toString());
        }

        // Compares the count against the 15 calls above and appends a note to BaseCanvas.errorLog
        // when fewer were counted.
        if (soundsLoaded != 15) {
            BaseCanvas.errorLog =
                    BaseCanvas.errorLog
                    + ("Not all sounds loaded: " + soundsLoaded + " / " + 15 + ", ");
        }
    }

    public SoundManager() {
        instance = this;
        // initArrays must run first because loadSound writes into soundData and cachedPlayers.
        initArrays();
        loadSounds();
    }

    /**
     * Linear search that returns the position of soundId in soundIds, or -1 if it is absent; for
     * example, indexOf(3, cachedSoundIds) returns 2.
     */
    public static int indexOf(int soundId, int[] soundIds) {
        for (int i = 0; i < soundIds.length; i++) {
            if (soundId == soundIds[i]) {
                return i;
            }
        }
        return -1;
    }

    public static int getVolume() {
        return volume;
    }

    public static void applyVolume(Player player, int volumeLevel) {
        try {
            if (player != null) {
                VolumeControl volumeControl =
                        (VolumeControl) player.getControl("VolumeControl");

                // Check volume control is available...
                if (volumeControl != null) {
                    // Maps levels 1 to 5 onto 20 to 100; for example, volume 3 gives 3 * 100 / 5 =
                    // 60. Multiplying before dividing keeps the integer division from truncating
                    // to zero.
                    volumeControl.setLevel(volumeLevel * 100 / 5);
                }
            }
        } catch (Exception e) {
            System.out.println("Exception setting volume for sound ");
            System.out.println(e.toString());
        }
    }

    public static void setVolume(int newVolume) {
        // Values outside 1 to 5, including 0, are ignored and the previous volume is kept.
        if (newVolume > 0 && newVolume <= 5) {
            volume = newVolume;
        }
    }

    public static boolean isSoundEnabled() {
        return soundEnabled;
    }

    public static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    public static void clearState() {
    }

    public void playerUpdate(Player player, String event, Object eventData) {
        // Only end of media is handled. A queued sound takes precedence over looping, and both
        // cases only set flags without touching the player.
        if (event == PlayerListener.END_OF_MEDIA) {
            if (queuedSound != -1) {
                queuedEnded = true;
            } else if (looping) {
                loopEnded = true;
            }
        }
    }

    public void initArrays() {
        cachedPlayers = new Player[SoundManager.cachedSoundIds.length];
        // Sized 15, so valid sound ids run from 0 to 14.
        soundData = new SoundClip[15];
    }

    private void stopCurrentPlayer() {
        if (currentPlayer != null) {
            // A non-cached player is closed and dropped, then the method collects garbage and
            // sleeps 50 ms. A cached player is only rewound to time 0, so the same Player can
            // start from the beginning the next time its id plays.
            if (SoundManager.indexOf(currentSoundId, SoundManager.cachedSoundIds)
                    == -1) {
                currentPlayer.close();
                currentPlayer = null;
                try {
                    Runtime.getRuntime().gc();
                    Thread.sleep(50L);
                } catch (Exception e) {
                    BaseCanvas.errorLog =
                            BaseCanvas.errorLog
                            + ("<E>sleep: "
                            + e.toString()
                            + ", ");
                }
            } else {
                try {
                    currentPlayer.setMediaTime(0L);
                } catch (MediaException e) {
                }
            }
        }
    }

    /**
     * Builds a new Player from the clip bytes and MIME type, then realizes, prefetches, starts and
     * sets its volume. Each step has its own try, so a failure is logged and the later steps still
     * run. The loop argument appears only in the log message. The returned player is the one also
     * stored in currentPlayer.
     */
    private Player startPlayer(SoundClip sound, boolean loop) {
        try {
            try {
                currentPlayer =
                        Manager.createPlayer(new ByteArrayInputStream(sound.data),
                        sound.getMimeType());
                currentPlayer.addPlayerListener(this);
            } catch (Exception e6) {
                BaseCanvas.errorLog =
                        BaseCanvas.errorLog
                        + ("<E_X>"
                        + e6.toString());
            }

            try {
                currentPlayer.realize();
            } catch (Exception e7) {
            }

            try {
                currentPlayer.prefetch();
            } catch (Exception e8) {
                BaseCanvas.errorLog =
                        BaseCanvas.errorLog
                        + ("<E>prefetch(): "
                        + e8.toString());
            }

            try {
                currentPlayer.start();
            } catch (Exception e9) {
                BaseCanvas.errorLog =
                        BaseCanvas.errorLog
                        + ("<E>start(): "
                        + e9.toString());
            }

            try {
                applyVolume(currentPlayer, volume);
            } catch (Exception e10) {
                System.out.println("<E> "
                        + "playFile(hSoundData, loop )(); -> "
                        + e10.toString());

                BaseCanvas.errorLog =
                        BaseCanvas.errorLog
                        + ("<E> "
                        + "playFile(hSoundData, loop )(); -> "
                        + e10.toString());
            }

            return currentPlayer;
        } catch (Exception e) {
            BaseCanvas.errorLog =
                    BaseCanvas.errorLog
                    + ("playFile("
                    + sound + ", "
                    + loop
                    + "); Exception: "
                    + e.toString());
        }
        return null;
    }

    private static void ignore(int playPosition, int loopCount) {
    }

    /**
     * Replays the current player from the beginning with stop, realize, rewind to 0, volume,
     * start. It returns true only if start succeeded. Most catches here replace
     * BaseCanvas.errorLog instead of appending to it.
     */
    public static boolean restartPlayer() {
        try {
            currentPlayer.stop();
        } catch (Exception e) {
            System.out.println("pCurrentPlayer.stop() threw :"
                    + e.toString());
            BaseCanvas.errorLog =
                    "pCurrentPlayer.stop(): "
                    + e.toString();
        }

        try {
            currentPlayer.realize();
        } catch (Exception e) {
            System.out.println("realizing caused an exception");
            BaseCanvas.errorLog =
                    "pCurrentPlayer.realize(): "
                    + e.toString();
        }

        try {
            currentPlayer.setMediaTime(0L);
        } catch (Exception e) {
            BaseCanvas.errorLog =
                    "Error setting media time : "
                    + e.toString();
        }
        try {
            applyVolume(currentPlayer, volume);
        } catch (Exception e) {
            System.out.println("<E> "
                    + "RestartSound(); -> "
                    + e.toString());
            BaseCanvas.errorLog =
                    BaseCanvas.errorLog
                    + ("<E> "
                    + "RestartSound(); -> "
                    + e.toString());
        }

        try {
            currentPlayer.start();
            return true;
        } catch (Exception e) {
            System.out.println("starting caused an exception");
            BaseCanvas.errorLog =
                    "pCurrentPlayer.start(): "
                    + e.toString();
        }
        return false;
    }

    public boolean stopSound(int soundEffect) {
        try {
            if (currentPlayer != null) {
                // Asking for the id that is already current restarts it in place; the returned
                // true tells playSound not to start it again.
                if (currentSoundId != -1
                        && currentSoundId == soundEffect) {
                    return restartPlayer();
                }

                // For a different id, the current sound is stopped and then either rewound
                // (cached) or closed (not cached) by stopCurrentPlayer.
                looping = false;
                if (currentPlayer.getState()
                        == Player.STARTED) {
                    currentPlayer.stop();
                }

                stopCurrentPlayer();
            }
        } catch (Exception e) {
            BaseCanvas.errorLog =
                    BaseCanvas.errorLog
                    + ("Error stopping sound - "
                    + e.toString());
        }
        // Reached on every path except the restart, so the player reference and id are cleared
        // even when stopping threw.
        currentPlayer = null;
        looping = false;

        currentSoundId = -1;

        return false;
    }

    public void play(int soundId) {
        playSound(soundId, false);
    }

    public void playSound(int soundEffect, boolean isLooping) {
        boolean restarted = false;

        // Returns without stopping the current sound when sound is disabled.
        if (!soundEnabled || volume == 0) {
            return;
        }

        queuedSound = -1;
        try {
            restarted = stopSound(soundEffect);
        } catch (Exception stopEx) {
            System.out.println("Exception in stopping sound");
        }

        // An id of -1 only stops, because stopSound has already stopped the old sound. If a
        // restart of the same id fails, restarted is false and a fresh playEffect runs for that
        // id.
        if (!restarted && soundEffect != -1) {
            playEffect(soundEffect, isLooping);
        }
    }

    public Player preparePlayer(int soundEffect, boolean isLooping) {
        try {
            if (soundData[soundEffect] == null) {
                return null;
            }

            // Format 0 clips go to ignore, which does nothing, so they never play. Formats 1 to 3
            // go to startPlayer, and any other format returns null.
            if (soundData[soundEffect].format == 0) {
                ignore(soundData[soundEffect].playPosition, soundData[soundEffect].loopCount);
            } else if (soundData[soundEffect].format == 1 || soundData[soundEffect].format == 2 || soundData[soundEffect].format == 3) {
                return startPlayer(soundData[soundEffect], isLooping);
            }

            return null;
        } catch (Exception ex) {
            BaseCanvas.errorLog =
                    "playing sound e2 - "
                    + ex.toString();
        }
        return null;
    }

    public void playEffect(int soundEffect, boolean isLooping) {
        looping = isLooping;
        stopRequested = false;
        try {
            int cacheIndex = indexOf(soundEffect, cachedSoundIds);

            // A cached id reuses the Player built in loadSound. That player was rewound to 0 when
            // stopSound last replaced it, so start plays from the beginning.
            if (cacheIndex != -1) {
                // Switch to the cached player
                if (cachedPlayers[cacheIndex] == null) {
                    BaseCanvas.errorLog =
                            BaseCanvas.errorLog
                            + ("<E> "
                            + "apCachedPlayer["
                            + cacheIndex
                            + "] == null, sound hasn't been cached properly!");
                }

                currentPlayer = cachedPlayers[cacheIndex];

                try {
                    currentPlayer.realize();
                } catch (Exception e2) {
                }

                try {
                    currentPlayer.prefetch();
                } catch (MediaException e3) {
                    BaseCanvas.errorLog =
                            BaseCanvas.errorLog
                            + ("<prefetch failed, "
                            + "resources not available>");
                } catch (Exception e4) {
                    BaseCanvas.errorLog =
                            BaseCanvas.errorLog
                            + ("<E>prefetch(): "
                            + e4.toString()
                            + "(S"
                            + currentPlayer.getState()
                            + "), ");
                }

                try {
                    currentPlayer.start();
                } catch (Exception e5) {
                    BaseCanvas.errorLog =
                            BaseCanvas.errorLog
                            + ("<E>start(): "
                            + e5.toString()
                            + "(S"
                            + currentPlayer.getState()
                            + "), ");
                }

                try {
                    applyVolume(currentPlayer, volume);
                } catch (Exception e5) {
                    System.out.println("<E> "
                            + "PlaySoundEffect(nSoundEffect, loop); -> "
                            + e5.toString());

                    BaseCanvas.errorLog =
                            BaseCanvas.errorLog
                            + ("<E> "
                            + "PlaySoundEffect(nSoundEffect, loop); -> "
                            + e5.toString());
                }
            } else {
                // A non-cached id gets a new Player each time; stopCurrentPlayer closes it when
                // another sound replaces it.
                currentPlayer = preparePlayer(soundEffect, looping);
            }
        } catch (Exception e) {
            BaseCanvas.errorLog =
                    BaseCanvas.errorLog
                    + ("PlaySoundEffect("
                    + soundEffect + ", "
                    + looping + ");"
                    + e.toString());
        }
        // Set even if starting failed, so the next playSound with the same id takes the restart
        // path.
        currentSoundId = soundEffect;
    }

    public void loadSound(int index, int format, String name) {
        // An index of -1 is skipped without being counted.
        if (index == -1) {
            return;
        }
        try {
            soundData[index] = new SoundClip(format, name);
            // For a cached id, one Player is created here and registered with this listener, so
            // the END_OF_MEDIA flags also work for cached sounds.
            int cacheIndex = indexOf(index, cachedSoundIds);

            if (cacheIndex != -1) {
                // Create a player for this sound up front
                try {
                    ByteArrayInputStream byteStream = new ByteArrayInputStream(soundData[index].data);
                    cachedPlayers[cacheIndex] = Manager.createPlayer(byteStream, soundData[index].getMimeType());
                    cachedPlayers[cacheIndex].addPlayerListener(this);
                } catch (Exception cacheException) {
                    BaseCanvas.errorLog =
                            BaseCanvas.errorLog
                            + ("<E>CreateSound("
                            + index + ", "
                            + format + ", "
                            + name + "); - "
                            + cacheException.toString());
                }
            }
        } catch (Exception ex) {
            System.out.println("Exception CreateSound "
                    + index + " "
                    + format + " "
                    + name);
            System.out.println(ex.toString());
        }
        // Runs even after the catch above, so a clip that failed to load still counts.
        soundsLoaded++;
        return;
    }
}
