/*
 * Fights the first room's enemy until it dies, using Emulator.strike, and checks that a hit shows
 * a damage number and a health bar. It then checks that the kill's points bring up the level-up
 * text and that the player reaches level 2 with the stats the text names.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class FightTest {
    /**
     * Returns the index of the first sprite whose type field [1] is 3, the type NewGameTest counts
     * as an enemy, or -1 if there is none.
     */
    static int enemy() {
        for (int i = 0; i < GameScreen.sprites.length; i++) {
            if (GameScreen.sprites[i] != null && GameScreen.sprites[i][1] == 3) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void killingTheEnemyGivesPointsAndALevel() throws Exception {
        Emulator.newGame();
        final int enemy = enemy();
        final short[] target = GameScreen.sprites[enemy];
        final short[] player = GameScreen.playerData;
        int fullHealth = target[17];
        boolean numberShown = false;
        boolean barShown = false;
        // As RulesTest shows, 1001 in [20] marks an enemy that is dying. The loop also stops when
        // play stops.
        while (GameScreen.state == 1 && target[20] != 1001) {
            int health = target[17];
            Emulator.strike(enemy);
            // Only a strike that lowered the health is counted, so the number and the bar are
            // looked for straight after a hit.
            if (target[17] < health) {
                numberShown |= GameScreen.effectCount > 0;
                barShown |= GameScreen.healthBarCount > 0;
            }
        }
        assertTrue(numberShown);
        assertTrue(barShown);
        assertTrue(target[17] <= 0 && fullHealth > 0);
        // the enemy's death gives its points, which reach the next level: the level-up text waits for fire
        Emulator.waitFor("the level-up text", new Emulator.Condition() {
            public boolean holds() {
                return GameScreen.state == 5 && GameScreen.inputDelay <= 0;
            }
        });
        assertEquals(10, GameEngine.shownScore);
        assertEquals("Level 2! Attack +4, defence +2, life +4.", GameScreen.listLines[0] + " " + GameScreen.listLines[1]);
        Emulator.press(Emulator.key(Canvas.FIRE));
        Emulator.waitForPlay();
        // The new level in [49] and [54] is waited for after play resumes rather than asserted at
        // once.
        Emulator.waitFor("level 2 after the text", new Emulator.Condition() {
            public boolean holds() {
                return player[49] == 1 && player[54] == 1;
            }
        });
        // [45] is the defence that RulesTest's damage rule subtracts. [17] equals [18], so the
        // level-up leaves the player at full health.
        assertEquals(6, player[44]);
        assertEquals(5, player[45]);
        assertEquals(9, player[18]);
        assertEquals(9, player[17]);
        assertEquals(1, player[54]);
        assertTrue(GameScreen.sprites[enemy] == null || GameScreen.sprites[enemy] != target);
    }
}
