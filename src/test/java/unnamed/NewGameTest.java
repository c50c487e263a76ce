/*
 * Chooses New game and samples the loading progress while the level loads. It then checks the
 * first room: level 0, room 0, a map 40 tiles wide and wider than the view, the player, exactly
 * one enemy, and loaded tile and map images.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void loadsTheFirstRoomWithThePlayerAndAnEnemy() throws Exception {
        Emulator.start();
        Emulator.choose("New game");
        final int[] seen = new int[2];
        Emulator.waitFor("the loading screen to count up", new Emulator.Condition() {
            public boolean holds() {
                if (GameScreen.state == 0 || GameScreen.state == 9) {
                    // Each poll in state 0 or 9 counts a progress strictly between 0 and 100 in
                    // seen[0] and any other value in seen[1]. Only seen[0] is asserted, so the
                    // screen must be caught mid-way at least once.
                    seen[GameScreen.loadProgress > 0 && GameScreen.loadProgress < 100 ? 0 : 1]++;
                }
                return GameScreen.state == 1 && GameScreen.playerData != null;
            }
        });
        assertTrue("a progress between 0 and 100 is shown", seen[0] > 0);
        Emulator.waitForPlay();
        assertEquals(0, GameScreen.levelIndex);
        assertEquals(0, GameScreen.currentRoom);
        assertEquals(40, GameScreen.mapTilesX);
        assertTrue("the map is larger than the view", GameScreen.mapWidth > GameScreen.viewWidth);
        // [1] holds the sprite type: 1 for the player here and 3 for the enemies counted below.
        assertEquals(1, GameScreen.playerData[1]);
        assertEquals(1000, GameScreen.playerData[20]);
        int enemies = 0;
        for (int i = 0; i < GameScreen.sprites.length; i++) {
            short[] sprite = GameScreen.sprites[i];
            if (sprite != null && sprite[1] == 3 && sprite[2] == 0) {
                enemies++;
            }
        }
        assertEquals(1, enemies);
        assertTrue(GameScreen.tileImages != null && GameScreen.mapImage != null);
    }
}
