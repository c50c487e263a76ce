/*
 * Starts a new game, walks the player up to the enemy and then does nothing, so the enemy keeps
 * biting until the game over screen shows. It then checks the HP bar and that the main menu offers
 * no Continue. Emulator's shared game is reused when one is already running.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class DeathTest {
    @Test
    public void theEnemyKillsThePlayerAndTheGameEnds() throws Exception {
        Emulator.newGame();
        final short[] player = GameScreen.playerData;
        int fullHealth = player[17];
        Emulator.approach(FightTest.enemy(), 22);
        final int[] lowest = {fullHealth};
        Emulator.waitFor("the game over screen", new Emulator.Condition() {
            public boolean holds() {
                // The minimum is taken on every 20 ms poll, so a drop to zero or below still
                // counts if later polls see another value.
                lowest[0] = Math.min(lowest[0], player[17]);
                return GameScreen.state == 9 && GameScreen.overlayId == 3;
            }
        });
        assertTrue("the HP went down to zero", lowest[0] <= 0 && fullHealth > 0);
        assertTrue(GameScreen.hpBarFill < GameScreen.hpBarWidth);
        List menu = Emulator.menu();
        for (int i = 0; i < menu.size(); i++) {
            assertTrue(!menu.getString(i).equals("Continue"));
        }
        assertEquals("New game", menu.getString(0));
    }
}
