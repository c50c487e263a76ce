package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Saves in one run of the game and continues in the next: two JVMs with record stores in files under one home. */
public class ContinueTest {
    static final int POTION = 3, DOOR = 5;

    /** The first run: takes a potion, fights the slime off the way, goes into the house and out again (both room changes
     * save), then quits with the number of items it holds (the way may pass over a gem) as its exit status. */
    public static void main(String[] args) throws Exception {
        // 101 stays if a step throws and 100 means no save was made, so the test's check of 1 to 6
        // items rejects both.
        int status = 101;
        try {
            Emulator.start("file");
            Emulator.newGame();
            ScriptedPlayTest.pickUp(Emulator.sprite(POTION, 0));
            Emulator.killSlime();
            ScriptedPlayTest.enter(1, Emulator.sprite(DOOR, 0));
            ScriptedPlayTest.enter(0, Emulator.sprite(DOOR, 1));
            status = GameScreen.hasSave ? ScriptedPlayTest.items() : 100;
        } finally {
            // Exits whatever happens, so the parent's waitFor always gets a status back, even when
            // a step throws.
            System.exit(status);
        }
    }

    @Test
    public void continueLoadsTheSavedLevelRoomPlayerInventoryAndVariables() throws Exception {
        int items = Emulator.firstRun(ContinueTest.class);
        // At least the potion, and never more than the six inventory slots.
        assertTrue("saved, with the potion: " + items, items >= 1 && items <= 6);
        Emulator.start("file");
        assertEquals("Continue", Emulator.menu().getString(0));
        Emulator.choose("Continue");
        Emulator.waitForPlay();
        short[] player = GameScreen.playerData;
        assertEquals(0, GameScreen.levelIndex);
        assertEquals("the room left last", 1, GameScreen.currentRoom);
        // The saved position is checked, not the door's: x within 11 of 80, y below 96.
        assertTrue("where it was before the door: " + player[3] + "," + player[4], Math.abs(player[3] - 80) < 12 && player[4] > 96);
        // Slot 55 is the first inventory slot, and 256 + template marks a sprite made from that
        // template.
        assertEquals(256 + POTION, GameScreen.sprites[player[55]][0]);
        assertEquals(items, ScriptedPlayTest.items());
        assertTrue("the potion's flag", GameEngine.getBoolVariable(10));
        assertEquals("the taken potion is not placed again", 1, count(POTION, 0));
    }

    /**
     * Unlike Emulator.sprite, this counts sprites whatever their [42] holds.
     */
    static int count(int template, int room) {
        int count = 0;
        for (int i = 0; i < GameScreen.sprites.length; i++) {
            short[] sprite = GameScreen.sprites[i];
            if (sprite != null && sprite[0] == 256 + template && sprite[2] == room) {
                count++;
            }
        }
        return count;
    }
}
