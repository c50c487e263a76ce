/*
 * Starts the game, unless Emulator already started it in this JVM. It checks that a splash image
 * shows before the main menu, then compares the menu's title and its five entries in order.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class MidletStartTest {
    @Test
    public void showsTheSplashThenTheMainMenu() throws Exception {
        Emulator.start();
        Emulator.waitFor("the splash", new Emulator.Condition() {
            public boolean holds() {
                // Here state 9 with overlay 1 and a loaded image is the splash. DeathTest uses
                // state 9 with overlay 3 for the game over screen.
                return GameScreen.state == 9 && GameScreen.overlayId == 1 && GameScreen.overlayImage != null;
            }
        });
        Emulator.waitFor("the main menu", new Emulator.Condition() {
            public boolean holds() {
                return GameScreen.state == 4 && GameScreen.menuList != null && GameScreen.display.getCurrent() == GameScreen.menuList;
            }
        });
        List menu = GameScreen.menuList;
        String[] shown = new String[menu.size()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = menu.getString(i);
        }
        assertEquals("Unnamed", menu.getTitle());
        // Order matters: Emulator.choose and the other tests look entries up by text, but "New
        // game" is also expected first.
        assertArrayEquals(new String[]{"New game", "Options", "Instructions", "About", "Exit"}, shown);
    }
}
