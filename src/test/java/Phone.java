import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the game once a test JVM in the headless MicroEmulator, as the README starts it in the
 * window, and drives it by key presses on its canvas.
 */
class Phone {

    static final int SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int UP = '2', LEFT = '4', JUMP = '5', RIGHT = '6', DOWN = '8', SKIP = '0';

    static RexGame game;

    static void start() {
        if (game == null) {
            Headless.main(new String[] {"--appclassloader", "system", "HostGame"});
            game = HostGame.canvas;
            waitFor("title", () -> RexGame.state == 10, 10000);
        }
    }

    static void press(int... keys) {
        for (int key : keys) {
            game.keyPressed(key);
            sleep(150);
            game.keyReleased(key);
            sleep(150);
        }
    }

    static void hold(int key, int ms) {
        game.keyPressed(key);
        sleep(ms);
        game.keyReleased(key);
        sleep(150);
    }

    /** From any state to the main menu, by the keys each screen answers to. */
    static void toMenu() {
        for (int i = 0; i < 15 && RexGame.state != 20; i++) {
            int state = RexGame.state;
            if (state == 10 || state == 60 || state == 140) {
                press(SELECT);
            } else if (state == 40) {
                press(DOWN, DOWN, SELECT);
            } else if (state == 50 || state == 120) {
                press(SKIP, RIGHT_SOFT);
            } else {
                press(RIGHT_SOFT);
            }
            sleep(100);
        }
        waitFor("main menu", () -> RexGame.state == 20, 2000);
    }

    /** Moves down the main menu to item (0 to 6) and confirms it. */
    static void openMenuItem(int item) {
        toMenu();
        for (int i = 0; i < 7 && selectedItem() != item; i++) {
            press(DOWN);
        }
        press(SELECT);
    }

    static int selectedItem() {
        return (Integer) field("selectedItem");
    }

    /** A private static of RexGame, such as the map walker's moving flag. */
    static Object field(String name) {
        try {
            java.lang.reflect.Field field = RexGame.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** From the menu to the map with its opening scenes marked as seen, the walker on a cell. */
    static void toMap(int world, int col, int row) {
        toMenu();
        RexGame.unlocked[0] = RexGame.unlocked[2] = RexGame.unlocked[4] = true;
        RexGame.worldIndex = world;
        RexGame.gridCol = col;
        RexGame.gridRow = row;
        openMenuItem(0);
        waitFor("map", () -> RexGame.state == 50, 2000);
    }

    /** On the map, drops into the level under the walker and waits for the drop-in's bounces. */
    static void enterLevel(int world, int col, int row) {
        toMap(world, col, row);
        press(SELECT);
        waitFor("level after the drop-in", () -> RexGame.state == 1, 8000);
    }

    /** In a level, presses key until the piece stands on cell (x, y). */
    static void walk(int key, int x, int y) {
        for (int i = 0; i < 8 && !(RexGame.pieceCellX == x && RexGame.pieceCellY == y); i++) {
            press(key);
            sleep(250);
        }
        waitFor("piece on " + x + "," + y + " not " + RexGame.pieceCellX + "," + RexGame.pieceCellY,
                () -> RexGame.pieceCellX == x && RexGame.pieceCellY == y, 500);
    }

    static void waitFor(String what, BooleanSupplier condition, int ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what + ", state " + RexGame.state, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
