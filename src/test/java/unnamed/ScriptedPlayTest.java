package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One game played through level 1 and 2 in order: each test is a job that the level's scripts carry. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptedPlayTest {
    /**
     * Template numbers passed to Emulator.sprite to find a sprite of the current room; the second
     * argument of Emulator.sprite picks among sprites of that template.
     */
    static final int SLIME = 1, CHARACTER = 2, POTION = 3, GEM = 4, DOOR = 5, EXIT = 6, SHRINE = 7;

    @BeforeClass
    public static void newGame() throws Exception {
        // Runs once for the whole class, so every job below shares the one game started here.
        Emulator.newGame();
    }

    static int items() {
        int count = 0;
        // Slots 55 to 60 of playerData are the six inventory slots and -1 marks an empty slot, so
        // a full inventory gives 6, as job 4 expects.
        for (int slot = 55; slot <= 60; slot++) {
            if (GameScreen.playerData[slot] != -1) {
                count++;
            }
        }
        return count;
    }

    static boolean notice(int id) {
        for (int slot = 0; slot < 5; slot++) {
            // Searches the five message slots, and a notice counts only while its timer is above
            // zero, so a notice that has already faded is not found.
            if (GameScreen.messageIds[slot] == id && GameScreen.messageTimers[slot] > 0) {
                return true;
            }
        }
        return false;
    }

    static void pickUp(final int item) throws Exception {
        // Walks to within 6 of the item, then waits until field 2 of its sprite becomes -1, which
        // marks it as taken.
        Emulator.approach(item, 6);
        Emulator.waitFor("item " + item + " to be taken", new Emulator.Condition() {
            public boolean holds() {
                return GameScreen.sprites[item][2] == -1;
            }
        });
    }

    @Test
    public void job1TalkingShowsTheCharactersLineWhichScrolls() throws Exception {
        // Walks to within 20 of the character and presses fire, which opens the character's text
        // as a list.
        Emulator.approach(Emulator.sprite(CHARACTER, 0), 20);
        Emulator.press(Emulator.key(Canvas.FIRE));
        Emulator.waitForMessage();
        assertTrue(GameScreen.listLines[0].startsWith("Welcome, traveller."));
        // The text must have more lines than visibleRows, or the page turn below would have
        // nothing to scroll.
        assertTrue("longer than the window", GameScreen.listLines.length > GameScreen.visibleRows);
        Emulator.press(Emulator.key(Canvas.FIRE));
        // On an open message, fire turns the page instead of closing it, which moves scrollOffset
        // past 1.
        Emulator.waitFor("fire to turn the page", new Emulator.Condition() {
            public boolean holds() {
                return GameScreen.scrollOffset > 1;
            }
        });
        // Kept so that UP can be checked to move back exactly one line.
        final int page = GameScreen.scrollOffset;
        Emulator.press(Emulator.key(Canvas.UP));
        Emulator.waitFor("up to scroll back a line", new Emulator.Condition() {
            public boolean holds() {
                return GameScreen.scrollOffset == page - 1;
            }
        });
        // Scrolling keeps the message open in state 5, the same state the shrine test waits for.
        assertEquals(5, GameScreen.state);
        Emulator.closeMessage();
    }

    @Test
    public void job2InventoryShowsAndUsesItems() throws Exception {
        final short[] player = GameScreen.playerData;
        // The potion is taken first, then the test waits until player[17] drops below player[18],
        // so that healing has something to show.
        pickUp(Emulator.sprite(POTION, 0));
        // let the slime bite once, then open the inventory with #
        Emulator.waitFor("a bite", new Emulator.Condition() {
            public boolean holds() {
                return player[17] < player[18];
            }
        });
        // Read after the bite, to compare with the value after the potion is used.
        int hurt = player[17];
        // # opens the inventory, which is state 2 with the selection on the first slot, 55, and
        // overlay 4 on screen.
        Emulator.press(Canvas.KEY_POUND);
        Emulator.waitFor("the inventory", new Emulator.Condition() {
            public boolean holds() {
                return GameScreen.state == 2 && GameScreen.selectedSlot == 55;
            }
        });
        assertTrue(GameScreen.overlayImage != null && GameScreen.overlayId == 4);
        // With one item, moving right wraps back to slot 55; lastGameAction back at -1 shows the
        // key has been handled, so the unchanged selection is a real result and not a press that
        // was never read.
        Emulator.press(Emulator.key(Canvas.RIGHT));
        Emulator.waitFor("the selection to wrap round the one item", new Emulator.Condition() {
            public boolean holds() {
                return GameScreen.lastGameAction == -1 && GameScreen.selectedSlot == 55;
            }
        });
        // Inventory slots hold sprite indices, and field 0 of an item sprite is 256 plus its
        // template, here 256 + 3 = 259 for the potion.
        final int potion = player[55];
        assertEquals(256 + POTION, GameScreen.sprites[potion][0]);
        Emulator.press(Emulator.key(Canvas.FIRE));
        Emulator.waitForPlay();
        assertTrue("healed: " + hurt + " -> " + player[17], player[17] > hurt);
        Emulator.waitFor("the potion to be used up", new Emulator.Condition() {
            public boolean holds() {
                // Using the potion frees or reuses its sprite, so either a null entry or a
                // different field 0 counts as used up.
                return GameScreen.sprites[potion] == null || GameScreen.sprites[potion][0] != 256 + POTION;
            }
        });
        assertEquals(0, items());
        // # also opens an empty inventory, and a second # closes it and returns to play.
        Emulator.press(Canvas.KEY_POUND);
        Emulator.waitFor("the inventory", new Emulator.Condition() {
            public boolean holds() {
                return GameScreen.state == 2;
            }
        });
        Emulator.press(Canvas.KEY_POUND);
        Emulator.waitForPlay();
    }

    @Test
    public void job3ItemsArePickedUpWithANotice() throws Exception {
        // Kills the slime, then takes three gems and a potion of room 0 in this order; job 2 used
        // up its potion, so the count starts at 0.
        Emulator.killSlime();
        int[] templates = {GEM, GEM, POTION, GEM};
        for (int i = 0; i < templates.length; i++) {
            int item = Emulator.sprite(templates[i], 0);
            short[] sprite = GameScreen.sprites[item];
            pickUp(item);
            assertEquals(i + 1, items());
            // The pickup notice id is field 13 shifted left by 8, plus field 16 of the item's
            // sprite; fields 1 and 5, for example, give 256 + 5 = 261.
            assertTrue(notice((sprite[13] << 8) + sprite[16]));
        }
        // Only the three gems add money, 3 × 10 = 30, while the potion goes into the inventory.
        assertEquals("each gem is 10 money", 30, GameScreen.playerData[50]);
    }

    static byte[] savedGame() throws Exception {
        // With false the store is not created, so this fails unless the game has saved; in record
        // 1, byte 1 holds the level index and byte 2 the room, as the jobs below read them.
        RecordStore store = RecordStore.openRecordStore("game", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    /** Walks into the door and waits for play in the room it leads to, once the room's fade has begun and ended. */
    static void enter(final int room, int door) throws Exception {
        // Doors are entered by walking to within 4 of them; the condition also needs busy false
        // and nextState -1, so a room that is shown but still fading does not count.
        Emulator.approach(door, 4);
        Emulator.waitFor("room " + room, new Emulator.Condition() {
            public boolean holds() {
                return GameScreen.currentRoom == room && GameScreen.state == 1 && !GameScreen.busy && GameScreen.nextState == -1;
            }
        });
    }

    @Test
    public void job4DoorsLeadToTheHouseAndBackAndSave() throws Exception {
        final short[] player = GameScreen.playerData;
        // Door 0 of room 0 leads into room 1; levelEntry is read right after entering, and the
        // player's position back in room 0 must match it later.
        enter(1, Emulator.sprite(DOOR, 0));
        final int enteredX = GameScreen.levelEntry[0];
        final int enteredY = GameScreen.levelEntry[1];
        int enteredFacing = GameScreen.levelEntry[2];
        // Room 1 puts the player at 80, 96.
        assertEquals(80, player[3]);
        assertEquals(96, player[4]);
        byte[] saved = savedGame();
        // Entering the room saved the game, and byte 1 holds level index 0, which is level 1.
        assertEquals("the save names level 1", 0, saved[1]);
        // two gems fill the inventory; the third gives the full notice and stays
        pickUp(Emulator.sprite(GEM, 1));
        pickUp(Emulator.sprite(GEM, 1));
        assertEquals(6, items());
        int third = Emulator.sprite(GEM, 1);
        Emulator.approach(third, 6);
        // Notice -3 is the full-inventory notice, and the third gem's field 2 stays 1 instead of
        // turning into the -1 of a taken item.
        Emulator.waitFor("the full notice", new Emulator.Condition() {
            public boolean holds() {
                return notice(-3);
            }
        });
        assertEquals(1, GameScreen.sprites[third][2]);
        // back out: the player stands where it entered, facing the other way
        enter(0, Emulator.sprite(DOOR, 1));
        assertEquals(enteredX, player[3]);
        assertEquals(enteredY, player[4]);
        // Facing takes eight values and leaving turns it halfway round, so facing 6 becomes (6 +
        // 4) % 8 = 2.
        assertEquals((enteredFacing + 4) % 8, player[11]);
        assertEquals("the save names room 1", 1, savedGame()[2]);
    }

    @Test
    public void job5TheShrineShakesWaitsGivesRandomPointsAndSaves() throws Exception {
        enter(1, Emulator.sprite(DOOR, 0));
        int shrine = Emulator.sprite(SHRINE, 1);
        final short[] sprite = GameScreen.sprites[shrine];
        // Score and camera are read before the shrine is used; shook is a one-element array so
        // that the anonymous condition can set it.
        int score = GameEngine.shownScore;
        final int cameraX = GameScreen.cameraX;
        final boolean[] shook = {false};
        Emulator.approach(shrine, 22);
        // fire stays down while the shake runs: the shake holds the game's loop, which press would wait for
        Emulator.game().keyPressed(Emulator.key(Canvas.FIRE));
        Emulator.waitFor("the shrine's text", new Emulator.Condition() {
            public boolean holds() {
                shook[0] |= GameScreen.cameraX != cameraX;
                // A change of cameraX at any poll shows the shake; the text counts only once
                // inputDelay has run out and some rows are visible.
                return GameScreen.state == 5 && GameScreen.inputDelay <= 0 && GameScreen.visibleRows > 0;
            }
        });
        Emulator.game().keyReleased(Emulator.key(Canvas.FIRE));
        assertTrue("the screen shook", shook[0]);
        assertEquals("The shrine rumbles and grants you points.", GameScreen.listLines[0] + " " + GameScreen.listLines[1]);
        int points = GameEngine.shownScore - score;
        // The points are random between 5 and 14, so only the range is checked.
        assertTrue("5 to 14 points: " + points, points >= 5 && points <= 14);
        assertTrue(notice((sprite[13] << 8) + sprite[16]));
        Emulator.closeMessage();
        // saved with the shrine's flag (bool variable 30) set; a second use only says it is spent
        byte[] saved = savedGame();
        // Bool variable 30 lies in byte 30 >> 3 = 3 of the bool area, at bit 30 & 7 = 6, and the
        // area starts at offset 6 + 512 of the record, giving byte 521.
        assertEquals(1 << 6, saved[6 + 512 + 3] & 1 << 6);
        Emulator.approach(shrine, 22);
        Emulator.press(Emulator.key(Canvas.FIRE));
        Emulator.waitForMessage();
        assertEquals("The shrine is silent now.", GameScreen.listLines[0]);
        Emulator.closeMessage();
        // The spent shrine adds no points.
        assertEquals(score + points, GameEngine.shownScore);
        // Returns to room 0, where job 6 looks up the exit.
        enter(0, Emulator.sprite(DOOR, 1));
    }

    @Test
    public void job6TheExitsLeadToLevel2AndToTheEnd() throws Exception {
        Emulator.approach(Emulator.sprite(EXIT, 0), 4);
        Emulator.waitFor("the loading screen, then play", new Emulator.Condition() {
            // A field of the anonymous condition, so it keeps its value across polls: once the
            // loading screen has been seen (state 0, or state 9 with transition 8), every later
            // poll checks the percentage, and the wait ends at play.
            boolean loading;

            public boolean holds() {
                int percent = GameScreen.loadProgress;
                loading |= GameScreen.state == 0 || GameScreen.state == 9 && GameScreen.transitionType == 8;
                assertTrue(percent + "% on the loading screen", !loading || percent >= 0 && percent <= 100);
                return loading && GameScreen.state == 1;
            }
        });
        Emulator.waitForPlay();
        assertEquals(1, GameScreen.levelIndex);
        assertEquals(0, GameScreen.currentRoom);
        // The new level starts with an empty inventory, and the save made on the level change
        // holds level index 1.
        assertEquals(0, items());
        assertEquals("saved on the level change", 1, savedGame()[1]);
        Emulator.killSlime();
        Emulator.approach(Emulator.sprite(EXIT, 0), 4);
        // Level 2's exit ends the game, first with the end screen (state 9, transition 0, overlay
        // 2) and then the about pages (transition 4, from page 0).
        Emulator.waitFor("the end screen", new Emulator.Condition() {
            public boolean holds() {
                return GameScreen.state == 9 && GameScreen.transitionType == 0 && GameScreen.overlayId == 2;
            }
        });
        Emulator.waitFor("the about pages", new Emulator.Condition() {
            public boolean holds() {
                return GameScreen.state == 9 && GameScreen.transitionType == 4 && GameScreen.helpPage == 0;
            }
        });
        List menu = Emulator.menu();
        // After the end, the menu's first entry is New game and not Continue.
        assertEquals("the game is over: no Continue", "New game", menu.getString(0));
    }
}
