package unnamed;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator's Headless, in this JVM, and drives it by keys and ticks.
 */
public abstract class GameTestBase {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    @BeforeClass
    public static void startMidlet() throws Exception {
        if (XMidlet.canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] { "--appclassloader", "system", "unnamed.XMidlet" });
        }
        long end = System.currentTimeMillis() + 20000;
        while ((XMidlet.display == null || Game.tick < 2) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    static Game game() {
        return XMidlet.canvas;
    }

    /** Presses and releases a key, as the phone would. */
    static void key(int code) {
        game().keyPressed(code);
        game().keyReleased(code);
        ticks(1);
    }

    /** Holds a key down for n ticks. */
    static void hold(int code, int n) {
        game().keyPressed(code);
        ticks(n);
        game().keyReleased(code);
    }

    static void ticks(int n) {
        int until = Game.tick + n;
        long end = System.currentTimeMillis() + 60L * n + 5000;
        while (Game.tick < until && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
            }
        }
        // The tick that was counted may still be running; its end releases the canvas.
        synchronized (game()) {
        }
    }

    /** Runs a piece of the game's own work between two ticks. */
    static void atomically(Runnable r) {
        synchronized (game()) {
            r.run();
        }
    }

    static void newGame() {
        atomically(new Runnable() {
            public void run() {
                Game.showTitle();
                Game.newGame();
            }
        });
        ticks(2);
    }

    /** Puts the hero at a position between two ticks, recording the cell he stands on. */
    static void placeHero(final int x, final int y) {
        atomically(new Runnable() {
            public void run() {
                Game.heroes[0].offsetX = x;
                Game.heroes[0].offsetY = y;
                Game.moveOccupancy(x, y, 0, 0);
            }
        });
    }

    static Actor actor(int row) {
        for (int i = 1; i < Game.actors.size(); i++) {
            Actor a = (Actor) Game.actors.elementAt(i);
            if (a.roleId == row) {
                return a;
            }
        }
        return null;
    }

    static int num(int digit) {
        return Canvas.KEY_NUM0 + digit;
    }
}
