import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelRulesTest {

    @BeforeClass
    public static void startTheGame() throws Exception {
        Levels.start();
    }

    @Test
    public void theBallRollsOnTheTerrainUpARampAndStopsAtAWall() throws Exception {
        // level 4, first row: grass, a ramp up one step (128) at x 5, a plateau, a wall at x 9
        Levels.open(4);
        Ball ball = GameCanvas.player;
        int wall = GameCanvas.mapOrigins[0][0] + 9 * 256;
        GameCanvas.instance.keyPressed('9');
        int highest = 0;
        for (int i = 0; i < 60; i++) {
            Thread.sleep(50);
            assertTrue(ball.position[0] < wall);
            highest = Math.max(highest, ball.position[2]);
        }
        GameCanvas.instance.keyReleased('9');
        Thread.sleep(300);
        int[] p = ball.position;
        assertEquals(128, highest);
        assertEquals(GameCanvas.surfaceHeight(0, p[0], p[1]), p[2]);
        assertEquals(8, (p[0] - GameCanvas.mapOrigins[0][0]) >> 8);
        assertTrue(ball.bounces > 0);
        assertEquals(2, ball.state);
    }

    @Test
    public void aLowWallStopsTheBallTillItHopsAndABridgeCarriesItOverAHole() throws Exception {
        // level 9: a low wall (a quarter tile high) at 1..2, 3; a bridge (a layer patch over a
        // hole) at 3..4, 5
        Levels.open(9);
        Ball ball = GameCanvas.player;
        int wall = GameCanvas.mapOrigins[0][1] + 3 * 256;
        Levels.steerTo(Levels.tile(1, 2), 64);
        GameCanvas.instance.keyPressed('7');
        Thread.sleep(1000);
        assertTrue(ball.position[1] < wall);
        GameCanvas.instance.keyPressed('#');
        Thread.sleep(100);
        GameCanvas.instance.keyReleased('#');
        Thread.sleep(1500);
        GameCanvas.instance.keyReleased('7');
        assertTrue(ball.position[1] > wall + 256);
        Levels.steerTo(Levels.tile(2, 5), 64);
        Levels.steerTo(Levels.tile(4, 5), 64);
        assertEquals(2, ball.state);
        assertEquals(0, ball.livesLost);
    }

    @Test
    public void aFallCostsALifeAndPutsTheBallBackAtItsCheckPoint() throws Exception {
        // level 3: a hole at x 3..5, y 3..5 with a rail on its side x = 3; the start (check
        // point 0) at 1, 1: over the hole's edge from above
        Levels.open(3);
        Ball ball = GameCanvas.player;
        Levels.steerTo(Levels.tile(4, 2), 96);
        Levels.steerTo(Levels.tile(4, 4), 96);
        assertEquals(14, ball.state);
        assertEquals(0, ball.livesLost);
        int[] start = GameCanvas.checkPointPosition(0);
        long end = System.currentTimeMillis() + 5000;
        while (ball.state == 14 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertEquals(1, ball.livesLost);
        assertEquals(start[0], ball.position[0]);
        assertEquals(start[1], ball.position[1]);
        assertEquals(2, GameCanvas.gameState);
        // a ball falling at the map's far corner: the front tiles around it stop at the map's edge
        Ball corner = new Ball();
        corner.state = 14;
        corner.posX = GameCanvas.mapCols * 8 - GameCanvas.offsetX - 4;
        corner.posY = GameCanvas.mapRows * 8 - GameCanvas.offsetY - 4;
        Emulator.call("drawSpriteTiles", new Class[] {Graphics.class, Ball.class},
                new Object[] {Image.createImage(128, 149).getGraphics(), corner});
    }

    @Test
    public void pickUpsRaiseTheirCountsAndComeBackOnANewStart() throws Exception {
        // level 6: a coin at 8, 1 and 4, 5; a gem at 5, 3; a star at 3, 6
        Levels.open(6);
        Ball ball = GameCanvas.player;
        Levels.steerTo(Levels.tile(3, 6), 96);
        Thread.sleep(200);
        assertEquals(0, ball.coinsCollected);
        assertEquals(1, ball.starsCollected);
        assertEquals(1, ball.stars);
        Levels.steerTo(Levels.tile(4, 5), 96);
        Thread.sleep(200);
        assertEquals(1, ball.coinsCollected);
        assertEquals(1, ball.coins);
        assertEquals(0, ball.gems);
        int dead = 0;
        for (int i = 0; i < Stage.spriteCount; i++) {
            dead += Stage.sprites[i].dead ? 1 : 0;
        }
        assertEquals(2, dead);
        for (int i = 0; i < GameCanvas.visibleCount; i++) {
            assertFalse(GameCanvas.visibleSprites[i].dead);
        }
        // a HUD row slid out (shown state) is still drawn where it went, past the screen's right
        GameCanvas.slotStates[1] = GameCanvas.STATE_OUT;
        Image image = Image.createImage(180, 149);
        Emulator.call("drawSlot", new Class[] {Graphics.class, int.class},
                new Object[] {image.getGraphics(), new Integer(1)});
        int[] rgb = new int[52 * 149];
        image.getRGB(rgb, 0, 52, 128, 0, 52, 149);
        int drawn = 0;
        for (int i = 0; i < rgb.length; i++) {
            drawn += (rgb[i] & 0xffffff) != 0xffffff ? 1 : 0;
        }
        assertTrue(drawn > 0);
    }

    @Test
    public void spritesAreDrawnBackToFront() throws Exception {
        Levels.open(2);
        Cursor[] sprites = GameCanvas.allSprites;
        for (int i = 1; i < sprites.length; i++) {
            // the sort never leaves a sprite after one that lies in front of it
            assertTrue(sprites[i].compareDepth(sprites[i - 1]) != 1);
        }
        // the goal lies flat: drawn before the coins whatever their depth
        Cursor goal = null;
        Cursor coin = null;
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i].animId == Cursor.GOAL) {
                goal = sprites[i];
            } else if (sprites[i].animId == Cursor.COIN && coin == null) {
                coin = sprites[i];
            }
        }
        assertEquals(1, goal.compareDepth(coin));
        assertEquals(-1, coin.compareDepth(goal));
        // the ball, at the start, lies behind the coins nearer the viewer
        assertEquals(1, GameCanvas.player.compareDepth(coin));
        // an object at the same depth as another: the sort ends, the goal still first
        Cursor twin = new Cursor();
        twin.baseValue = coin.baseValue;
        twin.depth = coin.depth;
        twin.posX = coin.posX;
        final Cursor[] tied = {twin, coin, goal};
        Thread sort = new Thread() {
            public void run() {
                try {
                    Emulator.call("sortSprites", new Class[] {Cursor[].class, int.class, int.class},
                            new Object[] {tied, new Integer(0), new Integer(2)});
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        sort.setDaemon(true);
        sort.start();
        sort.join(5000);
        assertFalse(sort.isAlive());
        assertSame(goal, tied[0]);
    }

    @Test
    public void aTimedLevelRunsOutIntoTheQuestion() throws Exception {
        Levels.open(4);
        assertEquals(0, GameCanvas.player.coins);
        // one second left on the clock: after it, one coin a second, none left
        GameCanvas.timeLeft = 1000;
        Emulator.waitForState(7, 5000);
        assertEquals(8, GameCanvas.menuScreen);
    }
}
