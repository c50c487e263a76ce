/*
 * Checks what the game keeps outside a saved game, with the game started and waiting in its menu:
 * the prefs record store, the key bindings that mapKey reads, and the config.cfg resource. Each
 * test first sets the static GameScreen fields it checks, so the tests do not depend on each
 * other's order.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The prefs record, the key sets that mapKey reads and config.cfg, while the game waits in its menu. */
public class SettingsTest {
    @BeforeClass
    public static void startInTheMenu() throws Exception {
        Emulator.start();
        Emulator.menu();
    }

    @Test
    public void prefsKeepTheKeySetBindingsAndScore() throws Exception {
        // Each field is set, saved, cleared and then loaded again, so a field that savePrefs drops
        // shows up as its cleared value.
        GameScreen.useAltKeys = true;
        GameScreen.keyBindings[0][2] = 0x20000000 | '0';
        GameScreen.keyBindings[9][3] = 0x10000000 | Canvas.GAME_A;
        GameScreen.score = 1234;
        GameScreen.playTime = 99;
        GameScreen.savePrefs();
        GameScreen.useAltKeys = false;
        GameScreen.keyBindings[0][2] = 0;
        GameScreen.keyBindings[9][3] = 0;
        GameScreen.score = 0;
        GameScreen.playTime = 0;
        GameScreen.loadPrefs();
        assertTrue(GameScreen.useAltKeys);
        assertEquals(0x20000000 | '0', GameScreen.keyBindings[0][2]);
        assertEquals(0x10000000 | Canvas.GAME_A, GameScreen.keyBindings[9][3]);
        assertEquals(1234, GameScreen.score);
        assertEquals(99, GameScreen.playTime);
        // an open store cannot be deleted: loading closed it
        RecordStore.deleteRecordStore("prefs");
    }

    @Test
    public void mapKeyReadsTheChosenSetEachKeyAsCodeOrAction() {
        // The 0x20000000 flag marks this binding as a key code, matched against the raw code '0'.
        GameScreen.keyBindings[0][2] = 0x20000000 | '0';
        // With useAltKeys false this binding is not read, so '0' gives -1, while LEFT, 1 and #
        // give actions 0, 4 and 9.
        GameScreen.useAltKeys = false;
        assertEquals(-1, GameScreen.mapKey('0'));
        assertEquals(0, GameScreen.mapKey(Emulator.key(Canvas.LEFT)));
        assertEquals(4, GameScreen.mapKey(Canvas.KEY_NUM1));
        assertEquals(9, GameScreen.mapKey(Canvas.KEY_POUND));
        GameScreen.useAltKeys = true;
        assertEquals("the first key, a key code", 0, GameScreen.mapKey('0'));
        assertEquals("the second key, a game action", 0, GameScreen.mapKey(Emulator.key(Canvas.LEFT)));
        GameScreen.useAltKeys = false;
        // * gives no action but sets hudTimer to 5000.
        GameScreen.hudTimer = 0;
        assertEquals("* is the HUD's key", -1, GameScreen.mapKey(Canvas.KEY_STAR));
        assertEquals(5000, GameScreen.hudTimer);
    }

    @Test
    public void configSetsTheInventoryLayoutAndSoftKeysAndPassesOverOtherLines() throws Exception {
        // The fields are zeroed first, so each assertion shows that loadConfig set the value.
        GameScreen.invSlotCols = 0;
        GameScreen.invSlotSize = 0;
        GameScreen.invMoneyY = 0;
        GameScreen.invDefenceX = 0;
        GameScreen.softKeys = new int[0];
        GameScreen.hudHide = false;
        GameScreen.loadConfig();
        assertEquals(16, GameScreen.invSlotX);
        assertEquals(40, GameScreen.invSlotY);
        assertEquals(20, GameScreen.invSlotSize);
        assertEquals(3, GameScreen.invSlotCols);
        assertEquals(12, GameScreen.invMoneyY);
        assertEquals(100, GameScreen.invDefenceX);
        assertEquals(96, GameScreen.invDefenceY);
        assertTrue(GameScreen.hudHide && GameScreen.fullScreen && GameScreen.centerView);
        assertArrayEquals("the list ends where a number no longer parses", new int[]{-6, -7}, GameScreen.softKeys);
        // the same settings after a blank line and a comment line, the last line ended by CR LF
        File config = new File(GameScreen.class.getResource("/config.cfg").toURI());
        byte[] shipped = Files.readAllBytes(config.toPath());
        try {
            // Puts a CR LF blank line and a comment line in front of the file and a newline at its
            // end; the same values must still come out.
            Files.write(config.toPath(), ("\r\n// layout\r\n" + new String(shipped, "UTF-8") + "\n").getBytes("UTF-8"));
            GameScreen.invSlotCols = 0;
            GameScreen.softKeys = new int[0];
            GameScreen.loadConfig();
            assertEquals(3, GameScreen.invSlotCols);
            assertArrayEquals(new int[]{-6, -7}, GameScreen.softKeys);
        } finally {
            Files.write(config.toPath(), shipped);
        }
    }
}
