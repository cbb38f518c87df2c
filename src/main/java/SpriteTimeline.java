/*
 * Plays a scripted cutscene: a table of five-short entries read from a resource drives 20
 * SpriteMotion objects and story text, and render draws them scaled from 1200-unit coordinates
 * into a 176-pixel-wide area. startScene loads the text and script, resets the sprites and runs a
 * first step. Each later update runs due script entries through advanceScript, replays per-sprite
 * tracks through runSpriteTrack, then steps every enabled sprite and advances time. Decoded entry
 * fields sit in shared static fields that executeOpcode reads, so each decoder sets them just
 * before calling it. stop ends playback and drops loaded images.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SpriteTimeline {

    RexGame host = null;

    /**
     * Slots are indexed like imageIds and are filled lazily by loadImage; a null slot makes render
     * skip any sprite using it.
     */
    public static Image images[];
    /**
     * Two ints per image slot: width at index slot*2 and frame height at slot*2+1, set by opcode
     * 11 and zeroed by opcode 24.
     */
    public static int imageSizes[];

    public SpriteMotion sprites[];

    // Script entries are five shorts each: opcode, tick, sprite, arg1, arg2.
    public static short script[];

    /**
     * Entry index of the next script entry to run; advanceScript moves it forward and never back
     * within a scene.
     */
    public static int scriptIndex = 0;

    public static int opcode;
    public static int tick;
    public static int spriteIndex;
    public static int arg1;
    public static int arg2;

    /**
     * Script tick counter; startScene sets it to -1 so the first update runs entries at tick -1 or
     * earlier, and later updates run from tick 0.
     */
    public static int time = 0;

    public static boolean finished;

    public static boolean active = false;

    /**
     * Counts 0 to 9 each rendered frame; the overlay text is drawn only while it is below 5, so it
     * blinks.
     */
    public static int blinkCounter;

    public static final int imageIds[] = { 59, 63, 60, 65, 66, 67, 61, 64, -1, 62, -1, -1 };

    public static int[][] frameSequences = {
        { 0, 0, 0, 1, 1, 1, 2, 2, 2 },
        { 0, 1, 0, 1, 0, 1, 0, 1, 0, 1 },
        { 0, 0, 0, 1, 1, 1 },
        { 3, 3, 3, 4, 4, 4 },
        { 6, 6, 6, 6, 7, 7, 7, 7, 7, 6, 6, 7, 7, 7, 6, 6, 6, 7, 7, 7, 7, 7, 6, 6, 6, 6 },
        { 0, 0, 0, 1, 1, 1, 2, 2, 1, 1, 2, 2, 2, 0, 0, 2, 2, 2, 2 },
        { 0, 1, 0, 0, 0, 1, 0, 0, 1, 1, 0, 1 },
        { 1, 2, 1, 1, 1, 2, 1, 1, 2, 2, 1, 2 } };

    public static int repeatCount;

    /**
     * Height below the top band (y 20) past which locked sprites are cut off; set through opcode
     * 23.
     */
    public static int scrollLimit = 0;

    public SpriteTimeline(RexGame host) {
        active = false;
        this.host = host;
        time = 0;
        // 1500 shorts hold 300 entries; advanceScript stops at the end of the array if no opcode
        // 99 comes first.
        script = new short[1500];
        sprites = new SpriteMotion[20];
        for (int i = 0; i < 20; i++) {
            sprites[i] = new SpriteMotion();
        }
        images = new Image[imageIds.length];
        imageSizes = new int[imageIds.length * 2];
        for (int i = 0; i < imageIds.length; i++) {
            images[i] = null;
            imageSizes[i * 2] = 0;
            imageSizes[i * 2 + 1] = 0;
        }
    }

    /**
     * Loads an image on first use only; ids of -1 have no image, and a failed load leaves the slot
     * null.
     */
    private void loadImage(int index) {
        if (index >= 0 && index < imageIds.length) {
            if (images[index] == null) {
                if (imageIds[index] == -1) {
                    return;
                }
                try {
                    images[index] = host.loadImage(imageIds[index]);
                } catch (Exception e) {
                }
                return;
            }
            return;
        }
        return;
    }

    public void startScene(int sceneId) {
        try {
            scrollLimit = 0;
            if (sceneId == 0) {
                // Scene ids 0, 1 and 2 pick their own string resource; any other id falls back to
                // the last one.
                RexGame.storyTexts = HostGame.canvas.loadStrings(77);
            } else if (sceneId == 1) {
                RexGame.storyTexts = HostGame.canvas.loadStrings(80);
            } else if (sceneId == 2) {
                RexGame.storyTexts = HostGame.canvas.loadStrings(79);
            } else {
                RexGame.storyTexts = HostGame.canvas.loadStrings(75);
            }
            RexGame.textPending = false;
            RexGame.lineCount = 0;
            time = 0;
            finished = false;
            for (int i = 0; i < 20; i++) {
                sprites[i].enabled = false;
                sprites[i].track = null;
            }
            scriptIndex = 0;
            host.readShorts(53 + sceneId, script);
            repeatCount = 0;
            // Setting time to -1 and active before update lets that first call run entries due at
            // tick -1 and leave time at 0.
            time = -1;
            active = true;
            try {
                update();
            } catch (Exception e) {
            }
            RexGame.unlocked[6] = true;
        } catch (Exception e) {
        }
    }

    /**
     * Acts on the static opcode, spriteIndex, arg1 and arg2; any exception, such as a bad index,
     * is swallowed so the entry just has no effect.
     */
    public void executeOpcode() {
        try {
            switch (opcode) {
                case 0:
                    if (sprites[spriteIndex] == null) {
                    }
                    sprites[spriteIndex].reset(arg1);
                    loadImage(arg1);
                    break;

                case 1:
                    sprites[spriteIndex].setPosition(arg1, arg2);
                    break;

                case 2:
                    sprites[spriteIndex].setTarget(arg1, arg2);
                    break;

                case 4:
                    sprites[spriteIndex].setFrame(arg1);
                    break;

                case 5:
                    sprites[spriteIndex].setStep(arg1);
                    break;

                case 6:
                    sprites[spriteIndex].setVelocity(arg1, arg2);
                    break;

                case 8:
                    sprites[spriteIndex].drawMode = arg1;
                    break;

                case 9:
                    sprites[spriteIndex].setStepXY(arg1, arg2);
                    break;

                case 18:
                    // A nonzero arg2 sets textPending, which makes update only advance the text
                    // and hold the script until the text is done.
                    RexGame.wrapText(arg1, false);
                    if (arg2 != 0) {
                        RexGame.textPending = true;
                    }
                    break;

                case 7:
                    if (arg1 == -1) {
                        sprites[spriteIndex].setFrameSequence(null);
                    } else {
                        // arg1 selects a row of frameSequences; -1 clears the sequence.
                        sprites[spriteIndex].setFrameSequence(frameSequences[arg1]);
                    }
                    break;

                case 17:
                    sprites[spriteIndex].align = arg1;
                    break;

                case 21:
                    sprites[spriteIndex].extraHeight = arg1;
                    break;

                case 11:
                    // arg2 is the number of frames stacked vertically in the image; for example a
                    // 120-pixel-high image with arg2 3 gives 40-pixel frames.
                    imageSizes[arg1 * 2] = images[arg1].getWidth();
                    imageSizes[arg1 * 2 + 1] = images[arg1].getHeight() / arg2;
                    break;

                case 22:
                    sprites[spriteIndex].setFrameRange(arg1, arg2);
                    break;

                case 24:
                    images[arg1] = null;
                    imageSizes[arg1 * 2] = 0;
                    imageSizes[arg1 * 2 + 1] = 0;
                    break;

                case 23:
                    if (arg2 != 0) {
                        scrollLimit = arg2;
                    }
                    // Opcode 23 also updates scrollLimit, but only when arg2 is nonzero, so a zero
                    // arg2 keeps the previous limit.
                    if (arg1 == 0) {
                        sprites[spriteIndex].locked = false;
                    } else {
                        sprites[spriteIndex].locked = true;
                    }
                    break;

                case 3:
                case 10:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 19:
                case 20:
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    public static int frameCounter = 0;

    public void render(Graphics g) {
        int offsetX = 0;
        int offsetY = 0;
        boolean clipped = false;
        // The counter advances even while inactive; its parity makes sprite 10 draw only on odd
        // frames.
        frameCounter = (frameCounter + 1) % 1000;
        if (!active) {
            return;
        }
        try {
            g.setClip(0, 0, 176, RexGame.screenHeight);
            if (RexGame.repaintNeeded) {
                g.setColor(0);
                g.fillRect(0, 0, 176, RexGame.screenHeight);
            }
            HostGame.canvas.drawText(g);
            for (int i = 0; i < 20; i++) {
                if (i == 10 && frameCounter % 2 == 0) {
                    continue;
                }
                if (!sprites[i].enabled) {
                    continue;
                }
                if (sprites[i].drawMode == 1) {
                    int w = imageSizes[sprites[i].imageSlot * 2];
                    int h = imageSizes[sprites[i].imageSlot * 2 + 1];
                    // Coordinates are in 1200-unit space: currentX 600 gives px 88, and currentY
                    // 600 with offset 0 gives py 72 + 20 = 92, below the 20-pixel top band.
                    int px = sprites[i].currentX * 176 / 1200 + offsetX;
                    int py = (sprites[i].currentY - sprites[i].offset / 100) * 144 / 1200 + 20 + offsetY;
                    // align bits place the sprite: bit 2 pushes it to the right edge and bit 8 to
                    // the bottom. Bits 1 and 4 leave it in place and take precedence over 2 and 8.
                    if (sprites[i].align != 0) {
                        if ((sprites[i].align & 1) != 0) {
                            px += 0;
                        } else if ((sprites[i].align & 2) != 0) {
                            px = px + 176 - w;
                        }
                        if ((sprites[i].align & 4) != 0) {
                            py += 0;
                        } else if ((sprites[i].align & 8) != 0) {
                            py = py + 144 - h;
                        }
                    }
                    if (images[sprites[i].imageSlot] == null) {
                        continue;
                    }
                    // A nonzero width means opcode 11 set a frame size, so the image is a vertical
                    // strip and one frame is shown through a clip; otherwise the whole image is
                    // drawn.
                    if (w != 0) {
                        int sh = h;
                        int sw = w;
                        int sx = px;
                        if (sx < 0) {
                            sx = 0;
                        }
                        int sy = py;
                        // When the sprite starts above the top band its clip height is shortened
                        // by the overlap so the visible part stays in place.
                        if (sy < 20) {
                            sh += sy - 20;
                            sy = 20;
                        }
                        if (sprites[i].locked && sy > scrollLimit + 20) {
                            continue;
                        }
                        // Locked sprites are cut at scrollLimit + 20; others gain extraHeight
                        // extra rows of clip instead.
                        if (sprites[i].locked && sy + sh + sprites[i].extraHeight > scrollLimit + 20) {
                            sh = scrollLimit + 20 - sy;
                        } else {
                            sh += sprites[i].extraHeight;
                        }
                        // y 164 is the bottom of the 144-pixel area that starts at y 20; clips are
                        // trimmed to it.
                        if (sy >= 164) {
                            continue;
                        }
                        if (sy + sh >= 164) {
                            sh = 164 - sy;
                        }
                        if (sx + sw > 176) {
                            sw = sw - (sx + sw - 176);
                        }
                        g.setClip(sx, sy, sw, sh);
                        // clipped records whether the current clip is the shared full-area clip,
                        // so consecutive whole-image sprites set it once; any other clip resets
                        // the flag.
                        clipped = false;
                        // Shifting the image up by frame * h puts the chosen frame inside the
                        // clip; for example frame 2 with h 40 draws the strip 80 pixels higher.
                        g.drawImage(images[sprites[i].imageSlot], px, py - sprites[i].frame * h, Graphics.TOP | Graphics.LEFT);
                    } else {
                        if (sprites[i].locked && py > scrollLimit + 20) {
                            continue;
                        }
                        if (sprites[i].locked && py + images[sprites[i].imageSlot].getHeight() > scrollLimit + 20) {
                            g.setClip(0, 0, 176, scrollLimit + 20);
                            clipped = false;
                        } else if (!clipped) {
                            g.setClip(0, 20, 176, 144 + sprites[i].extraHeight);
                            clipped = true;
                        }
                        g.drawImage(images[sprites[i].imageSlot], px, py, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            blinkCounter = (blinkCounter + 1) % 10;
            if (blinkCounter < 5 || RexGame.repaintNeeded) {
                g.setClip(0, 0, 176, RexGame.screenHeight);
                g.setColor(0xffffff);
                g.setFont(BaseCanvas.font);
                // The overlay string is drawn with the full-screen clip so it is not cut by the
                // last sprite clip.
                HostGame.canvas.drawShadowText(g, BaseCanvas.strings[31], 5, 3, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception e) {
        }
    }

    public void update() {
        if (!active) {
            return;
        }
        // While text is pending the script, tracks and sprites are frozen and time does not
        // advance.
        if (RexGame.textPending) {
            RexGame.advanceText();
            return;
        }
        try {
            if (!finished) {
                // Order matters: advanceScript may start new tracks with opcode 10 before
                // runSpriteTrack replays them on the same tick.
                advanceScript(time);
                for (int i = 0; i < 20; i++) {
                    if (sprites[i].enabled) {
                        runSpriteTrack(i, time);
                    }
                }
                for (int i = 0; i < 20; i++) {
                    if (sprites[i].enabled) {
                        sprites[i].update();
                    }
                }
                time++;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds a per-sprite copy of the script for opcode 10. It scans from the start of the script,
     * not from scriptIndex, and keeps entries for targetSprite whose tick is at or after
     * startTime. When repeats is nonzero it stops at the first entry at or after startTime +
     * duration; otherwise it stops at opcode 99. The copy ends with a 99 entry so runSpriteTrack
     * knows where to stop.
     */
    public void buildSpriteTrack(int targetSprite, int startTime, int duration, int repeats) {
        short[] track = null;
        int entryCount = -1;
        boolean found = false;
        // First pass counts the matching entries, second pass copies them.
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 1) {
                // One extra entry is allocated for the closing 99 entry; for example 3 matching
                // entries give a 20-short track.
                track = new short[(entryCount + 1) * 5];
            }
            entryCount = 0;
            found = false;
            for (int i = 0; !found; i++) {
                int base = i * 5;
                int trackTime = script[base + 1];
                if (trackTime >= startTime) {
                    int trackOp = script[base];
                    if (repeats != 0 && trackTime >= startTime + duration) {
                        found = true;
                    } else {
                        int sprite = script[base + 2];
                        if (sprite == targetSprite) {
                            if (pass == 1) {
                                int arg1 = script[base + 3];
                                int arg2 = script[base + 4];
                                track[entryCount * 5 + 0] = (short)trackOp;
                                track[entryCount * 5 + 1] = (short)trackTime;
                                track[entryCount * 5 + 2] = (short)sprite;
                                track[entryCount * 5 + 3] = (short)arg1;
                                track[entryCount * 5 + 4] = (short)arg2;
                            }
                            entryCount++;
                        }
                    }
                    // An opcode 99 entry at or after startTime ends the scan in both modes, even
                    // if it belongs to another sprite.
                    if (trackOp == 99) {
                        found = true;
                    }
                }
            }
        }
        track[entryCount * 5 + 0] = 99;
        track[entryCount * 5 + 1] = 0;
        track[entryCount * 5 + 2] = 0;
        track[entryCount * 5 + 3] = 0;
        track[entryCount * 5 + 4] = 0;
        sprites[targetSprite].setAnimation(startTime, duration, repeats, track);
    }

    /**
     * Entries must be in tick order: the loop runs every entry with tick at or before currentTime
     * and stops at the first later one.
     */
    public void advanceScript(int currentTime) {
        int lastTime = -1;
        boolean done = false;
        try {
            while (!done) {
                int base = scriptIndex * 5;
                if (base + 5 > script.length) {
                    done = true;
                } else {
                    opcode = script[base + 0];
                    tick = script[base + 1];
                    spriteIndex = script[base + 2];
                    arg1 = script[base + 3];
                    arg2 = script[base + 4];
                    if (currentTime >= tick) {
                        // Opcode 10 does not go through executeOpcode; arg1 and arg2 become the
                        // track period and repeat count.
                        if (opcode == 10) {
                            buildSpriteTrack(spriteIndex, tick, arg1, arg2);
                        } else {
                            executeOpcode();
                        }
                        scriptIndex++;
                        // The 99 entry is consumed and marks the scene finished, after which
                        // update stops advancing time.
                        if (opcode == 99) {
                            finished = true;
                            done = true;
                        }
                    } else {
                        done = true;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public void runSpriteTrack(int targetSprite, int currentTime) {
        boolean found = false;
        if (sprites[targetSprite].track != null) {
            // Track entries repeat with period trackPeriod, starting strictly after trackStart.
            // When trackRepeats is nonzero they stop at trackStart + trackPeriod * trackRepeats.
            // Example: trackStart 10, trackPeriod 8, trackRepeats 2, and an entry with tick 13 fires
            // at times 13 and 21, but not at 29.
            if (currentTime > sprites[targetSprite].trackStart && (sprites[targetSprite].trackRepeats == 0 || currentTime < sprites[targetSprite].trackStart + sprites[targetSprite].trackPeriod * sprites[targetSprite].trackRepeats)) {
                // An entry fires when its tick lies at the same point in the period as
                // currentTime, so each copied entry recurs every trackPeriod ticks.
                int phase = (currentTime - sprites[targetSprite].trackStart) % sprites[targetSprite].trackPeriod;
                for (int i = 0; !found; i++) {
                    int base = i * 5;
                    // These writes replace the static fields advanceScript set, which is safe only
                    // because each entry is decoded right before executeOpcode runs.
                    opcode = sprites[targetSprite].track[base + 0];
                    tick = sprites[targetSprite].track[base + 1];
                    spriteIndex = sprites[targetSprite].track[base + 2];
                    arg1 = sprites[targetSprite].track[base + 3];
                    arg2 = sprites[targetSprite].track[base + 4];
                    if (phase == (tick - sprites[targetSprite].trackStart) % sprites[targetSprite].trackPeriod) {
                        executeOpcode();
                    }
                    // The closing 99 entry added by buildSpriteTrack ends the loop; executing it
                    // has no effect, since executeOpcode ignores opcode 99.
                    if (opcode == 99) {
                        found = true;
                    }
                }
            }
        }
    }

    /**
     * finished and the text state are always reset, while images are released only if a scene was
     * active.
     */
    public void stop() {
        finished = true;
        RexGame.textPending = false;
        RexGame.lineCount = 0;
        RexGame.storyTexts = null;
        if (active) {
            active = false;
            for (int i = 0; i < images.length; i++) {
                images[i] = null;
            }
        }
    }
}
