/*
 * Runs the game twice, in two JVMs, with the record stores in files under one home. main is the
 * first run: it switches to the second key set, binds 0 as Left's first key, confirms with OK and
 * exits with 0 only if the alternative keys are in use. The test starts main through
 * Emulator.firstRun, then starts the game in this JVM under the same home. It checks that the
 * choice is still selected and that 0 walks the player left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emulator.BoidsMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Options and key configuration in one run of the game, still in force in the next (record stores in files). */
public class OptionsTest {
    /**
     * Matches by state 18 and by the title of the current displayable, which suits both the
     * Options form and the Keys list.
     */
    static void waitForShown(final String title) throws Exception {
        Emulator.waitFor("the screen " + title, new Emulator.Condition() {
            public boolean holds() {
                Displayable shown = GameScreen.display.getCurrent();
                return GameScreen.state == 18 && shown != null && title.equals(shown.getTitle());
            }
        });
    }

    /** The first run: chooses the second key set, sets Left's first key to 0, and confirms with OK. */
    public static void main(String[] args) throws Exception {
        // Status stays 1 if anything throws before the end. The finally block exits with it, so
        // the parent JVM always gets a status.
        int status = 1;
        try {
            GameScreen game = Emulator.start("file");
            Emulator.choose("Options");
            waitForShown("Options");
            ((ChoiceGroup) GameScreen.form.get(2)).setSelectedIndex(1, true);
            waitForShown("Keys");
            // Entry 0 of the Keys list opens the form titled Left, as the next wait requires.
            GameScreen.menuList.setSelectedIndex(0, true);
            game.commandAction(List.SELECT_COMMAND, GameScreen.menuList);
            Emulator.waitFor("Left's form", new Emulator.Condition() {
                public boolean holds() {
                    return GameScreen.state == 22 && GameScreen.form != null && "Left".equals(GameScreen.form.getTitle())
                            && GameScreen.display.getCurrent() == GameScreen.form;
                }
            });
            // commands[4] on Left's form leads to the press-a-key screen, where the game canvas is
            // current again.
            game.commandAction(GameScreen.commands[4], GameScreen.form);
            Emulator.waitFor("the press-a-key screen", new Emulator.Condition() {
                public boolean holds() {
                    // As with message windows in Emulator, inputDelay must reach zero before the
                    // key is pressed.
                    return GameScreen.display.getCurrent() == BoidsMIDlet.game && GameScreen.inputDelay <= 0;
                }
            });
            Emulator.press(Canvas.KEY_NUM0);
            Emulator.waitFor("Left's form with the key", new Emulator.Condition() {
                public boolean holds() {
                    // The binding is read back as the character '0' with bit 0x20000000 set in
                    // editedBinding[1].
                    return GameScreen.display.getCurrent() == GameScreen.form && GameScreen.editedBinding[1] == (0x20000000 | '0');
                }
            });
            // commands[2] confirms each screen in turn, going back through Keys and Options to the
            // main menu.
            game.commandAction(GameScreen.commands[2], GameScreen.form);
            waitForShown("Keys");
            if (!GameScreen.menuList.getString(0).startsWith("Left: 0")) {
                throw new AssertionError(GameScreen.menuList.getString(0));
            }
            game.commandAction(GameScreen.commands[2], GameScreen.menuList);
            waitForShown("Options");
            game.commandAction(GameScreen.commands[2], GameScreen.form);
            Emulator.menu();
            // 0 means the key set was in force when the first run ended. 2 means the run finished
            // but the key set was not in use.
            status = GameScreen.useAltKeys ? 0 : 2;
        } finally {
            System.exit(status);
        }
    }

    @Test
    public void theChosenKeySetAndKeyStayAfterARestartAndMoveThePlayer() throws Exception {
        // firstRun also points user.home at the first run's home, so the "file" record stores
        // opened next are the ones it wrote.
        assertEquals(0, Emulator.firstRun(OptionsTest.class));
        GameScreen game = Emulator.start("file");
        Emulator.choose("Options");
        waitForShown("Options");
        // "Own keys" selected in a fresh JVM shows that the choice was read back from the store.
        assertEquals("Own keys", ((ChoiceGroup) GameScreen.form.get(2)).getString(((ChoiceGroup) GameScreen.form.get(2)).getSelectedIndex()));
        // commands[6] leaves the Options form, so that newGame finds the main menu.
        game.commandAction(GameScreen.commands[6], GameScreen.form);
        Emulator.newGame();
        short[] player = GameScreen.playerData;
        Emulator.hold(Emulator.key(Canvas.DOWN), 400L);
        int x = player[3];
        // Holding 0 must walk the player left through the Left binding saved by the first run.
        Emulator.hold(Canvas.KEY_NUM0, 300L);
        Thread.sleep(100L);
        assertTrue("0 walks left: " + x + " -> " + player[3], player[3] < x);
    }
}
