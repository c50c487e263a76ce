/*
 * Starts a fresh game and checks that each of eight keys moves the player in its own direction. It
 * then walks left into the wall at the map's edge, and right until the camera scrolls.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class WalkTest {
    @Test
    public void walksInEightDirectionsStopsAtWallsAndScrolls() throws Exception {
        Emulator.newGame();
        short[] player = GameScreen.playerData;
        // Moves the player down and then right from its start, before the direction checks.
        Emulator.hold(Emulator.key(Canvas.DOWN), 600L);
        Emulator.hold(Emulator.key(Canvas.RIGHT), 300L);
        // keys: the four arrows, then 1, 3, 7 and 9 for the diagonals
        int[][] moves = {{Emulator.key(Canvas.UP), 0, -1}, {Emulator.key(Canvas.DOWN), 0, 1}, {Emulator.key(Canvas.LEFT), -1, 0},
                {Emulator.key(Canvas.RIGHT), 1, 0}, {Canvas.KEY_NUM1, -1, -1}, {Canvas.KEY_NUM9, 1, 1}, {Canvas.KEY_NUM3, 1, -1},
                {Canvas.KEY_NUM7, -1, 1}};
        for (int i = 0; i < moves.length; i++) {
            int x = player[3];
            int y = player[4];
            Emulator.hold(moves[i][0], 250L);
            // The pause lets the held movement end before the position is read; only the sign of
            // each change is compared.
            Thread.sleep(100L);
            assertEquals("x after key " + moves[i][0], moves[i][1], Integer.signum(player[3] - x));
            assertEquals("y after key " + moves[i][0], moves[i][2], Integer.signum(player[4] - y));
        }
        // the wall at the left edge of the map stops the player
        Emulator.hold(Emulator.key(Canvas.LEFT), 2500L);
        int stopped = player[3];
        Emulator.hold(Emulator.key(Canvas.LEFT), 500L);
        assertEquals(stopped, player[3]);
        // The stop must be at least one tile width from the left and below 30, so the player halts
        // beside the wall tile and not inside it.
        assertTrue("stopped at the wall, not in it: " + stopped, stopped >= GameScreen.tileSize && stopped < 30);
        // the view follows the player across the larger map
        assertEquals(0, GameScreen.cameraX);
        Emulator.hold(Emulator.key(Canvas.RIGHT), 2500L);
        Thread.sleep(300L);
        assertTrue("moved right: " + player[3], player[3] > 100);
        assertTrue("the view scrolled: " + GameScreen.cameraX, GameScreen.cameraX > 0);
    }
}
