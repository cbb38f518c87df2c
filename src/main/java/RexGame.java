/*
 * Runs a MIDP canvas puzzle game on a fixed area 176 px wide and screenHeight px tall, centred on
 * the real canvas. runLoop calls update on HostGame.canvas once per frame; update advances the
 * logic of the current state number and then paints synchronously through paint and drawState.
 * changeState is the one place that switches states: it releases the old state's images, loads the
 * new state's, and relies on static fields that the update and drawing code share. State 50 is a
 * world map where a walker moves over a 4 by 3 grid of level cells in each of three worlds. States
 * 0 to 3 play a level on a 7 by 7 board, where a piece carrying two active colours steps or jumps
 * across matching floor, collects marbles and leaves by the exit. Best counts, unlocked flags and
 * the map position are written by buildData and read back by parseData.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class RexGame extends BaseCanvas {
    /**
     * Selects the map world, from 0 to 2: it is the first index into cellPositions, picks backdrop
     * image 14 + worldIndex, and sets the 12-level block that slotIndex and sumCounts work on;
     * validate rejects values outside 0..2.
     */
    public static int worldIndex = 0;
    public static int screenHeight;
    public static int tileHeight;
    public static int linesPerPage;
    public static int loadingWidth;
    /**
     * Target frame length used by the pacing at the end of update; changeState sets it to 70 and
     * lowers it to 50 when entering a menu state from a non-menu state.
     */
    private static int MS_PER_FRAME = 70;
    /**
     * originX and originY centre the fixed 176 px wide play area on the real canvas; paint
     * translates by them before drawing.
     */
    private static int originX;
    private static int originY;
    public static long previousTime;
    public static long currentTime;
    public static long elapsedTime;
    public static long holdTimer;
    /**
     * Set by changeState so that the next update marks every board cell dirty through fillTiles
     * before drawing.
     */
    private static boolean redrawPending = false;
    /**
     * True once parseData has read a record without an exception; entering the map plays the
     * one-time jingle only when it is set.
     */
    private static boolean saveLoaded = false;
    private static boolean jinglePlayed = false;
    /**
     * Gates menu repaints: update raises it on the frames listed in its comment and clears it
     * after painting, and the menu cases in drawState draw only while it is true.
     */
    private static boolean paintReady = false;
    /**
     * When set, drawGrid paints the whole map backdrop once instead of only restoring the patches
     * under the walker and the dropping piece.
     */
    private static boolean clipReset = false;
    /**
     * Makes the next full backdrop paint cover the whole screen, including the strip above
     * menuTop; drawGrid clears it whenever the map is not scrolling.
     */
    private static boolean redrawLevel = false;
    private static boolean textShown;
    public static boolean needsFullClear = false;
    private static int menuTop;
    private static int boxWidth;
    private static int fontHeight;
    private static int boxX;
    private static int boxY;
    /**
     * Scene number handed to overlay.startScene when entering state 120; leaving the scene, 3
     * leads to the credits and 0 to 2 select which story text or intro runs on the map.
     */
    private static int pendingScene = -1;
    public static boolean rebuildPending = false;
    public static int dotCount = 0;
    /**
     * splashActive is true while the first splash image is held for 2000 ms in load step 3;
     * splashStart is when that hold began.
     */
    public static boolean splashActive = false;
    public static long splashStart = 0L;
    public static Image hintImage;
    public static int pageIndex = 0;
    public static int pageCount = 0;
    public static Image panelImage;
    public static boolean splashDone = false;
    private static boolean markLifted = false;
    /**
     * Each row is a sequence of lastDigit values matched by advanceStep, and a -1 entry needs a
     * frame with value -1 between two digits. Completing row i calls onStepPattern(i), so row order
     * is tied to the action numbers.
     */
    private static final int[][] stepPatterns = {
            {7, -1, 3, -1, 7, -1, 3},
            {7, -1, 4, -1, 6, -1, 9, -1, 1},
            {7, -1, 4, -1, 6, -1, 9, -1, 2},
            {7, -1, 4, -1, 6, -1, 9, -1, 3},
            {7, -1, 4, -1, 6, -1, 9, -1, 4},
            {3, -1, 6, -1, 3, -1, 1},
            {3, -1, 6, -1, 3, -1, 2}
    };
    /**
     * Progress through each row of stepPatterns, one entry per row; advanceStep moves or resets
     * these indices every frame.
     */
    private int[] stepIndex = {0, 0, 0, 0, 0, 0, 0};
    private static Image tileSheet = null;
    private static Image headerImage = null;
    private static int selectedItem = 0;
    private static int scrollOffset = 0;
    /**
     * Seven main menu items fit in a window of seven rows, so scrollOffset only matters if
     * itemCount grows past seven.
     */
    private static int itemCount = 7;
    private static int menuIndex = 0;
    private static int menuItemCount = 4;
    private static int subMenuIndex = 0;
    private static int subMenuCount = 2;
    private static int settingsIndex = 0;
    private static int settingsCount = 2;
    private static Image screenImage = null;
    private static Image walkerImage = null;
    private static Image arrowImage = null;
    private static Image pieceSheet = null;
    public static int gridCol = 0;
    public static int gridRow = 0;
    private static boolean moving;
    private static boolean scrolling;
    private static boolean dropping;
    private static boolean showingText;
    private static boolean tilesDirty;
    private static int animFrame;
    private static int pieceWidth;
    private static int pieceHeight;
    private static int dropX;
    private static int dropY;
    private static int ghostX;
    private static int ghostY;
    private static int dropEndY;
    private static int clipLeft;
    private static int clipRight;
    private static int facing;
    private static int posX;
    private static int posY;
    private static int drawX;
    private static int drawY;
    private static int facingStep;
    private static int previousY;
    private static int swayPhaseX;
    private static int swayPhaseY;
    private static int targetX;
    private static int targetY;
    private static int storyIndex = -1;
    /**
     * Pixel position of the walker for each map cell, indexed [world][column][row] and holding {x,
     * y}; row 0 is the bottom row on screen and row 2 the top, which is why moving up increments
     * gridRow.
     */
    private static final int[][][][] cellPositions = {
            {
                    // Column 0
                    {{7, 100}, {3, 52}, {3, 4}},
                    // Column 1
                    {{41, 86}, {41, 45}, {41, 4}},
                    // Column 2
                    {{79, 86}, {79, 45}, {79, 4}},
                    // Column 3
                    {{113, 100}, {117, 52}, {117, 4}}
            },
            {
                    // Column 0
                    {{-5, 105}, {26, 65}, {16, 25}},
                    // Column 1
                    {{26, 115}, {55, 65}, {47, 15}},
                    // Column 2
                    {{60, 115}, {88, 65}, {81, 15}},
                    // Column 3
                    {{91, 105}, {117, 65}, {112, 25}}
            },
            {
                    // Column 0
                    {{10, 100}, {2, 65}, {10, 30}},
                    // Column 1
                    {{42, 90}, {38, 49}, {42, 8}},
                    // Column 2
                    {{74, 90}, {78, 49}, {74, 8}},
                    // Column 3
                    {{106, 100}, {114, 65}, {106, 30}}
            }
    };
    /**
     * Highlighted popup option in state 3: 0 restarts the level and 1 returns to play.
     */
    private static int popupChoice = 0;
    private static int popupWidth;
    private static boolean startRequested = false;
    private static boolean quitRequested = false;
    /**
     * Script fields drive a level from a byte resource instead of keys: scriptPos is the next byte
     * to read, scriptCmd the current command and scriptWait how many further playScript calls keep
     * the command at -1.
     */
    public static boolean scriptMode = false;
    public static int scriptPos = 0;
    public static int scriptCmd = -1;
    public static int scriptWait = 0;
    public static byte[] scriptData;
    public static boolean repaintNeeded = false;
    public static Display display = null;
    private static Image splashImage = null;
    /**
     * Plays scenes in state 120; it is created in load step 9, and the loop in drawState renders
     * it after every state's own drawing.
     */
    private static SpriteTimeline overlay = null;
    public static int frameCount = 0;
    public static int viewWidth;
    public static int viewHeight;
    /**
     * state is the current state number and prevState the one seen at the start of the previous
     * update, which lets update detect both the first frame of a state and a state change during
     * the current frame.
     */
    public static int state = -1;
    public static int prevState = -1;
    public static int levelIndex;
    public static int loadStep;
    private static long lastFrameTime;
    public static boolean softKeysDirty = false;
    public static String leftSoftKey;
    public static String rightSoftKey;
    /**
     * Starts at -2, which no caller passes, so the first setSoftKeys call always loads labels.
     */
    public static int leftSoftKeyId = -2;
    public static int rightSoftKeyId = -2;
    public static StringBuffer textBuffer;
    private static Image backdropImage;
    private static Image statusImage;
    private static Image digitImage;
    private static Image cycleSheet;
    private static Image spinImage;
    /**
     * Degrees added to the sine phase that bobs the completion image on the results screen, 25 per
     * paint.
     */
    private static int spinAngle;
    private static int cycleCounter;
    private static int animFrameIndex;
    private static int animTimer;
    private static int animFrameCount;
    /**
     * countedMarbles is the number shown so far on the results screen; it starts at -1 so the
     * first tick shows 0.
     */
    private static int countedMarbles;
    private static int stepTimer;
    private static int stepInterval;
    public static boolean repaintLocked = false;
    public static boolean saveDirty = false;
    public static long playTime = 0L;
    public static long saveIntervalMs = 50L;
    private static RecordStore recordStore = null;
    /**
     * Written at the start of every record by buildData; parseData reads past the same number of
     * bytes before the real fields.
     */
    private static final byte[] saveHeader = {82, 101, 120, 86, 48, 54};
    public static int lastSelection = -1;
    /**
     * One-time flags that are saved with the progress; each marks that a scene or story text has
     * already been shown so it is not repeated.
     */
    public static boolean[] unlocked = new boolean[8];
    public static boolean redrawText = true;
    public static boolean textPending = false;
    public static boolean tickFlag = false;
    public static int lineStart = -1;
    public static int lineCount = 0;
    public static String[] storyTexts;
    /**
     * Filled by wrapText and shown linesPerPage at a time by drawText from lineStart.
     */
    public static String[] wrappedLines = {null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null}; // 16 lines max
    /**
     * Lookup values for sinScaled, one entry per 3 degrees from 0 to 90; callers multiply the
     * result by an amplitude and divide by 127.
     */
    private static final byte[] sinTable = {0, 6, 13, 19, 26, 32, 39, 45, 51, 57, 63, 69, 74, 79, 84, 89, 94, 98, 102, 106, 109, 113, 116, 118, 120, 122, 124, 125, 126, 126, 127};
    private static int delayCounter;
    public static Image pieceImage;
    /**
     * After a turn, the next matching direction frame only decrements this to 0, so a move needs
     * one more frame with the key held.
     */
    private static int turnCount;
    public static int pieceCellX;
    public static int pieceCellY;
    public static int targetCellX;
    public static int targetCellY;
    /**
     * moveTimer counts the pixels left in a step and is -1 when the piece is idle; moveState is 0
     * for a normal step, 1 to 3 for the out, pause and return phases of a bump, and moveCounter
     * times the pause.
     */
    private static int moveTimer;
    private static int moveState;
    private static int moveCounter;
    public static boolean jumping;
    private static int shiftX;
    private static int shiftY;
    /**
     * Greatest number of cells findPath looks ahead when a jump is requested.
     */
    private static int searchRange;
    /**
     * Jump geometry set by prepareJump: jumpHeight is the peak lift in pixels, jumpLength the
     * horizontal or vertical distance, jumpFrame the frame counter and jumpSteps the cell count
     * found by findPath.
     */
    private static int jumpHeight;
    private static int jumpLength;
    private static int jumpFrame;
    private static int jumpSteps;
    private static int[] jumpTarget;
    /**
     * Facing of the piece as an index into dirOffsets: 0 up, 1 right, 2 down, 3 left; drawRing
     * also uses it as the column of pieceImage.
     */
    public static int direction;
    /**
     * Orbit angle of the two balls around the piece, advanced 16 degrees per drawRing and kept in
     * 0..359.
     */
    private static int angleSweep;
    private static boolean flipped;
    public static int difficulty;
    private static int moveTotal;
    private static int moveDelay;
    private static int boardOriginX;
    private static int boardOriginY;
    /**
     * pathShown is true while a step is in progress; pathPhase then cycles 0..3 and picks the
     * walking frame in updateGame.
     */
    private static boolean pathShown;
    public static int pathPhase;
    /**
     * Exit flash frame, -1 when idle; drawState advances it in state 2 until it reaches
     * flashLength.
     */
    public static int flashFrame = 0;
    public static int flashLength = 4;
    public static int pieceX = 0;
    public static int pieceY = 0;
    /**
     * Per-cell animation frames indexed [x][y]: tileFrames is the frame shown and targetFrames the
     * frame it steps towards; a cell counts as settled only when they are equal.
     */
    public static byte[][] targetFrames;
    public static byte[][] tileFrames;
    /**
     * Floor colour of each cell [x][y] from the level resource: 0 to 3 are colours the piece may
     * enter when active, 4 is always passable, 5 and 6 are never entered and animate by
     * themselves.
     */
    public static byte[][] cellColors;
    /**
     * Content of each cell [x][y]: 1 to 4 are marbles of colours 0 to 3, 5 is the exit and 6 to 11
     * are start markers that layoutBoard consumes.
     */
    public static byte[][] cellKinds;
    /**
     * Cells to redraw this frame, 1 meaning dirty; drawBoard and animateTiles draw only marked
     * cells and drawGame clears the marks afterwards.
     */
    public static byte[][] dirtyCells;
    /**
     * The two colours the piece currently carries; floor of either colour is passable and
     * pickUpMarble replaces one of them.
     */
    public static byte[] activeColors;
    /**
     * Work marks for floodFill: bit 1 means queued and bit 2 means visited.
     */
    public static byte[][] floodMarks;


    /**
     * Marbles in each level
     */
    public static int[] marbleTotals = {
            4, 7, 12, 8, 9, 7, 7, 10, 10, 9, 5, 9,
            18, 11, 18, 9, 7, 10, 9, 13, 7, 7, 15, 9,
            13, 12, 13, 8, 11, 13, 12, 11, 13, 12, 15, 17
    };

    /**
     * Index of the level being played, 0 to 35, into marbleTotals and progress.
     */
    public static int level = 0;
    /**
     * Marbles picked up in the current level; startLevel zeroes it.
     */
    public static int marbleCount = 0;
    /**
     * Board geometry in pixels, set once by initArrays: cells are 25 px wide and tileHeight px
     * high, counted from boardLeft and boardTop.
     */
    public static int boardWidth;
    public static int boardHeight;
    public static int boardLeft;
    public static int boardTop;
    public static Image floorSheet = null;
    public static Image ballSprite = null;
    public static Image exitSheet = null;
    /**
     * Offsets that centre one exit frame inside a 25 by tileHeight cell, with the vertical one
     * raised by 3 px; set by loadLevelImages.
     */
    public static int cellOffsetX;
    public static int cellOffsetY;
    public static int lastHint = 0;

    /**
     * Progress required to advance from each world
     */
    public static int[] requiredPerWorld = {1, 1, 1};
    /**
     * Percentage of a world's maximum marble total needed to unlock the next world; initArrays
     * applies it to fill requiredPerWorld.
     */
    public static int worldPercent = 90;
    /**
     * Best marble count per level, 36 bytes, saved by buildData; parseData clamps each entry to
     * 0..getMaxCount.
     */
    public static byte[] progress;
    public static boolean initialized = false;
    public static boolean reloadRequested = false;
    public static boolean firstPass = true;
    public static int lastIndex = 0;
    public static int pieceOffsetX;
    public static int pieceOffsetY;
    public static Image[][] cellImages;
    public static SoundManager soundManager;
    public static int resultSound = 0;
    /**
     * True from layoutBoard until the first landing, so the landing sound plays once per level
     * start.
     */
    public static boolean awaitingLanding = false;
    /**
     * Set by checkStuck when no marble or exit can be reached; runStep opens the popup in
     * response.
     */
    public static boolean boardStuck = false;
    /**
     * Landings counted by updateFall; state 0 hands over to play after three.
     */
    public static int landCount = 0;
    /**
     * Vertical bounce motion in hundredths of a pixel: dropDistance is the height above the
     * resting position and dropVelocity its change per frame.
     */
    public static int dropVelocity;
    public static int dropDistance;
    /**
     * loadedSheet is the floor sheet currently rendered into cellImages and sheetIndex the one the
     * level needs; loadBoard renders again only when they differ.
     */
    public static int loadedSheet = -1;
    public static int sheetIndex = -1;
    private static int animPhase = 0;
    private static int animTick = 0;
    private static int tileTimer = 0;
    /**
     * shakeRequested makes the next updateGame lift the piece by dropDistance / 100 px; runBoard
     * sets it each frame in states 0 and 2.
     */
    private static boolean shakeRequested = false;
    private static boolean shakeActive = false;
    private int counter = 0;

    /**
     * Folds any angle in degrees into 0..90 and looks it up in 3-degree steps. Angles of 180 and
     * over return the negated value, and angles past 90 are mirrored. Example: 200 gives half = 1
     * and angle 20, so index 6 and the result -sinTable[6]; -30 becomes 330, then 150, then 30,
     * giving -sinTable[10].
     */
    public static int sinScaled(int angle) {
        int half = 0;
        // The loops accept any int, so callers can keep adding to phase counters without wrapping
        // them.
        while (angle >= 360) {
            angle -= 360;
        }
        while (angle < 0) {
            angle += 360;
        }
        if (angle >= 180) {
            half = 1;
            angle -= 180;
        }
        // Mirrors 91..179 onto 89..1, so 100 degrees reads the same entry as 80.
        if (angle > 90) {
            angle = 90 - (angle - 90);
        }
        // Integer division drops the remainder, so 89 degrees uses the entry for 87.
        int index = angle / 3;
        if (half != 0) {
            return -sinTable[index];
        }
        return sinTable[index];
    }


    /**
     * Cell steps for directions 0 to 3 as {dx, dy}, with y growing downwards, so 0 is up and 3 is
     * left.
     */
    public static final int[][] dirOffsets = {
            {0, -1},
            {1, 0},
            {0, 1},
            {-1, 0}
    };

    /**
     * Sets fonts and layout sizes, then resets game state and measures strings for the loading
     * text and the popup. The origin centres the 176 by 208 area, so a 240 by 320 canvas gives
     * originX 32 and originY 56.
     */
    public RexGame() {
        BaseCanvas.smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        BaseCanvas.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boxWidth = 160;
        fontHeight = BaseCanvas.font.getHeight();
        boxX = 8;
        boxY = 8;
        // Menu layout starts one font line plus 16 px down; drawGrid also uses menuTop as the top
        // edge when restoring the backdrop under the walker, so the progress box above it is not
        // overdrawn.
        menuTop = fontHeight + 16;
        lastFrameTime = System.currentTimeMillis();
        BaseCanvas.texts = new Vector<>();
        resetGame();
        textBuffer = new StringBuffer(256);
        initGame();
        loadingWidth = BaseCanvas.smallFont.stringWidth(BaseCanvas.strings[7]);
        popupWidth = Math.max(
                BaseCanvas.font.stringWidth(BaseCanvas.strings[8]),
                BaseCanvas.font.stringWidth(BaseCanvas.strings[9]));
        needsFullClear = true;
        // tileHeight 26 times eight rows equals screenHeight, which makes the board in initArrays
        // exactly fill the height.
        screenHeight = 208;
        tileHeight = 26;
        linesPerPage = 2;
        int contentWidth = getWidth();
        int contentHeight = getHeight();
        originX = (contentWidth - 176) / 2;
        originY = (contentHeight - screenHeight) / 2;

        System.out.println("<><><><> Dimensions: " + contentWidth + ", " + contentHeight + ", defined: " + 176 + ", " + screenHeight);
        System.out.println("Origin: " + originX + ", " + originY);
    }

    /**
     * Matches lastDigit against every pattern in stepPatterns once per frame. A match advances
     * that pattern, and completing one resets it, calls onStepPattern and returns, so patterns
     * later in the array are not advanced on that frame. Example for row 0: pressing 7 moves to
     * index 1; holding 7 keeps index 1 because the previous entry is also 7; releasing gives -1
     * and moves to index 2.
     */
    public void advanceStep() {
        int i = 0;
        while (i < this.stepIndex.length) {
            int step = this.stepIndex[i];
            // Patterns that share a prefix, such as rows 1 to 4, advance together until their last
            // entries differ.
            if (stepPatterns[i][step] == lastDigit) {
                step++;
                // The completed row resets before the callback, so the same pattern can be entered
                // again straight away.
                if (step > stepPatterns[i].length - 1) {
                    this.stepIndex[i] = 0;
                    onStepPattern(i);
                    return;
                }
                this.stepIndex[i] = step;
            } else if ((step <= 0 || stepPatterns[i][step - 1] != lastDigit) && lastDigit != -1) {
                this.stepIndex[i] = 0;
            }
            i++;
        }
    }

    public void resetLoadStep() {
        loadStep = 0;
    }

    public void createSoundManager() {
        soundManager = new SoundManager();
    }

    /**
     * Does one loading step per update while in state 90, so the loading screen repaints between
     * steps. loadStep only advances after a step finishes; step 3 returns early until 2000 ms have
     * passed, and a thrown exception skips the increment, so that step runs again next frame. Step
     * 10 matches no case and only advances, and step 12 ends loading by entering state 10.
     */
    public void runLoadStep() {
        int changeAfter = 0;
        try {
            switch (loadStep) {
                case 0:
                    initArrays();
                    break;
                case 1:
                {
                    loadGame();
                    break;
                }
                // splashDone switches drawState from the dot animation to the splash and progress
                // bar.
                case 2:
                    splashImage = loadImage(0);
                    splashActive = true;
                    splashStart = System.currentTimeMillis();
                    splashDone = true;
                    break;
                // Holds the first splash for 2000 ms, then loads image 1, which state 10 keeps
                // showing because changeState skips reloading it when coming from state 90.
                case 3:
                    if (System.currentTimeMillis() - splashStart < 2000L) {
                        return;
                    }
                    splashActive = false;
                    splashImage = loadImage(1);
                    break;
                case 4:
                    soundManager.playSound(7, true);
                    break;
                case 5:
                    // Placeholder buffer until loadScript replaces it with a level's script
                    // resource.
                    scriptData = new byte[300];
                    break;
                case 6:
                    viewWidth = 176;
                    viewHeight = screenHeight;
                    break;
                case 7:
                    ballSprite = loadImage(10);
                    break;
                case 8:
                    initBoard();
                    break;
                case 9:
                    overlay = new SpriteTimeline(this);
                    hintImage = loadImage(58);
                    break;
                case 11:
                    panelImage = loadImage(11);
                    break;
                case 12:
                    changeAfter = 1;
                    break;
            }
            // drawState draws the progress bar from loadStep, so the bar reaches full width at
            // step 12.
            loadStep++;
            // The state change comes after the increment, so a later return to state 90 would
            // start from loadStep 13 unless resetLoadStep runs first.
            if (changeAfter == 1) {
                changeState(10);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Clips and fills the whole play area with one colour.
     */
    public static void fillScreen(Graphics graphics, int red, int green, int blue) {
        graphics.setColor(red, green, blue);
        graphics.setClip(0, 0, 176, screenHeight);
        graphics.fillRect(0, 0, 176, screenHeight);
    }


    /**
     * Draws once per setSoftKeys; the flag is cleared so later frames skip it. A null label (index
     * -1) leaves that side blank.
     */
    public void drawSoftKeys(Graphics graphics){
        if (panelImage == null) return;
        if(softKeysDirty) {
            int textY = 0;
            graphics.setClip(0, 0, 176, screenHeight);
            graphics.setColor(0xFFFFFF);
            graphics.drawImage(panelImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            graphics.setFont(BaseCanvas.font);
            // Centres the labels vertically on the panel image drawn along the bottom edge.
            textY = screenHeight - panelImage.getHeight() / 2;
            if (leftSoftKey != null) {
                drawText(graphics, leftSoftKey, 5, textY, Graphics.LEFT | Graphics.VCENTER, true);
            }
            if (rightSoftKey != null) {
                drawText(graphics, rightSoftKey, 115, textY, Graphics.RIGHT | Graphics.VCENTER, true);
            }
            softKeysDirty = false;
        }
    }

    private void drawLabel(Graphics graphics, int index) {
        drawHeader(graphics, BaseCanvas.strings[index]);
    }

    /**
     * Fills everything above the bottom panel with the menu background colour, then draws the
     * header image and centres the title on it in white.
     */
    private void drawHeader(Graphics graphics, String text) {
        graphics.setColor(0x519992);
        // Stopping above the panel leaves the soft key panel untouched, so drawSoftKeys only
        // repaints it when the labels change.
        int clipHeight = screenHeight - panelImage.getHeight();
        graphics.setClip(0, 0, 176, clipHeight);
        graphics.fillRect(0, 0, 176, clipHeight);
        graphics.drawImage(headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setFont(BaseCanvas.font);
        graphics.setColor(0xffffff);
        BaseCanvas.drawText(graphics, text, 176 / 2, headerImage.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER, true);

    }
    /**
     * Draws two arrowImage frames above a map cell for the level index given as world: the lower
     * one is frame 3 + world % 3, which follows difficulty, and the one 20 px higher shows the
     * best result.
     */
    private static void drawWorldMarker(Graphics graphics, int world, int x, int y) {
        int markerX = x + (walkerImage.getWidth() - arrowImage.getWidth()) / 2;
        // Markers sit 48 px below the walker position stored for the cell, centred on the walker's
        // width.
        y += 48;
        BaseCanvas.drawFrameClip(graphics, markerX, y, 1, 10, 0, 3 + world % 3, arrowImage);
        int state;
        // Status frame 2 means nothing collected, 0 means the level's full total and 1 anything in
        // between.
        if (progress[world] == 0) {
            state = 2;
        } else if (progress[world] == getMaxCount(world)) {
            state = 0;
        } else {
            state = 1;
        }

        BaseCanvas.drawFrameClip(graphics, markerX, y - 20, 1, 10, 0, 0 + state, arrowImage);
    }

    /**
     * Shows the loading text with 0, 1 or 2 dots; dotCount advances each paint and wraps after 2.
     */
    public void drawLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, 176, screenHeight);
        graphics.fillRect(0, 0, 176, screenHeight);
        graphics.setColor(0xffffff);
        graphics.setFont(BaseCanvas.smallFont);
        String text = BaseCanvas.strings[7];
        dotCount++;
        if (dotCount >= 3) {
            dotCount = 0;
        }
        for (int dot = 0; dot < dotCount; dot++) {
            text = new StringBuffer().append(text).append(".").toString();
        }
        // Uses the width measured without dots, so the text stays put as dots are added.
        graphics.drawString(text, (176 - loadingWidth) / 2 - 8, screenHeight / 2 - 6, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Paints the current state. rebuildPending is handled first so the board is fully dirty before
     * drawing, and exceptions from either block are swallowed so a failed frame does not stop the
     * loop. The overlay is rendered last, on top of whatever the state drew.
     */
    public synchronized void drawState(Graphics graphics) {
        try {
            if (rebuildPending) {
                fillTiles();
                rebuildPending = false;
            }
        } catch (Exception e) {
        }
        try {
            switch (state) {
                case 0:
                case 1:
                case 2:
                case 3:
                    // State 3 does not redraw the board; the popup is drawn over the last board
                    // frame left on screen.
                    if (state != 3) {
                        drawGame(graphics);
                    }
                    if (state == 0) {
                        break;
                    }
                    // In state 2 each paint advances the exit flash one frame until flashLength,
                    // then parks it at -1; updateFall restarts it at 0 on every landing.
                    if (state == 2) {
                        if (flashFrame != -1) {
                            flashFrame++;
                            if (flashFrame >= flashLength) {
                                flashFrame = -1;
                            }
                        }
                        break;
                    }
                    if (state == 3) {
                        repaintNeeded = false;
                        drawPopup(graphics);
                    }
                    break;
                case 10:
                    if (splashImage != null) {
                        graphics.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case 20:
                    if (paintReady) {
                        drawHeader(graphics, "Rex the Runt");
                        // At most seven rows are drawn, starting at scrollOffset.
                        int visible = itemCount < 7 ? itemCount : 7;
                        for (int item = scrollOffset; item < scrollOffset + visible; item++) {
                            drawMenuItem(graphics, item, item - scrollOffset);
                        }
                        // The badge sits beside the selected row: row r of the window is 16 px
                        // below row r - 1, starting at 36.
                        drawBadge(graphics, 17, 36 + 16 * (selectedItem - scrollOffset), selectedItem);
                        drawSoftKeys(graphics);
                    }
                    break;
                case 30:
                    if (paintReady) {
                        drawLabel(graphics, 18);
                        graphics.setColor(pickColor(subMenuIndex, 0));
                        drawShadowText(graphics, BaseCanvas.strings[19], 36, 36, Graphics.TOP | Graphics.LEFT);
                        graphics.setColor(pickColor(subMenuIndex, 1));
                        drawShadowText(graphics, BaseCanvas.strings[20], 36, 52, Graphics.TOP | Graphics.LEFT);
                        drawBadge(graphics, 17, 36 + 16 * subMenuIndex, subMenuIndex);
                        drawSoftKeys(graphics);
                    }
                    break;
                case 40:
                    if (paintReady) {
                        drawLabel(graphics, 21);
                        int top = 36;
                        graphics.setColor(pickColor(menuIndex, 0));
                        drawShadowText(graphics, BaseCanvas.strings[1], 36, top + 0, Graphics.TOP | Graphics.LEFT);
                        graphics.setColor(pickColor(menuIndex, 1));
                        drawShadowText(graphics, BaseCanvas.strings[23], 36, top + 16, Graphics.TOP | Graphics.LEFT);
                        graphics.setColor(pickColor(menuIndex, 2));
                        drawShadowText(graphics, BaseCanvas.strings[17], 36, top + 32, Graphics.TOP | Graphics.LEFT);
                        graphics.setColor(pickColor(menuIndex, 3));
                        drawShadowText(graphics, BaseCanvas.strings[24], 36, top + 48, Graphics.TOP | Graphics.LEFT);
                        drawBadge(graphics, 17, top + 16 * menuIndex, menuIndex);
                        drawSoftKeys(graphics);
                    }
                    break;
                case 50:
                    drawGrid(graphics);
                    if (storyIndex != -1) {
                        drawText(graphics);
                    }
                    break;
                case 60:
                    drawResults(graphics);
                    break;
                case 70:
                    if (paintReady) {
                        drawLabel(graphics, 14);
                        drawTexts(graphics);
                        drawSoftKeys(graphics);
                    }
                    break;
                case 80:
                    if (paintReady) {
                        drawLabel(graphics, 16);
                        drawTexts(graphics);
                        drawSoftKeys(graphics);
                    }
                    break;
                case 90: {
                    // Until load step 2 has run, only the animated loading text is shown.
                    if (!splashDone) {
                        drawLoading(graphics);
                        break;
                    }
                    // During the 2000 ms splash hold the screen is cleared first so the image sits
                    // on black.
                    if (splashActive) {
                        if (splashImage != null) {
                            graphics.setClip(0, 0, 176, screenHeight);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 176, screenHeight);
                            graphics.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                    }
                    if (splashImage != null) {
                        graphics.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    // Bar width grows with the load step; step 6 gives 176 * 6 / 12 = 88 px.
                    int barWidth = 176 * loadStep / 12;
                    int barHeight = BaseCanvas.font.getHeight() + 2;
                    graphics.setClip(0, 0, 176, screenHeight);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, barHeight);
                    graphics.setColor(0x2E5E75);
                    graphics.fillRect(0, 0, barWidth, barHeight);
                    graphics.setFont(BaseCanvas.font);
                    graphics.setColor(0xffffff);
                    graphics.drawString(BaseCanvas.strings[7], 88, 2, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                case 110:
                    if (paintReady) {
                        drawLabel(graphics, 0);
                        // -1 sets white, since only the low 24 bits are used; each option then
                        // sets its own colour.
                        graphics.setColor(-1);
                        if (SoundManager.isSoundEnabled()) {
                            graphics.setColor(pickColor(settingsIndex, 0));
                            drawShadowText(graphics, BaseCanvas.strings[29], 36, 36, Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.setColor(pickColor(settingsIndex, 0));
                            drawShadowText(graphics, BaseCanvas.strings[30], 36, 36, Graphics.TOP | Graphics.LEFT);
                        }
                        graphics.setColor(pickColor(settingsIndex, 1));
                        drawShadowText(graphics, new StringBuffer().append(BaseCanvas.strings[27]).append(" - ").append(SoundManager.getVolume()).toString(), 36, 52, Graphics.TOP | Graphics.LEFT);
                        drawBadge(graphics, 17, 36 + 16 * settingsIndex, settingsIndex);
                        graphics.setClip(0, 0, 176, screenHeight);
                        drawSoftKeys(graphics);
                    }
                    break;
                case 130:
                    if (paintReady) {
                        drawLabel(graphics, 16);
                        drawTexts(graphics);
                        drawSoftKeys(graphics);
                    }
                    break;
                case 140:
                    graphics.setColor(0);
                    graphics.setClip(0, 0, 176, screenHeight);
                    graphics.fillRect(0, 0, 176, screenHeight);
                    graphics.setColor(0xffffff);
                    graphics.setFont(BaseCanvas.smallFont);
                    graphics.drawString(BaseCanvas.strings[26], 88, screenHeight / 2 - 6, Graphics.TOP | Graphics.HCENTER);
                    break;
            }
            if (overlay != null) {
                overlay.render(graphics);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Resets any translation left from the previous call, clears the whole canvas if asked, then
     * draws in play area coordinates shifted by originX and originY.
     */
    public void paint(Graphics graphics) {
// Reset any translation leaked from previous frame
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());

// Clear the whole canvas when requested
        if (needsFullClear) {
            // The flag is cleared before drawing, so a full clear happens once per request.
            needsFullClear = false;
            graphics.setColor(0x000000);
            int width = getWidth();
            int height = getHeight();
            graphics.setClip(0, 0, width, height);
            graphics.fillRect(0, 0, width, height);
        }


        graphics.translate(originX, originY);

        // Clipping to the play area keeps drawing off the margins outside the centred 176 px
        // region.
        graphics.setClip(0, 0, 176, screenHeight);
        try {
            drawState(graphics);
            // Cleared only after drawState returns; on an exception the message is appended to
            // errorLog and the flag stays set.
            repaintNeeded = false;
        } catch (Exception ex) {
            System.out.println(ex.toString());
            errorLog = new StringBuffer().append(errorLog).append("<E>paint(): ").append(ex.toString()).toString();
        }
    }

    /**
     * Draws the selection badge from ballSprite, using frame modulo 4 so any row index picks a
     * valid frame.
     */
    public void drawBadge(Graphics graphics, int x, int y, int frame) {
        BaseCanvas.drawFrameClip(graphics, x, y - 1, 2, 4, 0, frame % 4, ballSprite);
    }

    /**
     * stepInterval spreads the result count over about 1.7 s: a target of 12 gives 141 ms per
     * counted move. resultSound picks the result sound by difficulty and by whether the full target
     * was reached.
     */
    public void setResultsScreen(boolean on) {
        if (on) {
            backdropImage = loadImage(59);
            statusImage = loadImage(13);
            digitImage = loadImage(69);
            spinImage = loadImage(68);
            tileSheet = loadImage(5);
            animFrameIndex = 0;
            animTimer = 0;
            countedMarbles = -1;
            stepTimer = 0;
            stepInterval = 1700 / marbleTotals[level];
            // A full count loads the 6-frame animation sheet, a partial count the 4-frame one;
            // animFrameCount must match the sheet used.
            if (marbleCount == marbleTotals[level]) {
                cycleSheet = loadImage(64);
                animFrameCount = 6;
                cycleCounter = 0;
            } else {
                cycleSheet = loadImage(65);
                animFrameCount = 4;
                cycleCounter = 0;
            }
            // Result sound depends on difficulty 0 to 2 and on whether every marble was collected;
            // any other difficulty keeps the previous value.
            if (marbleCount == marbleTotals[level]) {
                switch (difficulty) {
                    case 0:
                        resultSound = 8;
                        break;
                    case 1:
                        resultSound = 12;
                        break;
                    case 2:
                        resultSound = 10;
                        break;
                }
            } else {
                switch (difficulty) {
                    case 0:
                        resultSound = 9;
                        break;
                    case 1:
                        resultSound = 13;
                        break;
                    case 2:
                        resultSound = 11;
                        break;
                }
            }
        } else {
            // Releasing these images and collecting garbage frees memory before the next state
            // loads its own.
            backdropImage = null;
            statusImage = null;
            digitImage = null;
            cycleSheet = null;
            spinImage = null;
            HostGame.collectGarbage();
        }
    }

    /**
     * Draws two numbers separated by digit frame 10; a number of 10 or more takes two digit
     * frames. Example: tens 7 and ones 12 draw 7 at x, the separator at x + w, then 1 and 2 at x +
     * 2w and x + 3w, where w is one digit's width.
     */
    public void drawCounter(Graphics graphics, int x, int y, int tens, int ones) {
        int offset = 0;
        int digitWidth = digitImage.getWidth();
        graphics.setClip(0, 0, 176, screenHeight);
        // Numbers from 0 to 99 are supported; a first number of -1, as when counting has not
        // started, draws no digit because drawDigit rejects it.
        if (tens >= 10) {
            drawDigit(graphics, tens / 10, x + offset, y);
            offset += digitWidth;
        }
        drawDigit(graphics, tens % 10, x + offset, y);
        int afterFirst = offset + digitWidth;
        // The separator follows the first number at its actual width, so the layout shifts by one
        // digit for two-digit counts.
        drawDigit(graphics, 10, x + afterFirst, y);
        int afterSlash = afterFirst + digitWidth;
        if (ones >= 10) {
            drawDigit(graphics, ones / 10, x + afterSlash, y);
            afterSlash += digitWidth;
        }
        drawDigit(graphics, ones % 10, x + afterSlash, y);
    }

    /**
     * Draws one frame of the 11-frame digit strip; values outside 0..10 are ignored.
     */
    public void drawDigit(Graphics graphics, int digit, int x, int y) {
        if (digit < 0 || digit > 10) {
            return;
        }
        BaseCanvas.drawFrameClip(graphics, x, y, 1, 11, 0, digit, digitImage);
    }

    /**
     * Counts countedMarbles up from -1 to marbleCount at stepInterval and plays resultSound once
     * when the count finishes. After that the animation advances a frame every 200 ms.
     */
    public void drawResults(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.setClip(0, 0, 176, screenHeight);
        graphics.fillRect(0, 0, 176, screenHeight);
        graphics.drawImage(backdropImage, 0, (screenHeight - backdropImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        // Counting and the animation never run together: the animation only advances once
        // countedMarbles has reached marbleCount.
        if (countedMarbles < marbleCount) {
            stepTimer = (int) (stepTimer + elapsedTime);
            if (stepTimer >= stepInterval) {
                stepTimer = 0;
                countedMarbles++;
                if (countedMarbles >= marbleCount) {
                    soundManager.play(resultSound);
                }
            }
        } else {
            // elapsedTime is added each paint, so the 200 ms frame time holds regardless of paint
            // rate.
            animTimer = (int) (animTimer + elapsedTime);
            if (animTimer >= 200) {
                animTimer = 0;
                animFrameIndex++;
                if (animFrameIndex >= animFrameCount) {
                    animFrameIndex = 0;
                }
            }
        }
        // Drawn every paint, so the animation sheet must match animFrameCount set in
        // setResultsScreen.
        BaseCanvas.drawFrameClip(graphics, 30, 110, 1, animFrameCount, 0, animFrameIndex, cycleSheet);
        drawFrame(graphics, 76, 90, 88, 28);
        int statusFrame;
        // Status frames follow the running count: 2 while it is 0 or -1, 0 once it equals the
        // level total, 1 in between.
        if (countedMarbles <= 0) {
            statusFrame = 2;
        } else if (countedMarbles == marbleTotals[level]) {
            statusFrame = 0;
        } else {
            statusFrame = 1;
        }
        BaseCanvas.drawFrameClip(graphics, 76, 90, 1, 10, 0, statusFrame, statusImage);
        drawCounter(graphics, 111, 94, countedMarbles, marbleTotals[level]);
        // The completion image only appears after a full clear has been counted all the way up.
        if (marbleCount == marbleTotals[level] && marbleCount == countedMarbles) {
            spinAngle += 25;
            graphics.setClip(0, 0, 176, screenHeight);
            // Bobs the image up to 10 px either side of y 36 as spinAngle grows.
            graphics.drawImage(spinImage, 88, 36 + (sinScaled(spinAngle) * 10) / 127, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Returns yellow for the highlighted option and white otherwise.
     */
    public int pickColor(int current, int option) {
        if (current == option) {
            return 0xffff00;
        }
        return 0xffffff;
    }

    /**
     * Maps menu positions to strings and draws item index at window row row; indices past 5 all
     * use the last label, which handleMenuKeys treats as quitting.
     */
    private void drawMenuItem(Graphics graphics, int index, int row) {
        String text;
        switch (index) {
            case 0:
                text = BaseCanvas.strings[12];
                break;
            case 1:
                text = BaseCanvas.strings[13];
                break;
            case 2:
                text = BaseCanvas.strings[14];
                break;
            case 3:
                text = BaseCanvas.strings[15];
                break;
            case 4:
                text = BaseCanvas.strings[16];
                break;
            case 5:
                text = BaseCanvas.strings[0];
                break;
            default:
                text = BaseCanvas.strings[17];
                break;
        }
        graphics.setColor(pickColor(selectedItem, index));
        drawShadowText(graphics, text, 36, 36 + (16 * row), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Centres a box of popupWidth by 72 px with two message lines and two options 18 px apart.
     */
    private void drawPopup(Graphics graphics) {
        int width = popupWidth;
        int height = 72;
        // The shift binds after the subtraction, so this is half of 176 - width.
        int x = 176 - width >> 1;
        int y = screenHeight - height >> 1;
        drawFrame(graphics, x, y, width, height);
        graphics.setFont(BaseCanvas.font);
        graphics.setColor(-1);
        drawShadowText(graphics, BaseCanvas.strings[8], x, y + 0, Graphics.TOP | Graphics.LEFT);
        drawShadowText(graphics, BaseCanvas.strings[9], x, y + 18, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(pickColor(popupChoice, 0));
        drawShadowText(graphics, BaseCanvas.strings[10], x + 24, y + 36, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(pickColor(popupChoice, 1));
        drawShadowText(graphics, BaseCanvas.strings[11], x + 24, y + 54, Graphics.TOP | Graphics.LEFT);
        // The badge sits on option row popupChoice + 2, beside the highlighted option.
        drawBadge(graphics, x, y + 18 * (popupChoice + 2), popupChoice);
    }

    /**
     * With serviceNow the paint finishes before returning, so update can clear paintReady knowing
     * the frame has been drawn.
     */
    public void requestRepaint(boolean serviceNow) {
        repaint();
        if (serviceNow) {
            serviceRepaints();
        }
    }

    /**
     * Runs the action for a completed step pattern after a vibration call: 0 sets markLifted, 1 to
     * 4 start scenes 0 to 3 through state 120, and 5 and 6 end the level in play state 1.
     */
    public void onStepPattern(int action) {
        vibrate(0);
        switch (action) {
            case 0:
                markLifted = true;
                break;
            case 1:
                pendingScene = 0;
                changeState(120);
                break;
            case 2:
                pendingScene = 1;
                changeState(120);
                break;
            case 3:
                pendingScene = 2;
                changeState(120);
                break;
            case 4:
                pendingScene = 3;
                changeState(120);
                break;
            // Ends play with the marbles collected so far.
            case 5:
                if (state == 1) {
                    changeState(60);
                }
                break;
            // Sets the count to the level total first, so results show a full clear.
            case 6:
                if (state == 1) {
                    marbleCount = marbleTotals[level];
                    changeState(60);
                }
                break;
        }
    }

    /**
     * Starts the piece falling from under the walker on the map; updateBoard moves it down and
     * drawGrid draws it.
     */
    private void beginDrop() {
        dropping = true;
        // Centres the piece horizontally first on the walker and then on the arrow marker width.
        dropX = posX + (walkerImage.getWidth() - pieceWidth) / 2 + (arrowImage.getWidth() - pieceWidth) / 2;
        dropY = posY + walkerImage.getHeight() / 10;
        // The drop ends 48 px below its start, the same offset drawWorldMarker uses for the
        // markers.
        dropEndY = dropY + 48;
    }

    /**
     * Does one frame of game logic: timing, keys, step patterns, menu repaint gating, the
     * per-state work, then frame pacing and a synchronous repaint. Any exception is swallowed so
     * runLoop keeps calling it.
     */
    public void update() {
        try {
            previousTime = currentTime;
            currentTime = System.currentTimeMillis();
            // If the clock goes backwards, elapsedTime is forced to 1 ms instead of going
            // negative.
            if (currentTime < previousTime) {
                previousTime = currentTime - 1L;
            }
            elapsedTime = currentTime - previousTime;
            // Marks every board cell dirty when changeState asked for a rebuild, before this frame
            // draws.
            if (redrawPending) {
                fillTiles();
            }
            onHide();
            redrawPending = false;
            frameCount++;
            // Keys are read before advanceStep and the state logic, so both see this frame's
            // input.
            updateKeys();
            advanceStep();
            // A looping sound that reached its end is started again from the beginning.
            if (SoundManager.loopEnded) {
                SoundManager.loopEnded = false;
                SoundManager.restartPlayer();
            }
            // In menu states, paintReady is raised on the first frame of a state, while an action
            // is pending, on every frame of state 130, and in states 70/80 while anyKeyHeld is
            // set. requestRepaint(true) paints before paintReady is cleared at the end of update,
            // so menus repaint only on those frames.
            if (isMenuState(state)) {
                if (state == 130) {
                    paintReady = true;
                } else if (!BaseCanvas.anyActionTriggered && prevState == state) {
                    if ((state == 80 || state == 70) && anyKeyHeld) {
                        paintReady = true;
                    }
                } else {
                    paintReady = true;
                }
            }
            // Recorded before the switch; if a case calls changeState, state no longer matches and
            // the pacing block below is skipped for this frame.
            prevState = state;
            switch (state) {
                case 0:
                case 1:
                case 2:
                case 3: {
                    // In scripted play, keys 4, 5 or 6 leave straight to the main menu.
                    if (scriptMode && (keyTapped[5] || keyTapped[6] || keyTapped[4])) {
                        changeState(20);
                        return;
                    }
                    // The soft key opens the in-game menu in every play state except the popup.
                    if (BaseCanvas.isSoftKeyTapped() && state != 3) {
                        changeState(40);
                        return;
                    }
                    // States 0 and 2 run the bounce physics in runBoard; state 1 runs moves and
                    // jumps in runStep.
                    if (state == 0) {
                        runBoard();
                    } else if (state == 1) {
                        runStep();
                    } else if (state == 2) {
                        runBoard();
                    } else if (state == 3) {
                        // Up and down move the highlight between options 0 and 1 without wrapping.
                        if (actionTriggered[0] && popupChoice > 0) {
                            popupChoice--;
                        }
                        if (actionTriggered[2] && popupChoice < 1) {
                            popupChoice++;
                        }
                        // A confirm key only sets a request flag; the flags below act on it in the
                        // same frame.
                        if (keyTapped[4] || keyTapped[5] || keyTapped[6]) {
                            if (popupChoice == 0) {
                                startRequested = true;
                            } else {
                                quitRequested = true;
                            }
                        }
                        // Option 0 restarts the level through state 0, which also clears both
                        // request flags.
                        if (startRequested) {
                            changeState(0);
                        }
                        // Option 1 returns to play with a full redraw; quitRequested stays set, so
                        // runStep does not reopen the popup until the level restarts.
                        if (quitRequested) {
                            reloadRequested = true;
                            changeState(1);
                        }
                    }
                    // Runs in every play state, so exit and active marble cells are marked dirty
                    // every frame and keep animating.
                    refreshTiles();
                    break;
                }
                case 10:
                    // Any of keys 4, 5 or 6 leaves the title for the main menu.
                    if (keyTapped[4] || keyTapped[5] || keyTapped[6]) {
                        changeState(20);
                        break;
                    }
                    break;
                case 20:
                    handleMenuKeys();
                    break;
                case 30:
                    // Key 6 returns to the main menu; with option 0, confirming deletes the saved
                    // data and returns to the title with the menu cursor reset.
                    if (keyTapped[6]) {
                        changeState(20);
                    }
                    // changeState sets subMenuIndex to 1 on entry, so confirming without moving
                    // takes the option that does not delete.
                    if (keyTapped[5] || keyTapped[4]) {
                        switch (subMenuIndex) {
                            case 0:
                                deleteStore();
                                selectedItem = 0;
                                scrollOffset = 0;
                                changeState(10);
                                break;
                            case 1:
                                changeState(20);
                                break;
                        }
                    }
                    // The cursor moves after the selection is acted on, so a confirm and a move on
                    // the same frame act on the old position.
                    moveSub();
                    break;
                case 40:
                    // Options, in order: restart the level, resume, main menu, and the world map.
                    if (keyTapped[5] || keyTapped[4]) {
                        switch (menuIndex) {
                            case 0:
                                reloadRequested = true;
                                changeState(1);
                                break;
                            case 1:
                                changeState(0);
                                break;
                            case 2:
                                changeState(20);
                                break;
                            case 3:
                                changeState(50);
                                break;
                        }
                    }
                    moveMenu();
                    break;
                case 50:
                    // While the walker moves, a piece drops or text is shown, keys are ignored but
                    // updateBoard still runs to advance those animations.
                    if (moving || dropping || showingText) {
                    } else if (keyTapped[5] || keyTapped[4]) {
                        soundManager.play(2);
                        beginDrop();
                        return;
                    } else if (keyTapped[6]) {
                        changeState(20);
                        return;
                    }
                    // updateBoard returns true once the dropped piece has waited out its hold,
                    // which starts the level for the cell under the walker.
                    if (updateBoard()) {
                        dropping = false;
                        changeState(0);
                        return;
                    }
                    break;
                case 60:
                    // Any of keys 4, 5 or 6 returns from results to the map.
                    if (keyTapped[5] || keyTapped[6] || keyTapped[4]) {
                        changeState(50);

                    }
                    break;
                case 70:
                case 80:
                    if (keyTapped[6]) {
                        changeState(20);
                    }
                    // Stops scrolling down once the top of the list reaches half a screen past the
                    // last line; 30 lines with screenHeight 208 stop at 30 * 14 - 104 = 316.
                    if ((keyTapped[2] || keyHeld[2]) && textScrollY < BaseCanvas.texts.size() * 14 - screenHeight / 2) {
                        textScrollY += 14;
                    }
                    // Scrolling up stops at 0, where the first line is back at its starting
                    // position.
                    if ((keyTapped[0] || keyHeld[0]) && textScrollY > 0) {
                        textScrollY -= 14;
                    }
                    break;
                case 90:
                    runLoadStep();
                    break;
                case 110:
                    // Leaving settings saves them, so sound and volume changes persist.
                    if (keyTapped[6]) {
                        soundManager.stopSound(-1);
                        changeState(20);
                        saveGame();
                        return;
                    }
                    // Up and down wrap between the two settings rows.
                    if (actionTriggered[0]) {
                        if (settingsIndex > 0) {
                            settingsIndex--;
                        } else {
                            settingsIndex = settingsCount - 1;
                        }
                    }
                    if (actionTriggered[2]) {
                        if (settingsIndex < settingsCount - 1) {
                            settingsIndex++;
                        } else {
                            settingsIndex = 0;
                        }
                    }
                    // Left or right toggles sound on row 0 and changes the volume on row 1.
                    switch (settingsIndex) {
                        case 0:
                            if (keyTapped[3] || keyTapped[1]) {
                                if (SoundManager.isSoundEnabled()) {
                                    SoundManager.setSoundEnabled(false);
                                } else {
                                    SoundManager.setSoundEnabled(true);
                                }
                            }
                            break;
                        case 1: {
                            // Volume is kept between 0 and 5 here.
                            int volume = SoundManager.getVolume();
                            if (actionTriggered[3] && volume > 0) {
                                SoundManager.setVolume(volume - 1);
                            }
                            if (actionTriggered[1] && volume < 5) {
                                SoundManager.setVolume(volume + 1);
                            }
                            break;
                        }
                    }
                    break;
                case 120: {
                    // Key 13 stops the scene early; overlay.update then reports it finished.
                    if (keyTapped[13]) {
                        overlay.stop();
                    }
                    if (overlay != null) {
                        overlay.update();
                    }
                    // Scene 3 continues into the credits; every other scene returns to the map,
                    // where changeState shows the story text for that scene.
                    if (SpriteTimeline.finished) {
                        if (pendingScene == 3) {
                            changeState(130);
                            break;
                        } else {
                            changeState(50);
                        }
                    }
                    break;
                }
                case 130: {
                    // textScrollY starts at -screenHeight, so the credits begin below the screen.
                    // They scroll 2 px per frame, or 6 with anyKeyHeld. Up scrolls back at 2 px
                    // but not past the start. At the end, state 140 waits 40 frames before a key
                    // returns to the title.
                    if (textScrollY < BaseCanvas.texts.size() * 14) {
                        if (keyHeld[0]) {
                            if (textScrollY > -screenHeight) {
                                textScrollY -= 2;
                                break;
                            } else {
                                textScrollY = -screenHeight;
                                break;
                            }
                        } else if (anyKeyHeld) {
                            textScrollY += 6;
                            break;
                        } else {
                            textScrollY += 2;
                            break;
                        }
                    } else {
                        soundManager.stopSound(-1);
                        changeState(140);
                        break;
                    }
                }
                case 140:
                    // delayCounter counts down from 40 each frame; only after that does any key
                    // return to the title.
                    delayCounter--;
                    if (delayCounter <= 0 && anyKeyTapped) {
                        changeState(10);
                    }
                    break;
            }
            // Sleeps for the rest of MS_PER_FRAME when the frame was quick; a frame taken 20 ms
            // after the last one with MS_PER_FRAME 70 sleeps 50 ms.
            if (prevState == state) {
                long now = System.currentTimeMillis();
                if (now > lastFrameTime + MS_PER_FRAME) {
                    lastFrameTime = now;
                } else {
                    Thread.sleep((int) (MS_PER_FRAME - (now - lastFrameTime)));
                    lastFrameTime = System.currentTimeMillis();
                }
                // Repaints and waits for the paint, so the screen matches this frame's state
                // before the next update.
                requestRepaint(true);
            }
            if (paintReady) {
                paintReady = false;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Maps soft key ids 0 to 3 to labels; any other id, such as -1, gives null, which drawSoftKeys
     * leaves blank.
     */
    public String getSoftKeyLabel(int index) {
        switch (index) {
            case 0:
                return BaseCanvas.strings[4];
            case 1:
                return BaseCanvas.strings[5];
            case 2:
                return BaseCanvas.strings[3];
            case 3:
                return BaseCanvas.strings[2];
        }
        return null;
    }

    /**
     * Marks the panel dirty even when the ids are unchanged, so each state entry redraws it;
     * labels are only looked up again when an id changes.
     */
    public void setSoftKeys(int first, int second) {
        softKeysDirty = true;
        // The ids are compared, not the labels, so the same id pair keeps the labels already
        // loaded.
        if (leftSoftKeyId == first && rightSoftKeyId == second) {
            return;
        }
        leftSoftKey = getSoftKeyLabel(first);
        rightSoftKey = getSoftKeyLabel(second);
        leftSoftKeyId = first;
        rightSoftKeyId = second;
    }

    /**
     * Loads only the missing images. pieceSheet holds 6 frames stacked vertically.
     */
    public void loadImages(boolean load) {
        // Loads the map images, keeping any still held; unloading clears them all and collects
        // garbage.
        if (load) {
            try {
                if (screenImage == null) {
                    screenImage = loadImage(14 + worldIndex);
                }
                if (arrowImage == null) {
                    arrowImage = loadImage(13);
                }
                if (walkerImage == null) {
                    walkerImage = loadImage(63);
                }
                if (pieceSheet == null) {
                    pieceSheet = loadImage(61);
                }
                if (tileSheet == null) {
                    tileSheet = loadImage(5);
                }
            } catch (Exception ex) {
                errorLog = new StringBuffer().append("<0001>").append(ex.toString()).toString();
            }
            // These sizes are shared with loadLevelImages, which overwrites them with the board
            // piece's frame size.
            pieceWidth = pieceSheet.getWidth();
            pieceHeight = pieceSheet.getHeight() / 6;
        } else {
            screenImage = null;
            arrowImage = null;
            walkerImage = null;
            pieceSheet = null;
            tileSheet = null;
            HostGame.collectGarbage();
        }
    }

    /**
     * The header image is loaded only when absent and is dropped when the game leaves the menu
     * states.
     */
    public void loadHeader(boolean load) {
        if (load) {
            if (headerImage == null) {
                headerImage = loadImage(12);
            }
        } else {
            headerImage = null;
        }
    }

    /**
     * pieceImage holds 4 columns by 5 rows of piece frames. The offsets centre sprites in a 25 ×
     * tileHeight cell, and exitSheet holds flashLength frames side by side.
     */
    public void loadLevelImages(boolean load) {
        // Renders the level's floor sheet through loadBoard, then loads the piece sheet for the
        // current difficulty and the exit and frame-border sheets.
        if (load) {
            loadBoard(true);
            pieceImage = loadImage(6 + difficulty);
            // Each piece frame is a quarter of the sheet's width and a fifth of its height.
            pieceWidth = pieceImage.getWidth() / 4;
            pieceHeight = pieceImage.getHeight() / 5;
            exitSheet = loadImage(9);
            tileSheet = loadImage(5);
            // Example: a 100 px wide exit sheet with flashLength 4 has 25 px frames, giving
            // cellOffsetX 0.
            cellOffsetX = (25 - (exitSheet.getWidth() / flashLength)) >> 1;
            cellOffsetY = ((tileHeight - exitSheet.getHeight()) >> 1) - 3;
            // ballSprite holds 2 columns by 4 rows, so these offsets centre one ball frame in a
            // cell.
            pieceOffsetX = (25 - (ballSprite.getWidth() / 2)) / 2;
            pieceOffsetY = (tileHeight - (ballSprite.getHeight() / 4)) / 2;
        } else {
            // Unloading clears loadedSheet too, so the next load renders the floor images again.
            loadBoard(false);
            pieceImage = null;
            exitSheet = null;
            tileSheet = null;
            HostGame.collectGarbage();
        }
    }

    /**
     * Menu states use the header image and the faster 50 ms frame time.
     */
    private boolean isMenuState(int s) {
        if (s == 20 || s == 40 || s == 30
                || s == 80 || s == 70
                || s == 130 || s == 110) {
            return true;
        }
        return false;
    }

    /**
     * Cleanup for the old state runs first, then setup for the new one. state is assigned only at
     * the end, so setup code still sees the old value: state 10 checks whether it came from 90,
     * and state 50 checks whether it came from 120. An exception is swallowed and leaves state
     * unchanged.
     */
    public void changeState(int newState) {
        try {
            // Entering the loading state skips all cleanup and setup: it resets the game state,
            // sets state directly and cancels the pending rebuild.
            if (newState == 90) {
                state = newState;
                resetGame();
                redrawPending = false;
                return;
            }
            // MS_PER_FRAME goes back to 70 here and is only lowered again when entering a menu
            // state from outside one.
            repaintNeeded = true;
            MS_PER_FRAME = 70;
            // The header is only needed in menu states, so it is released as soon as the game
            // leaves them.
            if (isMenuState(state) && !isMenuState(newState)) {
                loadHeader(false);
            }
            if (newState == 0 || newState == 60
                    || newState == 50 || newState == 120) {
                onStateChanged();
            }
            // Cleanup for the state being left. Play states 0 to 3 and the in-game menu 40 keep
            // the level images while moving among 1, 2, 3 and 40; any other target unloads them.
            switch (state) {
                case 3:
                    repaintNeeded = true;
                case 0:
                case 1:
                case 2:
                case 40:
                    if (newState != 1 && newState != 2
                            && newState != 3 && newState != 40) {
                        loadLevelImages(false);
                    }
                    break;
                // Leaving the title stops the music and drops the splash image.
                case 10: {
                    soundManager.stopSound(-1);
                    splashImage = null;
                    HostGame.collectGarbage();
                    break;
                }
                // Leaving the map releases its images; returning to it loads them again.
                case 50:
                    loadImages(false);
                    break;
                case 60: {
                    setResultsScreen(false);
                    soundManager.stopSound(-1);
                    break;
                }
                case 70:
                case 80:
                case 130:
                    clearTexts();
                    break;
                // Leaving a scene saves, so unlocked flags set by the scene or by the state that
                // follows are stored.
                case 120: {
                    soundManager.stopSound(-1);
                    overlay.stop();
                    try {
                        saveGame();
                    } catch (Exception e) {
                    }
                    break;
                }
            }
            // Collects garbage after cleanup and before setup, so memory freed by the old state is
            // available to the new one.
            HostGame.collectGarbage();
            redrawPending = true;
            // Entering a menu from outside the menus loads the header and switches to the faster
            // frame time.
            if (isMenuState(newState) && !isMenuState(state)) {
                loadHeader(true);
                MS_PER_FRAME = 50;
                HostGame.collectGarbage();
            }
            switch (newState) {
                // Order matters here: startLevel reads the level grid and sets sheetIndex,
                // layoutBoard finds the start marker in that grid and sets the active colours,
                // setupTileFrames uses those colours, and loadLevelImages renders the floor sheet
                // that sheetIndex selects.
                case 0:
                    if (scriptMode) {
                        loadScript(levelIndex);
                    }
                    startLevel(levelIndex);
                    // layoutBoard must follow startLevel because it reads cellKinds that loadLevel
                    // has just filled.
                    layoutBoard();
                    setupTileFrames();
                    loadLevelImages(true);
                    popupChoice = 0;
                    startRequested = false;
                    quitRequested = false;
                    setSoftKeys(1, 0);
                    break;
                // Returning to play marks the whole board dirty so it is fully repainted after the
                // popup or the in-game menu.
                case 1:
                    setSoftKeys(1, 0);
                    fillTiles();
                    break;
                // Starts the exit sequence: the flash from frame 0 and an upward launch of 400
                // hundredths of a pixel per frame.
                case 2:
                    flashFrame = 0;
                    frameCount = 0;
                    dropVelocity = 400;
                    break;
                case 3:
                    repaintNeeded = true;
                    break;
                case 10:
                    // When coming from loading, the splash from load step 3 and the music from
                    // load step 4 are already in place, so they are not started again.
                    if (state != 90) {
                        splashImage = loadImage(1);
                        soundManager.playSound(7, true);
                    }
                    setSoftKeys(2, -1);
                    break;
                case 20: {
                    soundManager.stopSound(-1);
                    setSoftKeys(2, 3);
                    break;
                }
                case 30:
                    // Defaults to option 1, which returns to the menu without deleting.
                    subMenuIndex = 1;
                    setSoftKeys(2, 3);
                    break;
                case 40:
                    menuIndex = 0;
                    setSoftKeys(2, -1);
                    break;
                case 50:
                    loadImages(true);
                    // The walker starts on the stored cell, with its target equal to its position
                    // so nothing moves.
                    posX = targetX = cellPositions[worldIndex][gridCol][gridRow][0];
                    posY = targetY = cellPositions[worldIndex][gridCol][gridRow][1];
                    dropping = false;
                    scrolling = false;
                    moving = false;
                    clipReset = true;
                    redrawLevel = true;
                    // Returning from a scene shows that scene's story once, guarded by an unlocked
                    // flag, and plays sound 6; arriving from anywhere else stops sound and
                    // restores the map soft keys.
                    if (state == 120) {
                        if (pendingScene == 1) {
                            if (!unlocked[3]) {
                                unlocked[3] = true;
                                storyTexts = loadStrings(78);
                                showingText = true;
                                storyIndex = 0;
                                wrapText(storyIndex, true);
                            }
                        } else if (pendingScene == 2) {
                            if (!unlocked[5]) {
                                unlocked[5] = true;
                                storyTexts = loadStrings(73);
                                showingText = true;
                                storyIndex = 0;
                                wrapText(storyIndex, true);
                            }
                        } else if (pendingScene == 0 && !unlocked[1]) {
                            unlocked[1] = true;
                            worldIndex = 2;
                            screenImage = loadImage(14 + worldIndex);
                            clipReset = true;
                            posX = 28;
                            posY = -32;
                            // previousY is overwritten before its first use in updateBoard, which
                            // saves posY before each 2 px step.
                            previousY = -99999;
                            scrolling = true;
                            moving = true;
                            storyTexts = loadStrings(76);
                            textPending = false;
                        }
                        soundManager.play(6);
                    } else {
                        soundManager.stopSound(-1);
                        setSoftKeys(2, 3);
                    }
                    // The jingle plays at most once per run, and only after a save has been
                    // loaded.
                    if (!jinglePlayed && saveLoaded) {
                        soundManager.play(5);
                        jinglePlayed = true;
                    }
                    break;
                case 60:
                    try {
                        // progress keeps the best count per level as a byte, and the game is saved
                        // only when that count improves. The largest marbleTotals entry, 18, fits
                        // in a byte.
                        if (marbleCount > progress[level]) {
                            progress[level] = (byte) marbleCount;
                            saveGame();
                        }
                    } catch (Exception e) {
                    }
                    // Best counts are updated before the results images are loaded, so a failed
                    // save does not stop the results screen.
                    setResultsScreen(true);
                    repaintNeeded = true;
                    setSoftKeys(2, -1);
                    break;
                // Credits fall through into the shared text-list setup after starting their music.
                case 130:
                    soundManager.play(6);
                case 70:
                case 80:
                    if (newState == 70) {
                        setSoftKeys(-1, 3);
                        showStrings(72, 176);
                    } else if (newState == 80) {
                        setSoftKeys(-1, 3);
                        showStrings(70, 176);
                    } else if (newState == 130) {
                        setSoftKeys(-1, -1);
                        showStrings(70, 176);
                        // Starting one screen height above 0 puts the first credits line just
                        // below the bottom of the screen.
                        textScrollY = -screenHeight;
                        delayCounter = 40;
                    }
                    break;
                case 110:
                    settingsIndex = 0;
                    setSoftKeys(-1, 3);
                    break;
                case 120:
                    // The scene plays with no soft keys; update advances it and returns when
                    // SpriteTimeline.finished is set.
                    overlay.startScene(pendingScene);
                    setSoftKeys(-1, -1);
                    repaintNeeded = true;
                    break;
                case 140:
                    delayCounter = 40;
                    break;
            }
            // state changes only after setup, so setup code above could still read the old state.
            state = newState;
            frameCount = 0;
            lastFrameTime = System.currentTimeMillis();
            fillTiles();
            // Clearing keys stops the key that caused the change from also acting in the new state
            // on the next frame.
            resetAllKeys();
        } catch (Exception e) {
        }
    }

    public void onStateChanged() {
    }

    /**
     * Runs one play frame; an exception from updateGame is dropped so the stuck check still runs.
     */
    public void runStep() {
        try {
            updateGame();
        } catch (Exception e) {
        }
        // A board with nothing reachable opens the popup, unless the player already chose to keep
        // playing from it.
        if (!quitRequested && boardStuck) {
            changeState(3);
        }
    }

    /**
     * Points the walker's target at the selected cell of the current world.
     */
    private void updateTarget() {
        targetX = cellPositions[worldIndex][gridCol][gridRow][0];
        targetY = cellPositions[worldIndex][gridCol][gridRow][1];
    }

    /**
     * requiredPerWorld holds 90% of the world's maximum total; markLifted, set by action 0,
     * bypasses it.
     */
    private boolean canAdvance() {
        return sumCounts(worldIndex, false) >= requiredPerWorld[worldIndex] || markLifted;
    }

    /**
     * Returns true only when the best counts of the current world add up to its full total, that
     * is, every level in the world has its maximum. The loop adds both sums three times, which
     * leaves the comparison the same as one pass.
     */
    private boolean playerWinning() {
        int bestSum = 0;
        int targetSum = 0;
        for (int pass = 0; pass < 3; pass++) {
            bestSum += sumCounts(worldIndex, false);
            targetSum += sumCounts(worldIndex, true);
        }
        if (bestSum >= targetSum) {
            return true;
        }
        return false;
    }

    /**
     * Runs the map for one frame and returns true only when a dropped piece has finished its hold,
     * which the caller turns into starting the level. Work is tried in priority order: a waiting
     * text page, the scrolling intro, story text, walker movement, the drop, then key input. The
     * level index and difficulty are recomputed from the cursor at the end of every call.
     */
    public boolean updateBoard() {
        // One third of the screen height marks where the intro shows its next story line; with
        // screenHeight 208 it is 69.
        int third = screenHeight / 3;
        // While a text page waits, key 13 closes the text and nothing else runs this frame;
        // otherwise advanceText pages on a key press.
        if (textPending) {
            if (keyTapped[13]) {
                storyIndex = -1;
                showingText = false;
                clipReset = true;
                textPending = false;
                setSoftKeys(2, 3);
                return false;
            }
            advanceText();
        }
        if (!textPending) {
            if (scrolling) {
                // Key 13 skips the intro: the walker jumps to world 0 and walks to its stored
                // cell, and the game is saved.
                if (keyTapped[13]) {
                    if (worldIndex != 0) {
                        worldIndex = 0;
                        screenImage = loadImage(14 + worldIndex);
                    }
                    scrolling = false;
                    moving = true;
                    clipReset = true;
                    redrawLevel = true;
                    setSoftKeys(2, 3);
                    storyIndex = -1;
                    showingText = false;
                    try {
                        saveGame();
                    } catch (Exception e) {
                    }
                    return false;
                }
                previousY = posY;
                posY += 2;
                // A new story line starts whenever posY crosses 0, one third or two thirds of the
                // screen; with third 69 that is 0, 69 and 138, and the last is skipped in world 0.
                if ((posY >= third * 0 && previousY < third * 0)
                        || ((posY >= third * 1 && previousY < third * 1)
                        || ((posY >= third * 2 && previousY < third * 2) && worldIndex != 0))) {
                    storyIndex++;
                    if (storyIndex >= storyTexts.length) {
                        storyIndex = -1;
                    } else {
                        wrapText(storyIndex, false);
                    }
                }
                // Past the bottom, the intro either ends in world 0 or loads the world below and
                // enters it again from 32 px above the top.
                if (posY >= screenHeight) {
                    if (worldIndex == 0) {
                        storyIndex = -1;
                        scrolling = false;
                        moving = true;
                        setSoftKeys(2, 3);
                        try {
                            saveGame();
                        } catch (Exception e) {
                        }
                    } else {
                        worldIndex--;
                        screenImage = loadImage(14 + worldIndex);
                        posY = -32;
                    }
                    clipReset = true;
                }
            } else if (showingText) {
                storyIndex++;
                if (storyIndex >= storyTexts.length) {
                    storyIndex = -1;
                    showingText = false;
                } else {
                    wrapText(storyIndex, true);
                }
            } else if (moving) {
                // Moves up to 7 px per axis per frame and clamps onto the target, so the position
                // ends exactly there and the equality test below ends the walk. facing selects
                // walkerImage frame 0 when moving right and 3 when moving left.
                if (posX < targetX) {
                    facing = 0;
                    facingStep = -5;
                    posX += 7;
                    if (posX > targetX) {
                        posX = targetX;
                    }
                }
                if (posX > targetX) {
                    facing = 3;
                    facingStep = 5;
                    posX -= 7;
                    if (posX < targetX) {
                        posX = targetX;
                    }
                }
                if (posY < targetY) {
                    posY += 7;
                    if (posY > targetY) {
                        posY = targetY;
                    }
                }
                if (posY > targetY) {
                    posY -= 7;
                    if (posY < targetY) {
                        posY = targetY;
                    }
                }
                // Arriving on an on-screen target ends the walk; a target off the top or bottom
                // means the walker is leaving the world.
                if (posX == targetX && posY == targetY) {
                    storyIndex = -1;
                    if (posY > -8 && posY < screenHeight) {
                        moving = false;
                    } else {
                        if (posY <= -8) {
                            // World 2 has nothing above it: the walker may trigger scene 3 or,
                            // once, a story text, then re-enters at random from the bottom, the
                            // left or the right and walks back to its cell.
                            if (worldIndex == 2) {
                                if (playerWinning() && !unlocked[7]) {
                                    pendingScene = 3;

                                    changeState(120);
                                } else if (!unlocked[6]) {
                                    unlocked[6] = true;
                                    storyTexts = loadStrings(74);
                                    showingText = true;
                                    storyIndex = 0;
                                    wrapText(storyIndex, true);
                                }
                                targetY = cellPositions[worldIndex][gridCol][gridRow][1];
                                // The re-entry side is chosen at random from three; only the
                                // bottom case keeps posX, so the walker comes straight up.
                                switch (randomInt(3)) {
                                    case 0:
                                        posY = screenHeight;
                                        break;
                                    case 1:
                                        posX = -48;
                                        posY = targetY;
                                        break;
                                    default:
                                        posX = 176;
                                        posY = targetY;
                                        break;
                                }
                                return false;
                            }
                            // Leaving upwards starts the walker at the bottom of the next world;
                            // gridRow was set to 0, so it walks up to the bottom row.
                            posY = screenHeight;
                            worldIndex++;
                            // Entering worlds 1 and 2 for the first time plays scene 1 or 2 once.
                            if (worldIndex == 1 && !unlocked[2]) {
                                unlocked[2] = true;
                                pendingScene = 1;
                                changeState(120);
                            }
                            if (worldIndex == 2 && !unlocked[4]) {
                                unlocked[4] = true;
                                pendingScene = 2;
                                changeState(120);
                            }
                        } else {
                            // Leaving downwards starts the walker above the world below; gridRow
                            // was set to 2, so it walks down to the top row.
                            worldIndex--;
                            posY = -32;
                        }
                        // The old backdrop is dropped and garbage collected before the new one
                        // loads, so both are never held together.
                        screenImage = null;
                        HostGame.collectGarbage();
                        screenImage = loadImage(14 + worldIndex);
                        clipReset = true;
                        redrawLevel = true;
                        targetX = cellPositions[worldIndex][gridCol][gridRow][0];
                        targetY = cellPositions[worldIndex][gridCol][gridRow][1];
                    }
                }
            } else if (dropping) {
                // The piece falls 6 px per frame and stops exactly at dropEndY, then waits 1000 ms
                // before the level starts.
                if (dropY < dropEndY) {
                    dropY += 6;
                    if (dropY >= dropEndY) {
                        dropY = dropEndY;
                        holdTimer = 1000L;
                    }
                } else {
                    // holdTimer counts down by the real frame time, so the wait does not depend on
                    // frame rate.
                    holdTimer -= elapsedTime;
                    if (holdTimer <= 0L) {
                        return true;
                    }
                }
            } else {
                // Left and right move between columns 0 to 3 and stop at the edges.
                if (actionTriggered[1] && gridCol < 3) {
                    moving = true;
                    gridCol++;
                    updateTarget();
                }
                if (actionTriggered[3] && gridCol > 0) {
                    moving = true;
                    gridCol--;
                    updateTarget();
                }
                // Down moves to a lower row; from row 0 it leaves for the world below, which
                // exists only when worldIndex is above 0.
                if (actionTriggered[2]) {
                    if (gridRow > 0) {
                        moving = true;
                        gridRow--;
                        updateTarget();
                    } else if (worldIndex > 0) {
                        moving = true;
                        gridRow = 2;
                        targetY = screenHeight;
                    }
                }
                // Up moves to a higher row; from row 2 it leaves the world only when canAdvance
                // allows it.
                if (actionTriggered[0]) {
                    if (gridRow < 2) {
                        moving = true;
                        gridRow++;
                        updateTarget();
                    } else if (canAdvance()) {
                        if (worldIndex < 2) {
                            moving = true;
                            gridRow = 0;
                            targetY = -32;
                        } else {
                            moving = true;
                            targetY = -32;
                        }
                    }
                }
            }
        }
        // Example: world 1, column 3, row 2 gives level 23 and difficulty 23 % 3 = 2.
        levelIndex = slotIndex(gridCol, gridRow);
        difficulty = levelIndex % 3;
        return false;
    }

    /**
     * Draws the text in black 1 px down and right, then in the current colour on top, and restores
     * that colour.
     */
    public void drawShadowText(Graphics graphics, String text, int x, int y, int anchor) {
        int color = graphics.getColor();
        graphics.setColor(0);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Draws a box with a bar that fills in proportion to done out of total, a line at mark and an
     * arrow frame beside the line. Example for world 0, where the total is 97 and the mark 87:
     * done 50 fills 124 * 50 / 97 = 63 px and the line sits at x 26 + 111 = 137.
     */
    private void drawProgress(Graphics graphics, int done, int mark, int total) {
        // A zero total would divide by zero below, so nothing is drawn.
        if (total == 0) {
            return;
        }
        drawFrame(graphics, boxX, boxY, boxWidth, fontHeight);
        graphics.setFont(BaseCanvas.font);
        graphics.setColor(0xffffff);
        drawShadowText(graphics, new StringBuffer().append("").append(done).toString(), 22, 9, Graphics.TOP | Graphics.RIGHT);
        drawShadowText(graphics, new StringBuffer().append("").append(total).toString(), 153, 9, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(26, 6, 124, fontHeight + 4);
        graphics.setColor(0xffffff);
        graphics.drawRect(25, 5, 125, fontHeight + 5);
        int filled = (124 * done) / total;
        graphics.setColor(40, 180, 0);
        graphics.fillRect(26, 6, filled, fontHeight + 4);
        int markX = 26 + (124 * mark) / total;
        int markY = 6;
        graphics.setColor(0xffffff);
        graphics.drawLine(markX, markY, markX, markY + fontHeight + 4);
        int arrowX = (markX - (arrowImage.getWidth() / 2)) - 6;
        int arrowY = markY - 1;
        // Arrow frame 6 shows while done is below the mark and frame 7 once it is reached.
        if (done < mark) {
            BaseCanvas.drawFrameClip(graphics, arrowX, arrowY + 1, 1, 10, 0, 6, arrowImage);
        } else {
            BaseCanvas.drawFrameClip(graphics, arrowX, arrowY + 1, 1, 10, 0, 7, arrowImage);
        }
    }

    /**
     * Builds the label as strings[32], the level number from 1, then best and maximum, for example
     * 5: 3/9, and places it in the bottom right corner.
     */
    public void drawLevelLabel(Graphics graphics) {
        textBuffer.setLength(0);
        textBuffer.append(new StringBuffer().append(BaseCanvas.strings[32]).append(levelIndex + 1).append(": ").toString());
        textBuffer.append(progress[levelIndex]);
        textBuffer.append("/");
        textBuffer.append(getMaxCount(levelIndex));
        int textWidth = BaseCanvas.font.stringWidth(textBuffer.toString());
        int textHeight = BaseCanvas.font.getHeight();
        // Right-aligned 8 px from the edge and bottom-aligned 8 px above the bottom.
        int x = 176 - textWidth - 8;
        int y = screenHeight - textHeight - 8;
        // The label shows only while the walker stands still.
        if (!moving) {
            drawFrame(graphics, x, y, textWidth, textHeight);
            graphics.setClip(0, 0, 176, screenHeight);
            graphics.setFont(BaseCanvas.font);
            graphics.setColor(0xffffff);
            drawShadowText(graphics, textBuffer.toString(), x, y, Graphics.TOP | Graphics.LEFT);
            textShown = true;
        } else if (textShown) {
            textShown = false;
            graphics.setClip(0, y - 8, 176, textHeight + 16);
            graphics.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Paints the map incrementally. A reset repaints the backdrop; otherwise only the patches
     * under last frame's walker and dropping piece are restored from it. Then the progress box,
     * the level label, every cell marker, the drop and the arrows are drawn, and the walker last
     * at a swaying position.
     */
    private void drawGrid(Graphics graphics) {
        graphics.setFont(BaseCanvas.font);

        // While the intro scrolls, the whole screen is restored; otherwise restoring starts at
        // menuTop so the progress box is kept.
        int clipTop;
        if (scrolling) {
            clipTop = 0;
        } else {
            clipTop = menuTop;
        }
        // A full reset with redrawLevel or scrolling repaints the whole screen; a plain reset
        // repaints below clipTop only.
        if (clipReset) {
            clipReset = false;
            if (redrawLevel || scrolling) {
                graphics.setClip(0, 0, 176, screenHeight);
                graphics.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.setClip(0, clipTop, 176, screenHeight - clipTop);
                graphics.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // drawX and drawY hold the walker's position from the previous paint, so this restores
            // exactly the patch it covered.
            int clipY = clipTop > drawY ? clipTop : drawY;
            // walkerImage holds 5 frames stacked vertically, so one frame is a fifth of its height.
            // The clip is shortened so it never extends below screenHeight.
            int clipH = walkerImage.getHeight() / 5;
            if (clipY + clipH > screenHeight) {
                clipH -= (clipY + clipH) - screenHeight;
            }
            graphics.setClip(drawX, clipY, walkerImage.getWidth(), clipH);
            graphics.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (dropping) {
                // Restores the patch under last frame's piece, clamped below clipTop and cut off
                // at the bottom of the screen.
                int dropClipY = ghostY > clipTop ? ghostY : clipTop;
                int pieceClipH = pieceHeight;
                if (dropClipY + pieceClipH > screenHeight) {
                    pieceClipH -= (dropClipY + pieceClipH) - screenHeight;
                }
                graphics.setClip(ghostX, dropClipY, pieceWidth, pieceClipH);
                graphics.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Later drawing uses the whole area again.
        graphics.setClip(0, 0, 176, screenHeight);
        if (!scrolling) {
            redrawLevel = false;
            drawProgress(graphics, sumCounts(worldIndex, false), requiredPerWorld[worldIndex], sumCounts(worldIndex, true));
        }
        // During the intro the markers and label are only drawn once world 0 is reached.
        if (!scrolling || worldIndex == 0) {
            drawLevelLabel(graphics);
            // Rows are drawn from the top row down, so markers on lower rows overlap those above.
            for (int row = 2; row >= 0; row--) {
                for (int col = 0; col < 4; col++) {
                    int x = cellPositions[worldIndex][col][row][0];
                    int y = cellPositions[worldIndex][col][row][1];
                    drawWorldMarker(graphics, slotIndex(col, row), x, y);
                }
            }
            if (dropping) {
                ghostX = dropX;
                ghostY = dropY;
                // The piece is clipped just below the marker area of the walker's cell, so it
                // vanishes into the marker as it lands.
                graphics.setClip(0, 0, 176, posY + 48 + (arrowImage.getHeight() / 20) + 2);
                // pieceSheet has 6 frames; the odd frame (difficulty * 2) + 1 matches the chosen
                // level's difficulty.
                BaseCanvas.drawClippedFrame(graphics, dropX, dropY, 1, 6, 0, (difficulty * 2) + 1, pieceSheet);
            }
            // The upper arrow shows when the player may leave upwards, the lower one whenever a
            // world below exists.
            if (canAdvance()) {
                BaseCanvas.drawFrameClip(graphics, 10, 34, 1, 10, 0, 8, arrowImage);
            }
            if (worldIndex > 0) {
                BaseCanvas.drawFrameClip(graphics, 10, 178, 1, 10, 0, 9, arrowImage);
            }
        }
        // The phases advance by different amounts each paint, so the x and y sway stay out of
        // step; the walker moves up to 4 px sideways and 8 px vertically.
        swayPhaseX += 25;
        swayPhaseY += 15;
        drawX = posX + ((sinScaled(swayPhaseX) * 4) / 127);
        drawY = posY + ((sinScaled(swayPhaseY) * 8) / 127);
        // One extra pixel of clip height lets the walker's bottom row reach the last screen line.
        graphics.setClip(0, clipTop, 176, (screenHeight - clipTop) + 1);
        BaseCanvas.drawClippedFrame(graphics, drawX, drawY, 1, 5, 0, facing, walkerImage);
    }

    /**
     * Handles the main menu: key 6 goes back to the title, confirm acts on the highlighted item,
     * and up and down wrap the highlight with the scroll window following it.
     */
    public void handleMenuKeys() {
        if (keyTapped[6]) {
            changeState(10);
            return;
        }
        // Item 0 starts story mode and shows scene 0 the first time, item 1 starts scripted play
        // on level 0, items 2 to 5 open the text, delete, text and settings screens, and any other
        // item quits.
        if (keyTapped[5] || keyTapped[4]) {
            switch (selectedItem) {
                case 0:
                    scriptMode = false;
                    if (!unlocked[0]) {
                        unlocked[0] = true;
                        pendingScene = 0;
                        changeState(120);
                        break;
                    } else {
                        changeState(50);
                        break;
                    }
                case 1:
                    scriptMode = true;
                    levelIndex = 0;
                    changeState(0);
                    break;
                case 2:
                    changeState(70);
                    break;
                case 3:
                    changeState(30);
                    break;
                case 4:
                    changeState(80);
                    break;
                case 5:
                    changeState(110);
                    break;
                default:
                    quitApp(true);
                    break;
            }
        }
        // Moving past the last row of the seven-row window scrolls it by one; wrapping from the
        // last item returns to the top.
        if (actionTriggered[2]) {
            if (selectedItem < itemCount - 1) {
                selectedItem++;
                if (selectedItem >= 7 + scrollOffset) {
                    scrollOffset++;
                }
            } else {
                selectedItem = 0;
                scrollOffset = 0;
            }
        }
        // Moving above the window scrolls it back by one; wrapping from the first item jumps to
        // the last.
        if (actionTriggered[0]) {
            if (selectedItem > 0) {
                selectedItem--;
                if (selectedItem < scrollOffset) {
                    scrollOffset--;
                }
            } else {
                selectedItem = itemCount - 1;
            }
        }
    }

    /**
     * Moves the in-game menu highlight, wrapping at both ends.
     */
    public void moveMenu() {
        if (actionTriggered[2]) {
            if (menuIndex < menuItemCount - 1) {
                menuIndex++;
            } else {
                menuIndex = 0;
            }
        }
        if (actionTriggered[0]) {
            if (menuIndex > 0) {
                menuIndex--;
            } else {
                menuIndex = menuItemCount - 1;
            }
        }
    }

    /**
     * Moves the delete-confirm highlight, wrapping at both ends.
     */
    public void moveSub() {
        if (actionTriggered[2]) {
            if (subMenuIndex < subMenuCount - 1) {
                subMenuIndex++;
            } else {
                subMenuIndex = 0;
            }
        }
        if (actionTriggered[0]) {
            if (subMenuIndex > 0) {
                subMenuIndex--;
            } else {
                subMenuIndex = subMenuCount - 1;
            }
        }
    }

    /**
     * Levels are numbered 12 per world and 4 per row. Example: world 1, row 2, col 3 gives 12 + 8
     * + 3 = 23. Indices 0..35 match marbleTotals and progress.
     */
    private int slotIndex(int col, int row) {
        return (worldIndex * 4 * 3) + (row * 4) + col;
    }

    /**
     * Clears keys and puts the map walker back to idle, facing right, with no story line.
     */
    public void resetGame() {
        resetAllKeys();
        levelIndex = 0;
        moving = false;
        scrolling = false;
        dropping = false;
        facing = 0;
        facingStep = -5;
        storyIndex = -1;
    }

    /**
     * Clears the best counts and the map position; unlocked flags are kept.
     */
    public void resetProgress() {
        for (int i = 0; i < 36; i++) {
            progress[i] = 0;
        }
        worldIndex = 0;
        gridCol = 0;
        gridRow = 0;
    }

    /**
     * Forces everything to repaint on the next frames: full canvas clear, board and backdrop, soft
     * keys and menus, with key states cleared so a stale press does not act.
     */
    public void redrawAll() {
        lastFrameTime = System.currentTimeMillis();
        repaintNeeded = true;
        fillTiles();
        needsFullClear = true;
        clipReset = true;
        softKeysDirty = true;
        rebuildPending = true;
        redrawLevel = true;
        paintReady = true;
        clearKeyStates();
    }

    public void quitApp(boolean destroy) {
        HostGame.instance.destroyApp(destroy);
    }

    /**
     * Checks loaded values: each best count within its level total, and the world, column and row
     * within the map; any failure makes parseData reset progress.
     */
    public static boolean validate() {
        boolean valid = true;
        for (int i = 0; i < 36; i++) {
            if (progress[i] > getMaxCount(i)) {
                valid = false;
            }
        }
        if (worldIndex < 0 || worldIndex > 2) {
            valid = false;
        }
        if (gridCol < 0 || gridCol >= 4) {
            valid = false;
        }
        if (gridRow < 0 || gridRow >= 3) {
            valid = false;
        }
        return valid;
    }

    /**
     * Advances the script by one command per call; updateGame calls it once per completed step.
     * Command 5 reads the next byte as a wait count and leaves the command at -1, so input stays
     * idle. Example: bytes 1, 5, 3 give direction 1 on one call, then -1 for the next four calls.
     */
    public static void playScript() {
        if (scriptMode) {
            if (scriptWait > 0) {
                scriptWait--;
            } else {
                // scriptData is not bounds-checked here, so the script resource must keep
                // supplying commands for as long as the level runs.
                scriptCmd = scriptData[scriptPos];
                scriptPos++;
                if (scriptCmd == 5) {
                    scriptWait = scriptData[scriptPos];
                    scriptPos++;
                    scriptCmd = -1;
                }
            }
        }
    }

    /**
     * In scripted play command 4 means confirm; otherwise key 4 or 5 tapped this frame confirms.
     */
    public static boolean checkConfirm() {
        if (scriptMode) {
            if (scriptCmd == 4) {
                return true;
            }
            return false;
        }
        boolean pressed = keyTapped[5] || keyTapped[4];
        ignoreKeys(pressed);
        return pressed;
    }

    /**
     * Returns the direction to move, or -1 for none. Script commands 0 to 3 are directions and
     * larger ones give -1; keys are checked in the order up, right, down, left, so the first held
     * key wins.
     */
    public static int readDirection() {
        int dir;
        if (scriptMode) {
            dir = getScriptCmd();
            if (dir > 3) {
                dir = -1;
            }
        } else {
            if (keyHeld[0]) {
                dir = 0;
            } else if (keyHeld[1]) {
                dir = 1;
            } else if (keyHeld[2]) {
                dir = 2;
            } else if (keyHeld[3]) {
                dir = 3;
            } else {
                dir = -1;
            }
            reserveSlot(dir);
        }
        return dir;
    }

    /**
     * Loads the script for the level from resource 57 + level and resets the reader.
     */
    public void loadScript(int level) {
        scriptData = readResource(57 + level);
        scriptPos = 0;
        scriptWait = 0;
        // Command 5 here means the first reads before playScript see no direction and no confirm.
        scriptCmd = 5;
    }

    public static void ignoreKeys(boolean ignore) {
    }

    public static void reserveSlot(int slot) {
    }

    public static int getScriptCmd() {
        return scriptCmd;
    }

    /**
     * Drives the game forever: while paused it polls every 150 ms until the canvas is shown again,
     * pauses when the canvas is hidden, and otherwise runs one update. An exception restarts the
     * inner loop instead of ending the thread.
     */
    public static void runLoop() {
        while (true) {
            try {
                while (true) {
                    if (HostGame.paused) {
                        Thread.sleep(150L);
                        if (HostGame.canvas.isShown()) {
                            HostGame.paused = false;
                        }
                    } else if (!HostGame.canvas.isShown()) {
                        Thread.sleep(150L);
                        HostGame.pauseGame();
                    } else {
                        HostGame.canvas.update();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Empties the text list shown by the text screens and the credits.
     */
    public void clearTexts() {
        BaseCanvas.texts.removeAllElements();
    }

    /**
     * Lines are 14 px apart, starting at y 25 minus textScrollY. Only lines near the visible window
     * are drawn, with 2 extra as a margin.
     */
    public void drawTexts(Graphics graphics) {
        // The visible band lies between the header and the bottom panel.
        int listHeight = (screenHeight - headerImage.getHeight()) - panelImage.getHeight();
        int visibleLines = (listHeight / 14) + 1;
        int startLine = ((headerImage.getHeight() + textScrollY) - 25) / 14;
        int firstLine = 0 > startLine ? 0 : startLine;
        int lastBound = (firstLine + visibleLines) + 2;
        int end = BaseCanvas.texts.size() < lastBound ? BaseCanvas.texts.size() : lastBound;
        graphics.setFont(BaseCanvas.font);
        graphics.setColor(0xffffff);
        graphics.setClip(0, headerImage.getHeight(), 176, listHeight);
        for (int line = firstLine; line < end; line++) {
            graphics.drawString(BaseCanvas.texts.elementAt(line).toString(), 176 / 2, (25 + (14 * line)) - textScrollY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Called to save progress, and only clears SoundManager's state.
     */
    public void saveProgress() {
        SoundManager.clearState();
    }

    /**
     * Name of the record store used for saving.
     */
    public String getRecordName() {
        return "Rex";
    }

    /**
     * After the saved data is deleted, progress and flags are reset and the jingle may play again
     * once a save is loaded.
     */
    public void onDataDeleted() {
        resetSaveData();
        jinglePlayed = false;
        saveLoaded = false;
    }

    /**
     * Serialises the save record: the header, the sound flag, the volume as an int, 36 best-count
     * bytes, 8 unlocked flags, then column, row and world as ints, 67 bytes in all. Returns null
     * if writing fails.
     */
    public byte[] buildData() {
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            // parseData reads these fields in the same order, so both methods must change
            // together.
            dataOut.write(saveHeader, 0, saveHeader.length);
            dataOut.writeBoolean(SoundManager.isSoundEnabled());
            dataOut.writeInt(SoundManager.getVolume());
            int i = 0;
            while (i < 36) {
                dataOut.writeByte(progress[i]);
                i++;
            }
            int i2 = 0;
            while (i2 < 8) {
                dataOut.writeBoolean(unlocked[i2]);
                i2++;
            }
            dataOut.writeInt(gridCol);
            dataOut.writeInt(gridRow);
            dataOut.writeInt(worldIndex);
            return byteOut.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads a record written by buildData. Each best count is clamped to 0 or reset, and validate
     * resets progress and position if anything is out of range. On an exception saveLoaded is
     * false, and fields read before the failure keep their new values.
     */
    public boolean parseData(byte[] data) {
        try {
            ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
            DataInputStream dataIn = new DataInputStream(byteIn);
            dataIn.read(new byte[saveHeader.length], 0, saveHeader.length);
            SoundManager.setSoundEnabled(dataIn.readBoolean());
            SoundManager.setVolume(dataIn.readInt());
            int i = 0;
            while (i < 36) {
                progress[i] = dataIn.readByte();
                // A negative or too large count is reset to 0 for that level alone.
                if (progress[i] < 0 || progress[i] > getMaxCount(i)) {
                    progress[i] = 0;
                }
                i++;
            }
            int i2 = 0;
            while (i2 < 8) {
                unlocked[i2] = dataIn.readBoolean();
                i2++;
            }
            gridCol = dataIn.readInt();
            gridRow = dataIn.readInt();
            worldIndex = dataIn.readInt();
            saveLoaded = true;
            if (!validate()) {
                resetProgress();
            }
        } catch (Exception e) {
            saveLoaded = false;
        }
        return saveLoaded;
    }

    /**
     * Draws a box whose interior is x, y, w, h, with an 8 px border from the 9-frame tileSheet:
     * corners use frames 0, 2, 6 and 8, top and bottom edges 1 and 7, sides 3 and 5. Full 8 px
     * tiles are drawn first and a cut tile covers the remainder. Example: w 88 and h 28 give 11
     * full columns with no remainder, and 3 full rows with 4 px left over.
     */
    public void drawFrame(Graphics graphics, int x, int y, int w, int h) {
        int cols = w / 8;
        int remW = w - (cols * 8);
        int rows = h / 8;
        int remH = h - (rows * 8);
        BaseCanvas.drawFrameClip(graphics, x - 8, y - 8, 1, 9, 0, 0, tileSheet);
        BaseCanvas.drawFrameClip(graphics, x + w, y - 8, 1, 9, 0, 2, tileSheet);
        BaseCanvas.drawFrameClip(graphics, x - 8, y + h, 1, 9, 0, 6, tileSheet);
        BaseCanvas.drawFrameClip(graphics, x + w, y + h, 1, 9, 0, 8, tileSheet);
        int col = 0;
        while (col < cols) {
            BaseCanvas.drawFrameClip(graphics, x + (col * 8), y - 8, 1, 9, 0, 1, tileSheet);
            BaseCanvas.drawFrameClip(graphics, x + (col * 8), y + h, 1, 9, 0, 7, tileSheet);
            col++;
        }
        BaseCanvas.drawFrameInRect(graphics, x + (col * 8), y - 8, 1, 9, 0, 1, tileSheet, remW, 8);
        BaseCanvas.drawFrameInRect(graphics, x + (col * 8), y + h, 1, 9, 0, 7, tileSheet, remW, 8);
        int row = 0;
        while (row < rows) {
            BaseCanvas.drawFrameClip(graphics, x - 8, y + (row * 8), 1, 9, 0, 3, tileSheet);
            BaseCanvas.drawFrameClip(graphics, x + w, y + (row * 8), 1, 9, 0, 5, tileSheet);
            row++;
        }
        BaseCanvas.drawFrameInRect(graphics, x - 8, y + (row * 8), 1, 9, 0, 3, tileSheet, 8, remH);
        BaseCanvas.drawFrameInRect(graphics, x + w, y + (row * 8), 1, 9, 0, 5, tileSheet, 8, remH);
        graphics.setClip(0, 0, 176, screenHeight);
        // The interior fill comes last and covers the inner edge of the border tiles.
        graphics.setColor(6538941);
        graphics.fillRect(x, y, w, h);
    }

    /**
     * Returns true for a tap only after a frame without a tap has been seen since the last page,
     * so the key that opened the text does not also page it.
     */
    public static boolean tickText() {
        if (anyKeyTapped) {
            if (tickFlag) {
                return true;
            }
        } else {
            tickFlag = true;
        }
        return false;
    }

    public static void clearTickFlag() {
        tickFlag = false;
    }

    /**
     * Moves to the next page of linesPerPage lines on a key press; past the last line the text
     * closes and a full map redraw is requested.
     */
    public static void advanceText() {
        if (tickText()) {
            lineStart += linesPerPage;
            redrawText = true;
            // With 5 lines and 2 per page, pages start at 0, 2 and 4; the next press makes
            // lineStart 6 and closes the text.
            if (lineStart >= lineCount) {
                lineStart = -1;
                textPending = false;
                repaintNeeded = true;
                clipReset = true;
            } else {
                clearTickFlag();
            }
        }
    }

    /**
     * Splits storyTexts[index] into at most 16 lines of at most 156 px each. Each break falls at
     * the last space at or before the character that overflowed, and line breaks in the text become
     * spaces. pending records that the break happened on the final loop pass, in which case no
     * remainder line is added. textPending keeps the box waiting for a key when the text needs
     * more than linesPerPage lines, or when keepOpen is set.
     */
    public static void wrapText(int index, boolean keepOpen) {
        lineStart = 0;
        lineCount = 0;
        int start = 0;
        int end = 1;
        boolean pending = false;
        clearTickFlag();
        String text = storyTexts[index].replace('\r', ' ').replace('\n', ' ');
        int length = text.length();
        for (int i = 0; i < wrappedLines.length; i++) {
            wrappedLines[i] = null;
        }
        while (end < length) {
            pending = false;
            // substringWidth measures from start up to but not including end, so a break happens
            // as soon as the line grows past 156 px.
            if (BaseCanvas.font.substringWidth(text, start, end - start) > 156) {
                int space = text.lastIndexOf(32, end);
                wrappedLines[lineCount] = text.substring(start, space);
                lineCount++;
                start = space + 1;
                end = start;
                pending = true;
            }
            end++;
        }
        // If the last break fell exactly on the final pass, no text remains after it and no empty
        // line is added.
        if (!pending) {
            wrappedLines[lineCount] = text.substring(start);
            lineCount++;
        }
        // A short text that is not kept open closes without a key press.
        if (lineCount <= linesPerPage && !keepOpen) {
            textPending = false;
        } else {
            textPending = true;
        }
        redrawText = true;
    }

    /**
     * Draws the current page of story text in a black strip from y 164 to the bottom, two lines at
     * y 170 and 182, and a blinking hint icon while a key is awaited.
     */
    public void drawText(Graphics graphics) {
        // lineStart -1 means no text, so nothing is drawn.
        if ((redrawText || repaintNeeded) && lineStart != -1) {
            int top = 164;

            graphics.setFont(BaseCanvas.font);
            graphics.setClip(0, 0, 176, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, top, 176, screenHeight - top);
            graphics.setColor(0xffffff);
            // Stops early on the last page when fewer than linesPerPage lines remain.
            for (int line = lineStart; line < lineStart + linesPerPage && line < lineCount; line++) {
                try {
                    if (wrappedLines[line] != null) {
                        graphics.drawString(wrappedLines[line], 5, 170 + (12 * (line - lineStart)), Graphics.TOP | Graphics.LEFT);
                    }
                } catch (Exception e) {
                }
            }
        }
        // The hint icon shows on the blink counter's values 0 to 4, which makes it flash.
        if (textPending && SpriteTimeline.blinkCounter >= 0 && SpriteTimeline.blinkCounter < 5) {
            BaseCanvas.drawFrameClip(graphics, 150, 198, 1, 1, 0, 0, hintImage);
        }
    }

    /**
     * Resets piece movement, jump and animation state at load time; layoutBoard sets the rest for
     * each level.
     */
    public static void initBoard() {
        direction = 1;
        moveTimer = -1;
        jumping = false;
        shiftX = 0;
        shiftY = 0;
        jumpLength = 0;
        jumpSteps = 0;
        jumpTarget = new int[2];
        jumpTarget[0] = 0;
        jumpTarget[1] = 0;
        pathShown = false;
        pathPhase = 0;
        angleSweep = 0;
        moveState = 0;
        moveCounter = 0;
    }

    /**
     * Scans for the start marker. Kinds 6..11 give the piece's cell and its two starting colours,
     * and the six kinds cover every pair of colours 0..3. If several markers exist, the last in
     * scan order wins. clearMarks then removes the markers, so afterwards cellKinds holds no
     * values 6..11. pieceCellX counts 25 px columns and pieceCellY tileHeight rows; dirOffsets use
     * the same order.
     */
    public static void layoutBoard() {
        awaitingLanding = true;
        pieceCellX = 0;
        pieceCellY = 0;
        int x = 0;
        // Scans columns in order and rows within each column, so a later marker in that order
        // replaces an earlier one.
        while (x < 7) {
            for (int y = 0; y < 7; y++) {
                byte mark = getKind(x, y);
                if (mark >= 6 && mark <= 11) {
                    pieceCellX = x;
                    pieceCellY = y;
                    switch (mark) {
                        case 6:
                            activeColors[0] = 0;
                            activeColors[1] = 1;
                            break;
                        case 7:
                            activeColors[0] = 0;
                            activeColors[1] = 2;
                            break;
                        case 8:
                            activeColors[0] = 0;
                            activeColors[1] = 3;
                            break;
                        case 9:
                            activeColors[0] = 1;
                            activeColors[1] = 2;
                            break;
                        case 10:
                            activeColors[0] = 1;
                            activeColors[1] = 3;
                            break;
                        case 11:
                            activeColors[0] = 2;
                            activeColors[1] = 3;
                            break;
                    }
                }
            }
            x++;
        }
        clearMarks();
        targetCellX = pieceCellX;
        targetCellY = pieceCellY;
        // setDrop reads pieceCellY, so it must run after the scan sets it.
        setDrop(pieceCellX * 25, pieceCellY * tileHeight);
        // A piece starting in the left half faces right and one in the right half faces left.
        if (pieceCellX < 4) {
            direction = 1;
        } else {
            direction = 3;
        }
        // Jumps can reach up to 6 cells ahead.
        searchRange = 6;
        jumping = false;
        turnCount = 0;
        landCount = 0;
        tilesDirty = false;
        tileTimer = 0;
        setOrigin(pieceCellX * 25, pieceCellY * tileHeight);
    }

    /**
     * t is the number of pixels travelled from the piece's cell towards the target cell. Example:
     * moving right from column 2 with t 10 puts the origin at x 50 + 10 = 60.
     */
    public static void animateMove(int t) {
        setOrigin(((pieceCellX * 25) + ((targetCellX - pieceCellX) * t)), ((pieceCellY * tileHeight) + ((targetCellY - pieceCellY) * t)));
    }

    /**
     * Picks up a ball on the current cell; kinds 1..4 become colours 0..3. A new colour replaces
     * whichever active colour does not match the tile under the piece, so that tile stays
     * passable. After a colour change, refreshTileFrames starts the tiles animating and the
     * reachability check waits until they settle; otherwise the check runs at once.
     */
    private static void pickUpMarble() {
        // Kinds other than 1 to 4 decode to -1 and are left alone.
        byte color = decodeColor(cellKinds[pieceCellX][pieceCellY]);
        if (color != -1) {
            cellKinds[pieceCellX][pieceCellY] = 0;
            marbleCount++;
            // The last marble of the level plays a different sound from the others.
            if (marbleCount < marbleTotals[level]) {
                soundManager.play(1);
            } else {
                soundManager.play(0);
            }
            if (color != activeColors[0] && color != activeColors[1]) {
                // If the floor under the piece is activeColors[0], slot 1 is replaced; otherwise
                // slot 0 is, even when the floor matches neither.
                if (getFloorColor(pieceCellX, pieceCellY) == activeColors[0]) {
                    activeColors[1] = color;
                } else {
                    activeColors[0] = color;
                }
                refreshTileFrames();
            } else if (!tilesDirty) {
                checkStuck();
            }
        }
    }

    /**
     * Maps each of the four directions to its reverse; any other value gives -1.
     */
    private static int oppositeDir(int dir) {
        switch (dir) {
            case 0:
                return 2;
            case 1:
                return 3;
            case 2:
                return 0;
            case 3:
                return 1;
        }
        return -1;
    }

    /**
     * Advances an active step by moveDelay pixels and returns true when it ends, after placing the
     * piece on the target cell and calling pickUpMarble. Example: a horizontal step has moveTotal
     * 25 and delay 6, so the timer runs 19, 13, 7, 1, -5 and the step ends on the fifth call. A
     * bump goes halfway, pauses and then comes back.
     */
    public static boolean stepMove() {
        // During the pause of a bump the timer is frozen.
        if (moveState != 2) {
            moveTimer -= moveDelay;
        }
        // A bump stops at half the distance, pauses for 5 calls and plays sound 14.
        if (moveState == 1) {
            if (moveTimer <= moveTotal / 2) {
                moveTimer = moveTotal / 2;
                moveState = 2;
                moveCounter = 0;
                soundManager.play(14);
            }
        } else if (moveState == 2) {
            moveCounter++;
            if (moveCounter >= 5) {
                moveState = 3;
                direction = oppositeDir(direction);
                // The swap keeps the drawn position continuous: with moveTotal 25 and the timer
                // held at 12, t becomes 13 from the blocked cell, which is 12 px beyond the
                // starting cell.
                int savedRow = pieceCellX;
                int savedCol = pieceCellY;
                pieceCellX = targetCellX;
                pieceCellY = targetCellY;
                targetCellX = savedRow;
                targetCellY = savedCol;
            }
        }
        // At the end of a bump the direction flips back, so the piece still faces the way it tried
        // to go.
        if (moveTimer <= 0) {
            if (moveState == 3) {
                moveState = 0;
                direction = oppositeDir(direction);
            }
            pieceCellX = targetCellX;
            pieceCellY = targetCellY;
            moveTimer = -1;
            setOrigin(pieceCellX * 25, pieceCellY * tileHeight);
            pathShown = false;
            pickUpMarble();
            return true;
        }
        // pathPhase cycles 0 to 3 each call while stepping, and updateGame turns it into walking
        // frames.
        pathShown = true;
        pathPhase = (pathPhase + 1) % 4;
        animateMove(moveTotal - moveTimer);
        return false;
    }

    /**
     * A jump of jumpSteps cells takes 8 frames. The travelled distance grows linearly to
     * jumpLength. The lift follows sinScaled over 0..180 degrees, peaking at jumpHeight (one
     * tileHeight) on frame 4. The piece's cell only changes on the last frame, and pickUpMarble
     * then runs for the landing cell.
     */
    private static void animateJump() {
        if (!jumping) {
            return;
        }
        // jumpFrame reaches 8 on the eighth call, which lands the piece.
        jumpFrame++;
        if (jumpFrame >= 8) {
            jumping = false;
            shiftX = 0;
            shiftY = 0;
            pieceCellX = jumpTarget[0];
            pieceCellY = jumpTarget[1];
            setOrigin(pieceCellX * 25, pieceCellY * tileHeight);
            pickUpMarble();
        } else {
            shiftX = (jumpLength * jumpFrame) / 8;
            // The angle runs 0, 22, 45 ... 157 degrees over frames 0 to 7, so the lift peaks at
            // frame 4.
            shiftY = (jumpHeight * sinScaled(180 * jumpFrame / 8)) / 127;
            setOrigin(((pieceCellX * 25) + (dirOffsets[direction][0] * shiftX)),
                    (((pieceCellY * tileHeight) + (dirOffsets[direction][1] * shiftX))
                            - shiftY));
        }
    }

    /**
     * Returns the jump landing cell from (x, y) in direction dir: the nearest cell within
     * searchRange that canMoveTo allows, unless a colour 5 cell lies at or before it, in which
     * case the piece's own cell is returned. Example: passable cells 2 and 4 ahead give 2; a
     * colour 5 cell 3 ahead with only cell 4 passable gives 0 steps.
     */
    public static int[] findPath(int x, int y, int dir) {
        jumpSteps = 0;
        // While any tile is still animating, no jump is found and the result is the starting cell.
        if (!hasMismatch()) {
            // Counting down means each later valid step overwrites a farther one, and a colour 5
            // cell resets the result before closer cells are tested.
            for (int steps = searchRange; steps > 0; steps--) {
                int[] cell = offsetCell(x, y, steps, dir);
                if (getTile(cell[0], cell[1]) == 5) {
                    jumpSteps = 0;
                } else if (canMoveTo(cell[0], cell[1], x, y)) {
                    jumpSteps = steps;
                }
            }
        }
        return offsetCell(x, y, jumpSteps, dir);
    }

    /**
     * Marks every board cell overlapped by a pixel rectangle, given in screen coordinates, as
     * dirty.
     */
    public static void markDirty(int x, int y, int w, int h) {
        int localX = x - boardLeft;
        int localY = y - boardTop;
        // Example: x 30 and w 20 with boardLeft 0 mark columns 1 and 2; a rectangle above the
        // board gives negative rows, which markTile ignores, though values from -1 to -25 truncate
        // to row 0.
        int colStart = localX / 25;
        int colEnd = (localX + w) / 25;
        int rowStart = localY / tileHeight;
        int rowEnd = (localY + h) / tileHeight;
        for (int r = rowStart; r <= rowEnd; r++) {
            for (int c = colStart; c <= colEnd; c++) {
                markTile(c, r);
            }
        }
    }

    /**
     * Runs the bouncing piece in states 0 and 2. In state 0 play begins after three landings. In
     * state 2 the level ends once the piece has risen above the screen: scripted play returns to
     * the menu and normal play goes to results.
     */
    public void runBoard() {
        // Set every frame so updateGame lifts the piece by the bounce height in these states.
        shakeRequested = true;
        updateGame();
        updateFall(frameCount);
        // Setting dropVelocity to 0 stops further motion from the bounce.
        if (state == 0) {
            if (landCount >= 3) {
                dropVelocity = 0;
                changeState(1);
            }
        } else if (state == 2 && pieceY < -(pieceHeight + 16)) {
            if (scriptMode) {
                changeState(20);
            } else {
                changeState(60);
            }
        }
    }

    /**
     * Step speed in pixels per frame: 6 for left and right, 5 for up and down. A 25 px horizontal
     * step takes 5 frames and a 26 px vertical step 6 frames.
     */
    private static int stepSpeed(int level, int dir) {
        int side;
        if (dir != 3 && dir != 1) {
            side = 0;
        } else {
            side = 1;
        }
        int speed;
        if (side != 0) {
            speed = 6;
        } else {
            speed = 5;
        }
        return speed;
    }

    /**
     * Runs one play frame. In state 1, when no step or jump is running, it checks the exit, starts
     * a jump on confirm, or reads a direction and starts a step or a bump. It then picks the
     * piece's animation frame and converts the board origin into its screen position.
     */
    public void updateGame() {
        boolean stepDone = false;
        // Only state 1 moves the piece; states 0 and 2 only reposition it.
        if (state == 1) {
            if (jumping) {
                animateJump();
            } else if (moveTimer >= 0) {
                stepDone = stepMove();
            } else {
                stepDone = true;
            }
            if (stepDone) {
                // An idle piece on an exit cell starts the exit sequence.
                if (isOnExit()) {
                    changeState(2);
                }
                // A jump starts from the current cell in the facing direction and may land on the
                // same cell if findPath finds nothing.
                if (checkConfirm()) {
                    jumping = true;
                    jumpTarget = findPath(pieceCellX, pieceCellY, direction);
                    prepareJump();
                    soundManager.play(4);
                } else {
                    // The target defaults to the current cell, so no direction means no move.
                    targetCellX = pieceCellX;
                    targetCellY = pieceCellY;
                    int prevDir = direction;
                    int newDir = readDirection();
                    // Releasing all directions clears the pending turn.
                    if (newDir == -1) {
                        turnCount = 0;
                    } else if (newDir == direction) {
                        if (turnCount <= 0) {
                            targetCellX = pieceCellX + dirOffsets[newDir][0];
                            targetCellY = pieceCellY + dirOffsets[newDir][1];
                        } else {
                            turnCount--;
                        }
                    } else {
                        direction = newDir;
                        turnCount = 1;
                    }
                    // Movement is tested only when the direction did not change this frame.
                    if (prevDir == direction) {
                        byte targetTile = getTile(targetCellX, targetCellY);
                        // A passable cell starts a normal step of 25 px horizontally or tileHeight
                        // px vertically.
                        if (canMoveTo(targetCellX, targetCellY, pieceCellX, pieceCellY)) {
                            if (targetCellX != pieceCellX) {
                                moveTimer = 25;
                                moveTotal = 25;
                            } else {
                                moveTimer = tileHeight;
                                moveTotal = tileHeight;
                            }
                            moveDelay = stepSpeed(difficulty, direction);
                            stepMove();
                        } else if (pieceCellX == targetCellX && pieceCellY == targetCellY
                                || (targetCellX < 0 || targetCellX >= 7 || targetCellY < 0 || targetCellY >= 7)
                                || targetFrames[targetCellX][targetCellY] != tileFrames[targetCellX][targetCellY]
                                || (targetTile < 0 || targetTile > 3)) {
                            // The piece stays put when the target is its own cell, off the board,
                            // still animating, or not a colour 0 to 3.
                            targetCellX = pieceCellX;
                            targetCellY = pieceCellY;
                        } else {
                            if (targetCellX != pieceCellX) {
                                moveTimer = 25;
                                moveTotal = 25;
                            } else {
                                moveTimer = tileHeight;
                                moveTotal = tileHeight;
                            }
                            // A floor of a colour 0 to 3 that is not active starts a bump: the
                            // piece moves halfway and comes back.
                            moveState = 1;
                            moveDelay = stepSpeed(difficulty, direction);
                            stepMove();
                        }
                    }
                }
                // The script advances only after a completed step while still in play, so each
                // command lasts exactly one idle decision.
                if (state == 1) {
                    playScript();
                }
            }
        }
        // Jumping uses frame 3; in states 0 and 2 updateFall has already chosen the frame.
        if (jumping) {
            animFrame = 3;
        } else if (state == 0 || state == 2) {
        } else {
            // During a bump pause the frame alternates between 4 and 2, with 4 on every third
            // count.
            if (moveState == 2) {
                if (moveCounter % 3 == 0) {
                    animFrame = 4;
                } else {
                    animFrame = 2;
                }
            } else if (pathShown) {
                if (pathPhase % 2 == 0) {
                    animFrame = pathPhase / 2;
                } else {
                    animFrame = 2;
                }
            } else {
                animFrame = 2;
            }
        }
        // The piece is centred in its 25 px cell and its bottom sits 12 px above the cell's bottom
        // edge.
        int offsetX = (25 - pieceWidth) / 2;
        pieceX = (boardOriginX + boardLeft) + offsetX;
        pieceY = ((boardOriginY + boardTop) + tileHeight) - pieceHeight - 12;
        // Walking frames 0 and 1 are lifted 2 px.
        if (animFrame == 0 || animFrame == 1) {
            pieceY -= 2;
        }
        // The lift converts the bounce height from hundredths of a pixel; 10400 raises the piece
        // 104 px.
        if (shakeRequested) {
            pieceY -= dropDistance / 100;
            shakeRequested = false;
        }
    }

    /**
     * jumpLength is in pixels: 25 per horizontal cell and tileHeight per vertical cell. Example: 3
     * horizontal steps give 75 px.
     */
    public static void prepareJump() {
        jumpFrame = 0;
        shiftX = 0;
        shiftY = 0;
        if (direction == 1 || direction == 3) {
            jumpLength = jumpSteps * 25;
        } else {
            jumpLength = jumpSteps * tileHeight;
        }
        jumpHeight = tileHeight;
    }

    /**
     * Only an idle piece, with moveTimer below 0, counts as being on the exit.
     */
    public static boolean isOnExit() {
        if (moveTimer < 0 && getKind(pieceCellX, pieceCellY) == 5) {
            return true;
        }
        return false;
    }

    /**
     * Returns the cell steps cells away in direction dir, with no bounds check.
     */
    public static int[] offsetCell(int x, int y, int steps, int dir) {
        int[] cell = new int[2];
        cell[0] = x + (steps * dirOffsets[dir][0]);
        cell[1] = y + (steps * dirOffsets[dir][1]);
        return cell;
    }

    /**
     * Board-relative pixel position of the piece; updateGame adds boardLeft and boardTop to it.
     */
    public static void setOrigin(int x, int y) {
        boardOriginX = x;
        boardOriginY = y;
    }

    /**
     * Starts an empty span with left past right, so the first extendClip call sets both ends.
     */
    private static void resetClip() {
        clipLeft = 176;
        clipRight = 0;
    }

    /**
     * Widens the horizontal span drawn this frame; drawGame uses it to clear above the board and
     * to mark cells dirty for the next frame.
     */
    private static void extendClip(int left, int right) {
        if (clipLeft > left) {
            clipLeft = left;
        }
        if (clipRight < right) {
            clipRight = right;
        }
    }

    /**
     * Draws one active-colour ball, offset horizontally from the piece, from column 1 of
     * ballSprite in the row matching the colour.
     */
    public static void drawBall(Graphics graphics, int ballIndex, int offsetX) {
        // Centres one ball column, half the sprite's width, on the piece's width.
        int spriteOffset = (pieceWidth - (ballSprite.getWidth() / 2)) / 2;
        int x = (pieceX + offsetX) + spriteOffset;
        // Balls hang 14 px below the piece's top.
        int y = pieceY + 14;
        graphics.setClip(boardLeft, 0, boardWidth, boardTop + boardHeight);
        BaseCanvas.drawClippedFrame(graphics, x, y, 2, 4, 1, activeColors[ballIndex], ballSprite);
        extendClip(x, x + (ballSprite.getWidth() / 2));
    }

    /**
     * Draws the piece with its two balls orbiting side to side: the ball drawn first is behind the
     * piece and the other in front, and they swap at 90 and 270 degrees.
     */
    public static void drawRing(Graphics graphics) {
        resetClip();
        // 16 degrees per frame gives a full orbit about every 22 frames.
        angleSweep += 16;
        if (angleSweep >= 360) {
            angleSweep -= 360;
        }
        // From 91 to 269 degrees ball 0 is behind the piece; for the rest of the cycle ball 1 is.
        if (angleSweep <= 90 || angleSweep >= 270) {
            flipped = false;
        } else {
            flipped = true;
        }
        // The balls swing up to 15 px either side, in opposite directions.
        int swing = (sinScaled(angleSweep) * 15) / 127;
        if (flipped) {
            drawBall(graphics, 0, swing);
        } else {
            drawBall(graphics, 1, -swing);
        }
        graphics.setClip(boardLeft, 0, boardWidth, boardHeight + boardTop);
        // The piece frame comes from column direction and row animFrame of the 4 by 5 piece sheet.
        BaseCanvas.drawClippedFrame(graphics, pieceX, pieceY, 4, 5, direction, animFrame, pieceImage);
        extendClip(pieceX, pieceX + pieceWidth);
        if (!flipped) {
            drawBall(graphics, 0, swing);
        } else {
            drawBall(graphics, 1, -swing);
        }
    }

    /**
     * The start height depends only on pieceCellY, the vertical cell. The top three rows start 4
     * tiles up; lower rows start 8 tiles up.
     */
    public static void setDrop(int row, int col) {
        if (pieceCellY < 3) {
            dropDistance = (4 * tileHeight) * 100;
            dropVelocity = -500;
        } else {
            dropDistance = (8 * tileHeight) * 100;
            dropVelocity = -500;
        }
    }

    /**
     * Moves the bounce height by one frame of gravity and rebounds on landing. Units are
     * hundredths of a pixel: gravity takes 350 off the velocity each frame, and a landing reverses
     * the velocity scaled by the rebound percentage. Example: in state 0, landing at -2000
     * rebounds at 700.
     */
    public static void updateFall(int frame) {
        int gravity = -350;
        int bounce;
        // Rebound is 35 percent during the drop-in, so the piece settles; elsewhere 125 percent,
        // so it bounces higher each time.
        if (state == 0) {
            bounce = 35;
        } else {
            bounce = 125;
        }
        shakeActive = true;
        dropDistance += dropVelocity;
        dropVelocity += gravity;
        // Height is clamped to 0 on each landing, which counts towards the three that end the
        // drop-in.
        if (dropDistance < 0) {
            dropDistance = 0;
            landCount++;
            dropVelocity = -(bounce * dropVelocity) / 100;
            // In the exit state every landing restarts the exit flash and plays a sound; otherwise
            // only the first landing after layoutBoard plays the landing sound.
            if (state == 2) {
                flashFrame = 0;
                soundManager.play(4);
            } else if (awaitingLanding) {
                awaitingLanding = false;
                soundManager.play(3);
            }
        }
        // Below 32 hundredths of a pixel the piece shows frame 2, otherwise frame 3.
        if (dropDistance < 32) {
            animFrame = 2;
        } else {
            animFrame = 3;
        }
    }

    /**
     * Allocates the board arrays and progress once and computes the board geometry and world
     * thresholds; the initialized flag makes later calls do nothing.
     */
    private void initArrays() {
        if (initialized) {
            return;
        }
        progress = new byte[36];
        boardWidth = 175;
        // Eight rows of height: the 7 board rows plus one above them for the strip drawn over row
        // 0.
        boardHeight = tileHeight * 8;
        boardLeft = (176 - boardWidth) / 2;
        // With screenHeight 208 and tileHeight 26, boardLeft is 0 and boardTop 26, so row 0 starts
        // one tile down.
        boardTop = ((screenHeight - boardHeight) / 2) + tileHeight;
        activeColors = new byte[2];
        dirtyCells = new byte[7][7];
        floodMarks = new byte[7][7];
        cellColors = new byte[7][7];
        cellKinds = new byte[7][7];
        tileFrames = new byte[7][7];
        targetFrames = new byte[7][7];
        // Example: world 0's totals add up to 97, so requiredPerWorld[0] is 90 * 97 / 100 = 87.
        for (int i = 0; i < 3; i++) {
            requiredPerWorld[i] = (worldPercent * sumCounts(i, true)) / 100;
        }
        initialized = true;
    }
    /**
     * Renders each row of the level's floor sheet into separate 25 by tileHeight images, indexed
     * [colour][frame], so tiles can be drawn with a single drawImage; the work is skipped while
     * the same sheet is already rendered.
     */
    public void loadBoard(boolean load) {
        if (load) {
            if (loadedSheet != sheetIndex) {
                floorSheet = loadImage(2 + sheetIndex);
                if (cellImages == null) {
                    // The second dimension fits the largest frame count, 5.
                    cellImages = new Image[8][Math.max(3, 5)];
                }
                for (int kind = 0; kind < 8; kind++) {
                    int count;
                    // Colours 0 to 3 have 3 frames, 5 and 6 have 5, and the rest, including the
                    // strip row 7, have 1.
                    if (kind >= 0 && kind <= 3) {
                        count = 3;
                    } else if (kind == 5 || kind == 6) {
                        count = 5;
                    } else {
                        count = 1;
                    }
                    for (int frame = 0; frame < count; frame++) {
                        if (cellImages[kind][frame] == null) {
                            // Images are reused once created and only drawn over when the sheet
                            // changes.
                            cellImages[kind][frame] = Image.createImage(25, tileHeight);
                        }
                        BaseCanvas.drawFrameClip(cellImages[kind][frame].getGraphics(), 0, 0,
                                cellImages[0].length, 8, frame, kind, floorSheet);
                    }
                }
                loadedSheet = sheetIndex;
            }
        } else {
            // Unloading also clears loadedSheet so the next load renders again.
            loadedSheet = -1;
            floorSheet = null;
            cellImages = null;
            HostGame.collectGarbage();
        }
    }
    /**
     * Tests whether any cell with a non-zero kind, a marble or the exit, can be reached from the
     * piece. It spreads through the cells findPath returns in all four directions, which covers
     * single steps and jumps, until nothing is queued. Tiles must have settled first, because
     * findPath returns the starting cell while any tile is animating.
     */
    private static boolean floodFill() {
        boolean done = false;
        for (int y = 0; y < 7; y++) {
            for (int x = 0; x < 7; x++) {
                floodMarks[x][y] = 0;
            }
        }
        // Only the piece's cell is queued at the start.
        floodMarks[pieceCellX][pieceCellY] |= 1;
        while (!done) {
            done = true;
            for (int y = 0; y < 7; y++) {
                for (int x = 0; x < 7; x++) {
                    // Each pass handles every queued cell, moving it from queued to visited; the
                    // loop ends after a pass that finds none.
                    if ((floodMarks[x][y] & 1) != 0) {
                        done = false;
                        floodMarks[x][y] = (byte) (floodMarks[x][y] & ~1);
                        floodMarks[x][y] = (byte) (floodMarks[x][y] | 2);
                        // Reaching any non-empty kind is enough to return true.
                        if (getKind(x, y) != 0) {
                            return true;
                        }
                        for (int dir = 0; dir < 4; dir++) {
                            // A cell already visited is not queued again, which bounds the search
                            // at 49 cells.
                            int[] cell = findPath(x, y, dir);
                            if ((floodMarks[cell[0]][cell[1]] & 2) == 0) {
                                floodMarks[cell[0]][cell[1]] |= 1;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * boardStuck is set when no remaining kind can be reached; runStep then opens the popup.
     */
    public static void checkStuck() {
        if (floodFill()) {
            boardStuck = false;
        } else {
            boardStuck = true;
        }
    }

    /**
     * Turns marble kinds 1 to 4 into colours 0 to 3 and anything else into -1.
     */
    public static byte decodeColor(byte kind) {
        switch (kind) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
        }
        return -1;
    }

    /**
     * Returns the floor colour when it is 0 to 3 and -1 for every other value, including 4, 5 and
     * 6.
     */
    public static byte getFloorColor(int x, int y) {
        switch (cellColors[x][y]) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
        }
        return -1;
    }

    /**
     * Clears every start marker kind, 6 to 11, from the board.
     */
    public static void clearMarks() {
        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 7; y++) {
                if (cellKinds[x][y] >= 6 && cellKinds[x][y] <= 11) {
                    cellKinds[x][y] = 0;
                }
            }
        }
    }

    /**
     * Resets per-level counters and reads the level grid; reloadRequested makes the next drawGame
     * clear the screen.
     */
    public void startLevel(int lvl) {
        level = lvl;
        marbleCount = 0;
        boardStuck = false;
        reloadRequested = true;
        flashFrame = -1;
        // Each world's 12 levels share one floor sheet.
        sheetIndex = lvl / 12;
        loadLevel(lvl);
    }

    /**
     * Sets both frame arrays for a new level: frame 0 for active colours and for cells without a
     * colour 0 to 3, frame 2 for inactive colours, so nothing animates at the start.
     */
    public static void setupTileFrames() {
        if (activeColors == null) {
            errorLog = new StringBuffer().append(errorLog).append("ERROR: in SetupInitialTileFrames() - abMarbleCol is null!").toString();
        }
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                byte cell = getFloorColor(row, col);
                // Cells outside colours 0 to 3 start at frame 0, from which colours 5 and 6 begin
                // their own animation.
                if (cell == -1) {
                    tileFrames[row][col] = 0;
                    targetFrames[row][col] = 0;
                } else if (cell == activeColors[0] || cell == activeColors[1]) {
                    tileFrames[row][col] = 0;
                    targetFrames[row][col] = 0;
                } else {
                    tileFrames[row][col] = 2;
                    targetFrames[row][col] = 2;
                }
            }
        }
    }

    /**
     * Sets new target frames after the active colours change and leaves the current frames alone,
     * so animateTiles steps each tile towards its new look.
     */
    public static void refreshTileFrames() {
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                byte cell = getFloorColor(row, col);
                // Only colours 0 to 3 are retargeted; 4, 5 and 6 are left alone.
                if (cell >= 0 && cell <= 3) {
                    if (cell == activeColors[0] || cell == activeColors[1]) {
                        targetFrames[row][col] = 0;
                    } else {
                        targetFrames[row][col] = 2;
                    }
                }
            }
        }
    }

    /**
     * True while any coloured tile of 0 to 3 is still animating.
     */
    private static boolean hasMismatch() {
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                byte color = cellColors[row][col];
                if (color >= 0 && color <= 3 && tileFrames[row][col] != targetFrames[row][col]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Every 150 ms, each cell's tileFrames moves one frame towards targetFrames. Colours 5 and 6
     * also animate on their own. A settled cell at frame 0 has a 1 in 45 chance per tick (1 in 2
     * for colour 5 on sheet 1) to target frame 4; it climbs there and then snaps back to 0. Cells
     * with changing frames are marked for redraw.
     */
    public static void animateTiles(Graphics graphics) {
        // A negative sum, which could come from a large elapsed time overflowing the int, is reset
        // to 0.
        tileTimer = (int) (tileTimer + elapsedTime);
        if (tileTimer < 0) {
            tileTimer = 0;
        }
        if (tileTimer >= 150) {
            tileTimer = 0;
            for (int row = 0; row < 7; row++) {
                for (int col = 0; col < 7; col++) {
                    byte cell = getFloorColor(row, col);
                    byte color = cellColors[row][col];
                    if (tileFrames[row][col] != targetFrames[row][col]) {
                        markTile(row, col);
                    }
                    // Colours 5 and 6 step towards their target, snap back to 0 once they reach a
                    // non-zero frame, and at rest pick a new target of 4 at random.
                    if (color == 6 || color == 5) {
                        if (tileFrames[row][col] < targetFrames[row][col]) {
                            tileFrames[row][col] = (byte) (tileFrames[row][col] + 1);
                        } else if (tileFrames[row][col] > targetFrames[row][col]) {
                            tileFrames[row][col] = (byte) (tileFrames[row][col] - 1);
                        } else if (tileFrames[row][col] > 0) {
                            tileFrames[row][col] = 0;
                            targetFrames[row][col] = 0;
                            markTile(row, col);
                        } else {
                            int chance;
                            // On sheet 1, colour 5 has a 1 in 2 chance per tick; every other case
                            // has 1 in 45.
                            if (sheetIndex == 1 && color == 5) {
                                chance = 2;
                            } else {
                                chance = 45;
                            }
                            if (randomInt(chance) == 0) {
                                targetFrames[row][col] = 4;
                            }
                        }
                    } else if (cell != -1) {
                        // Colours 0 to 3 step one frame per tick towards their target until they
                        // match it.
                        if (tileFrames[row][col] < targetFrames[row][col]) {
                            tileFrames[row][col] = (byte) (tileFrames[row][col] + 1);
                        } else if (tileFrames[row][col] > targetFrames[row][col]) {
                            tileFrames[row][col] = (byte) (tileFrames[row][col] - 1);
                        }
                    }
                }
            }
        }
        // A dirty cell in row 0 also repaints the strip image above it, at boardTop - tileHeight.
        for (int col = 0; col < 7; col++) {
            if (dirtyCells[col][0] == 1) {
                graphics.drawImage(cellImages[7][0], boardLeft + (col * 25), boardTop - tileHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
        graphics.setClip(0, 0, 176, screenHeight);
        // Only dirty cells are drawn, using the frame each tile shows now.
        for (int col = 0; col < 7; col++) {
            for (int row = 0; row < 7; row++) {
                if (dirtyCells[col][row] == 1) {
                    graphics.drawImage(cellImages[cellColors[col][row]][tileFrames[col][row]],
                            (col * 25) + boardLeft, (row * tileHeight) + boardTop, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // tilesDirty carries last frame's mismatch, so checkStuck runs exactly once, on the first
        // frame after all tiles settle.
        boolean mismatch = hasMismatch();
        if (tilesDirty && !mismatch) {
            checkStuck();
        }
        tilesDirty = mismatch;
    }

    /**
     * True when the piece or its target cell is an exit, with out-of-board targets giving false.
     */
    public static boolean nearExit() {
        // The bounds check covers the target only; the piece's own cell is always on the board.
        if (targetCellX < 0 || targetCellY < 0 || targetCellX >= 7 || targetCellY >= 7) {
            return false;
        }
        if (cellKinds[targetCellX][targetCellY] == 5 || cellKinds[pieceCellX][pieceCellY] == 5) {
            return true;
        }
        return false;
    }

    /**
     * Draws rows top to bottom, inserting the piece before row pieceCellY so the rows below it
     * overlap it. During a jump, or when the current or target cell is kind 5, the piece is drawn
     * after all rows instead.
     */
    public static void drawBoard(Graphics graphics) {
        boolean ringDrawn = false;
        // Every dirty exit cell is drawn on every call.
        firstPass = true;
        graphics.setClip(0, 0, 176, screenHeight);
        for (int y = 0; y < 7; y++) {
            int rowTop = y * tileHeight;
            // The piece is drawn before its row's cells, so the marbles in its row and the rows
            // below cover it.
            if (!jumping && !nearExit() && y == pieceCellY) {
                drawRing(graphics);
                graphics.setClip(0, 0, 176, screenHeight);
                ringDrawn = true;
            }
            for (int x = 0; x < 7; x++) {
                if (dirtyCells[x][y] == 1) {
                    int cellX = x * 25;
                    byte kind = cellKinds[x][y];
                    int frame = 0;
                    // Exits show frame flashFrame, or frame 0 when no flash is running.
                    if (kind == 5) {
                        if (firstPass || dirtyCells[x][y] == 1) {
                            int max = Math.max(flashFrame, 0);
                            BaseCanvas.drawFrameClip(graphics,
                                    (cellX + cellOffsetX) + boardLeft,
                                    (rowTop + cellOffsetY) + boardTop,
                                    flashLength, 1, max, 0, exitSheet);
                            graphics.setClip(0, 0, 176, screenHeight);
                        }
                    } else if (kind >= 1 && kind <= 4) {
                        // Marbles on passable floor sway by -1, 0 or 1 px in a wave across the
                        // board; others stay still.
                        if (isActiveCell(kind, x, y)) {
                            // The loop computes (animPhase + x + y) mod 4. Mirroring 3 to 1 and
                            // subtracting 1 gives -1, 0, 1, 0; for example animPhase 2 at x 1, y 0
                            // gives 3, then 1, then 0.
                            for (frame = (animPhase + x) + y; frame >= 4; frame -= 4) {
                            }
                            if (frame > 2) {
                                frame = 4 - frame;
                            }
                            frame--;
                        }
                        // The marble frame comes from column 0, row kind - 1 of ballSprite.
                        BaseCanvas.drawFrameClip(graphics,
                                ((cellX + boardLeft) + pieceOffsetX) + frame,
                                ((rowTop + boardTop) + pieceOffsetY),
                                2, 4, 0, kind - 1, ballSprite);
                    }
                }
            }
        }
        // If the piece's row never came up, because it is jumping or near an exit, it is drawn
        // over everything.
        if (!ringDrawn) {
            drawRing(graphics);
            graphics.setClip(0, 0, 176, screenHeight);
        }
    }

    /**
     * Draws one play frame in a fixed order: clear the strip above the board over last frame's
     * piece span, animate and redraw dirty tiles, draw marbles and the piece, clear the dirty
     * marks, then mark the cells under this frame's piece dirty so the next frame repaints them.
     */
    public static void drawGame(Graphics graphics) {
        // A reload request clears the whole play area once before drawing.
        if (reloadRequested) {
            reloadRequested = false;
            fillScreen(graphics, 0, 0, 0);
        }
        graphics.setColor(0, 0, 0);
        // clipLeft and clipRight still hold the span from the previous frame's drawRing here,
        // since drawRing resets them only later in this call.
        graphics.fillRect(clipLeft, 0, clipRight - clipLeft, boardTop - tileHeight);
        animateTiles(graphics);
        drawBoard(graphics);
        clearTiles();
        // Marks the cells under the piece's new span for the next frame, after clearTiles has
        // removed this frame's marks.
        markDirty(clipLeft, pieceY, clipRight - clipLeft, pieceHeight);
    }

    /**
     * Off-board cells return 0, which is a real colour, so callers must check bounds themselves as
     * canMoveTo does.
     */
    public static byte getTile(int x, int y) {
        if (x >= 7 || x < 0 || y < 0 || y >= 7) {
            return 0;
        }
        return cellColors[x][y];
    }

    /**
     * (x, y) is the cell to enter and (fromX, fromY) the piece's cell. It must differ from the
     * piece's cell, lie on the board, have finished animating, not be colour 5 or 6, and be colour
     * 4 or one of the two active colours.
     */
    public static boolean canMoveTo(int x, int y, int fromX, int fromY) {
        byte tile = getTile(x, y);
        if (x == fromX && y == fromY) {
            return false;
        }
        if (x >= 7 || x < 0 || y < 0 || y >= 7) {
            return false;
        }
        if (tileFrames[x][y] != targetFrames[x][y]) {
            return false;
        }
        if (tile == 6 || tile == 5) {
            return false;
        }
        if (tile == 4) {
            return true;
        }
        byte cell = getFloorColor(x, y);
        if (cell == activeColors[0] || cell == activeColors[1]) {
            return true;
        }
        return false;
    }

    /**
     * Off-board cells return 0, meaning empty.
     */
    public static byte getKind(int x, int y) {
        if (x >= 7 || x < 0 || y < 0 || y >= 7) {
            return 0;
        }
        return cellKinds[x][y];
    }

    /**
     * Reads level resource 17 + lvl: 49 colour bytes then 49 kind bytes, each ordered by row with
     * x varying fastest.
     */
    public void loadLevel(int lvl) {
        byte[] data = readResource(17 + lvl);
        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 7; y++) {
                // Example: cell (2, 3) reads its colour from byte 23 and its kind from byte 72.
                int index = x + (y * 7);
                cellColors[x][y] = data[index];
                cellKinds[x][y] = data[index + 49];
            }
        }
    }

    /**
     * Returns the level's marble total, never less than 1.
     */
    public static int getMaxCount(int lvl) {
        if (marbleTotals[lvl] <= 0) {
            return 1;
        }
        return marbleTotals[lvl];
    }

    /**
     * Clears the best counts, every unlocked flag and the map position.
     */
    public static void resetSaveData() {
        for (int i = 0; i < 36; i++) {
            progress[i] = 0;
        }
        for (int i = 0; i < 8; i++) {
            unlocked[i] = false;
        }
        gridCol = 0;
        gridRow = 0;
        worldIndex = 0;
    }

    /**
     * Adds the 12 levels of one world, from 12 * world to 12 * world + 11, using either best
     * counts or maxima; world 1 covers levels 12 to 23.
     */
    public static int sumCounts(int world, boolean useMax) {
        int sum = 0;
        for (int i = 12 * world; i < 12 * (world + 1); i++) {
            if (useMax) {
                sum += getMaxCount(i);
            } else {
                sum += progress[i];
            }
        }
        return sum;
    }

    /**
     * Advances the marble sway phase through 0 to 3.
     */
    private static void advanceAnim() {
        // An interval of 1 moves the phase on every call, once per play frame.
        int interval = 1;
        animTick++;
        if (animTick >= interval) {
            animTick = 0;
            animPhase++;
            if (animPhase >= 4) {
                animPhase = 0;
            }
        }
    }

    /**
     * True when the cell's floor is one of the active colours; floors outside 0 to 3 give -1 and
     * never match.
     */
    private static boolean isActiveCell(byte kind, int x, int y) {
        if (getFloorColor(x, y) != activeColors[0] && getFloorColor(x, y) != activeColors[1]) {
            return false;
        }
        return true;
    }

    /**
     * Advances the sway phase and marks cells that change every frame: each exit with the cell
     * above it, and each cell on active floor, whose marble sways.
     */
    public static void refreshTiles() {
        advanceAnim();
        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 7; y++) {
                byte kind = cellKinds[x][y];
                // The cell above an exit is marked as well, so it is repainted on the same frame
                // as the exit.
                if (kind == 5) {
                    markTile(x, y - 1);
                    markTile(x, y);
                }
                if (isActiveCell(kind, x, y)) {
                    markTile(x, y);
                }
            }
        }
    }

    /**
     * Marks one cell dirty, ignoring coordinates outside 0 to 6.
     */
    public static void markTile(int x, int y) {
        if (x < 0) {
            return;
        }
        if (x >= 7) {
            return;
        }
        if (y < 0) {
            return;
        }
        if (y >= 7) {
            return;
        }
        dirtyCells[x][y] = 1;
    }

    /**
     * Marks every cell dirty so the next drawGame repaints the whole board.
     */
    public static void fillTiles() {
        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 7; y++) {
                dirtyCells[x][y] = 1;
            }
        }
    }

    /**
     * Clears all dirty marks, and does nothing while dirtyCells has not yet been allocated by
     * initArrays.
     */
    public static void clearTiles() {
        if (dirtyCells != null) {
            for (int x = 0; x < 7; x++) {
                for (int y = 0; y < 7; y++) {
                    dirtyCells[x][y] = 0;
                }
            }
        }
    }
}
