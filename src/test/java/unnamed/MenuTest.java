/*
 * Runs five jobs against one game that is started once. JUnit sorts them by name, which is why
 * they are called job1 to job5. Each job starts where the previous one left the game, so the order
 * matters. job1 starts play and pauses it, job2 toggles the HUD while playing, and job3 and job4
 * begin from the menu. job5 exits, which ends the MIDlet for the rest of the run.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emulator.BoidsMIDlet;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The main menu's jobs, in one run of the game: pause and resume, instructions, about, the HUD key, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void job1ASoftKeyPausesAndContinueResumesWhereItWas() throws Exception {
        Emulator.newGame();
        // Walks down first so that the position recorded next is a real one from play.
        Emulator.hold(Emulator.key(Canvas.DOWN), 400L);
        Thread.sleep(200L);
        short[] player = GameScreen.playerData;
        int x = player[3];
        int y = player[4];
        // This is a raw key code rather than a game action. It is the soft key that the job's name
        // refers to, and it should bring the menu with Continue first.
        Emulator.press(-6);
        assertEquals("Continue", Emulator.menu().getString(0));
        // Half a second in the menu with y unchanged shows that the game did not move the player
        // while paused.
        Thread.sleep(500L);
        assertEquals("paused", y, player[4]);
        Emulator.choose("Continue");
        Emulator.waitForPlay();
        assertEquals(x, player[3]);
        assertEquals(y, player[4]);
        // Continue must keep the same player array: the running game resumes and no new player is
        // loaded.
        assertTrue(GameScreen.playerData == player);
    }

    @Test
    public void job2TheStarKeyShowsAndHidesTheHud() throws Exception {
        // Waits for the HUD timer to run out by itself, so that the first star press is seen to
        // show the HUD.
        Emulator.waitFor("the HUD to hide", new Emulator.Condition() {
            public boolean holds() {
                return GameScreen.hudTimer <= 0;
            }
        });
        Emulator.press(Canvas.KEY_STAR);
        // The timer counts down, so a value above 4000 just after the press shows that it was set
        // anew.
        assertTrue("shown", GameScreen.hudTimer > 4000);
        Emulator.press(Canvas.KEY_STAR);
        assertEquals("hidden", 0, GameScreen.hudTimer);
    }

    @Test
    public void job3InstructionsScrollAndFireAtTheEndReturns() throws Exception {
        // job2 left the game in play, so the soft key brings the menu back first.
        Emulator.press(-6);
        Emulator.choose("Instructions");
        Emulator.waitFor("the instructions", new Emulator.Condition() {
            public boolean holds() {
                return GameScreen.state == 5 && GameScreen.visibleRows > 0;
            }
        });
        assertEquals("Instructions", GameScreen.listTitle);
        assertTrue(GameScreen.listLines[0].startsWith("Walk with the arrow keys"));
        Emulator.press(Emulator.key(Canvas.DOWN));
        Emulator.waitFor("a line down", new Emulator.Condition() {
            public boolean holds() {
                return GameScreen.scrollOffset == 1;
            }
        });
        Emulator.press(Emulator.key(Canvas.UP));
        Emulator.waitFor("a line up", new Emulator.Condition() {
            public boolean holds() {
                return GameScreen.scrollOffset == 0;
            }
        });
        // Fire pages onward. At most 20 presses are made, stopping as soon as the window closes,
        // and the assert then checks that the last page was reached.
        for (int i = 0; i < 20 && GameScreen.state == 5; i++) {
            Emulator.press(Emulator.key(Canvas.FIRE));
            Thread.sleep(150L);
        }
        assertTrue("at the end", GameScreen.scrollOffset + GameScreen.visibleRows >= GameScreen.listLines.length);
        assertEquals("Continue", Emulator.menu().getString(0));
    }

    @Test
    public void job4AboutShowsItsPagesWithTitleAndVersion() throws Exception {
        Emulator.choose("About");
        String[] pages = new String[6];
        // helpPage is awaited at 0, 2 and 4, one screen per fire press. Each screen's first title
        // line goes into the even slot and its first body line into the odd one.
        for (int page = 0; page < 6; page += 2) {
            final int at = page;
            Emulator.waitFor("about page " + page, new Emulator.Condition() {
                public boolean holds() {
                    return GameScreen.state == 9 && GameScreen.helpPage == at && GameScreen.helpBodyLines != null;
                }
            });
            pages[page] = GameScreen.helpTitleLines[0];
            pages[page + 1] = GameScreen.helpBodyLines[0];
            Emulator.press(Emulator.key(Canvas.FIRE));
        }
        assertEquals("Unnamed", pages[0]);
        assertEquals("Version", pages[2]);
        // The version comes from the game.version property, which Emulator.start writes into the
        // JAD as MIDlet-Version.
        assertEquals(System.getProperty("game.version"), pages[3]);
        assertEquals("Made by", pages[4]);
        assertEquals("Continue", Emulator.menu().getString(0));
    }

    @Test
    public void job5ExitStopsTheGameAndEndsTheMidlet() throws Exception {
        Emulator.choose("Exit");
        Emulator.waitFor("the MIDlet to end", new Emulator.Condition() {
            public boolean holds() {
                // Besides state 11, the MIDlet must have no context left. The thread and the
                // sprites are then expected to be cleared.
                return GameScreen.state == 11 && MIDletBridge.getMIDletContext(BoidsMIDlet.game.midlet) == null;
            }
        });
        assertEquals(null, GameScreen.thread);
        assertEquals("the game stopped", null, GameScreen.sprites);
    }
}
