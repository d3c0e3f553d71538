/*
 * Tests the field screen by driving the running game with the base class's key presses, held keys
 * and tick waits, then reading its static state: starting a game, walking with the camera
 * following, where a frame lands under a forced draw mode, walls, and the exit to the second map
 * and back. Reads of moving state come after ticks or inside atomically, which holds the canvas
 * lock so no tick runs in between.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Walk: the map, the hero, the camera, walls and the exit.
 */
public class FieldTest extends GameTestBase {

    @Test
    public void newGameShowsTheHeroOnTheFirstMap() {
        // FIRE from whatever screen start-up left, then two ticks, after which the test expects
        // the field with map 0 loaded and no menu panel open.
        key(FIRE);
        ticks(2);
        assertEquals(Game.STATE_FIELD, Game.state);
        assertEquals(0, Game.mapIndex);
        assertSame(Game.heroes[0], Game.actors.elementAt(0));
        assertEquals(0, Game.heroes[0].roleId);
        assertEquals(20 * 16, Game.mapWidth);
        assertNotNull(Game.shadowImage);
        assertNotNull(actor(3));
        assertEquals(0, MenuPanel.panels.size());
    }

    @Test
    public void arrowsWalkTheHeroAndTheCameraFollows() {
        newGame();
        Actor hero = Game.heroes[0];
        int x = hero.offsetX;
        int camera = Game.cameraX;
        // Twenty held ticks but only 19 steps required, leaving room for one tick without
        // movement.
        hold(RIGHT, 20);
        ticks(2);
        assertTrue(hero.offsetX >= x + 19 * hero.getStep());
        assertEquals(0, hero.mirrored);
        // For example, with a 240-pixel screen and the hero at x 200, the camera is 120 - 200 =
        // -80; while the hero is left of mid-screen it stays 0.
        assertEquals("the view scrolls with him", Math.min(0, GameCanvas.screenWidth / 2 - hero.offsetX), Game.cameraX);
        assertTrue(Game.cameraX < camera);
        assertEquals(-Game.cameraX, Game.tileMap.offsetX);
        hold(LEFT, 2);
        assertEquals(1, hero.mirrored);
        final int[] offset = new int[2];
        atomically(new Runnable() {
            public void run() {
                // Far more than the map allows, so both offsets are expected to stop at map size
                // minus screen size.
                Game.tileMap.scrollBy(1000, 1000);
                offset[0] = Game.tileMap.offsetX;
                offset[1] = Game.tileMap.offsetY;
            }
        });
        assertEquals(Game.mapWidth - GameCanvas.screenWidth, offset[0]);
        assertEquals("past the right edge the map still scrolls down", Game.mapHeight - GameCanvas.screenHeight, offset[1]);
    }

    @Test
    public void aFrameDrawnInAModeLandsWhereTheForcedModePutsIt() {
        newGame();
        final Actor hero = Game.heroes[0];
        final int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight;
        final int[][] shots = new int[2][w * h];
        atomically(new Runnable() {
            public void run() {
                for (int k = 0; k < 2; k++) {
                    Image shot = Image.createImage(w, h);
                    // Pass 0 forces mode 1 while asking for mode 0, pass 1 forces nothing and asks
                    // for mode 1; equal pixels mean the forced mode wins.
                    hero.forcedMode = 1 - k;
                    hero.drawFrameParts(shot.getGraphics(), 80, 80, hero.curFrame, hero.image, k);
                    shot.getRGB(shots[k], 0, w, 0, 0, w, h);
                }
                hero.forcedMode = 0;
            }
        });
        assertArrayEquals(shots[0], shots[1]);
    }

    @Test
    public void wallsStopTheHero() {
        newGame();
        Actor hero = Game.heroes[0];
        placeHero(24, 40);
        hold(LEFT, 8);
        assertTrue("the left wall ends at x 16", hero.offsetX >= 16);
        hold(UP, 10);
        assertTrue(hero.offsetY >= 16);
        // Pressed into the top-left corner, a 10-pixel move in direction 3 is expected to be
        // refused and in direction 2 allowed.
        assertFalse(Game.canMoveDist(hero, 3, 10));
        assertTrue(Game.canMoveDist(hero, 2, 10));
    }

    @Test
    public void theExitLoadsTheSecondMapAndLeadsBack() {
        newGame();
        Actor hero = Game.heroes[0];
        // Just short of the right edge of the 320-pixel first map, so four ticks right reach the
        // exit.
        placeHero(296, 136);
        hold(RIGHT, 4);
        ticks(2);
        assertEquals(1, Game.mapIndex);
        assertEquals(2, Game.levelCount);
        assertEquals(12 * 16, Game.mapWidth);
        assertSame(hero, Game.actors.elementAt(0));
        Actor slime = actor(4);
        // Expected attack is a base of 6 plus twice levelAtkBonus; the tier term is multiplied by
        // 0.
        assertEquals("enemies grow with the map's level", 6 + Game.levelAtkBonus * 2 + Game.tierAtkBonus * 0, slime.attack);
        hold(LEFT, 6);
        ticks(2);
        assertEquals(0, Game.mapIndex);
        assertTrue(hero.offsetX > 250);
    }
}
