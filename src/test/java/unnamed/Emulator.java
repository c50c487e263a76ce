package unnamed;

import emulator.BoidsMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;

/** Starts the MIDlet once in MicroEmulator's headless device (system class loader, RMS in memory), drives its keys and polls its state. */
public final class Emulator {
    public interface Condition {
        boolean holds() throws Exception;
    }

    public static synchronized GameScreen start() throws Exception {
        if (BoidsMIDlet.game == null) {
            Headless.main(new String[]{"--usesystemclassloader", "emulator.BoidsMIDlet"});
            waitFor("the MIDlet to start", new Condition() {
                public boolean holds() {
                    return BoidsMIDlet.game != null;
                }
            });
        }
        return BoidsMIDlet.game;
    }

    public static GameScreen game() {
        return BoidsMIDlet.game;
    }

    public static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 60000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + GameScreen.state + ")");
            }
            Thread.sleep(20L);
        }
    }

    public static List menu() throws Exception {
        waitFor("the main menu", new Condition() {
            public boolean holds() {
                return GameScreen.state == 4 && GameScreen.okState == -1 && GameScreen.menuList != null
                        && GameScreen.display.getCurrent() == GameScreen.menuList;
            }
        });
        return GameScreen.menuList;
    }

    /** Chooses the main menu's entry with this text, as the device's select key does. */
    public static void choose(String entry) throws Exception {
        List menu = menu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getString(i).equals(entry)) {
                menu.setSelectedIndex(i, true);
                BoidsMIDlet.game.commandAction(List.SELECT_COMMAND, menu);
                return;
            }
        }
        throw new AssertionError("no menu entry " + entry);
    }

    /** Starts a new game and waits for play in the first room. */
    public static void newGame() throws Exception {
        start();
        choose("New game");
        waitForPlay();
    }

    public static void waitForPlay() throws Exception {
        waitFor("play", new Condition() {
            public boolean holds() {
                return GameScreen.state == 1 && GameScreen.playerData != null;
            }
        });
    }

    /** Walks the player towards the sprite until the two are this close (in pixels, both axes added), turning to face it. */
    public static void approach(int sprite, int distance) throws Exception {
        long end = System.currentTimeMillis() + 60000L;
        while (System.currentTimeMillis() < end && GameScreen.state == 1) {
            short[] target = GameScreen.sprites[sprite];
            short[] player = GameScreen.playerData;
            int dx = target[3] - player[3];
            int dy = target[4] - player[4];
            int action = Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? Canvas.RIGHT : Canvas.LEFT) : (dy > 0 ? Canvas.DOWN : Canvas.UP);
            if (Math.abs(dx) + Math.abs(dy) < distance) {
                press(key(action));
                return;
            }
            hold(key(action), 80L);
        }
        throw new AssertionError("could not reach sprite " + sprite);
    }

    public static int key(int gameAction) {
        return BoidsMIDlet.game.getKeyCode(gameAction);
    }

    public static void press(int keyCode) throws Exception {
        BoidsMIDlet.game.keyPressed(keyCode);
        Thread.sleep(60L);
        BoidsMIDlet.game.keyReleased(keyCode);
        Thread.sleep(60L);
    }

    public static void hold(int keyCode, long millis) throws Exception {
        BoidsMIDlet.game.keyPressed(keyCode);
        Thread.sleep(millis);
        BoidsMIDlet.game.keyReleased(keyCode);
    }
}
