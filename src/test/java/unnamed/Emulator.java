package unnamed;

import emulator.BoidsMIDlet;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;

/** Starts the MIDlet once in MicroEmulator's headless device (system class loader, RMS in memory), drives its keys and polls its state. */
public final class Emulator {
    public interface Condition {
        boolean holds() throws Exception;
    }

    public static GameScreen start() throws Exception {
        return start("memory");
    }

    /** Starts the MIDlet with its record stores in memory, or in files under user.home ("file"), and with the jar
     * manifest's properties (MIDlet-Version) from a JAD written here. */
    public static synchronized GameScreen start(String rms) throws Exception {
        if (BoidsMIDlet.game == null) {
            File jad = File.createTempFile("game", ".jad");
            jad.deleteOnExit();
            Writer out = new FileWriter(jad);
            out.write("MIDlet-Name: Unnamed\nMIDlet-Version: " + System.getProperty("game.version") + "\nMIDlet-Vendor: Unnamed\n");
            out.close();
            Headless.main(new String[]{"--usesystemclassloader", "--rms", rms, "--propertiesjad", jad.getPath(), "emulator.BoidsMIDlet"});
            waitFor("the MIDlet to start", new Condition() {
                public boolean holds() {
                    return BoidsMIDlet.game != null;
                }
            });
        }
        return BoidsMIDlet.game;
    }

    /** Runs the class's main as the game's first run in a JVM of its own, with the record stores in files under a new
     * home, then points this JVM at that home for the next run; returns the first run's exit status. */
    public static int firstRun(Class main) throws Exception {
        File home = File.createTempFile("home", "");
        home.delete();
        home.mkdirs();
        Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Dgame.version=" + System.getProperty("game.version"), "-Duser.home=" + home,
                "-cp", System.getProperty("java.class.path"), main.getName()).inheritIO().start();
        int status = first.waitFor();
        System.setProperty("user.home", home.getPath());
        return status;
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

    /** Walks the player towards the sprite until the two are this close (in pixels, both axes added), turning to face it,
     * or until play stops (a door, a message). */
    public static void approach(int sprite, int distance) throws Exception {
        long end = System.currentTimeMillis() + 60000L;
        while (System.currentTimeMillis() < end) {
            if (GameScreen.state != 1) {
                return;
            }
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
        throw new AssertionError("could not reach sprite " + sprite + " at " + GameScreen.sprites[sprite][3] + ","
                + GameScreen.sprites[sprite][4] + " from " + GameScreen.playerData[3] + "," + GameScreen.playerData[4] + " (state "
                + GameScreen.state + ")");
    }

    /** The index of the first sprite made from this template (0 the player, 1 the slime, 2 the character...) in this room. */
    public static int sprite(int template, int room) {
        for (int i = 0; i < GameScreen.sprites.length; i++) {
            short[] sprite = GameScreen.sprites[i];
            if (sprite != null && sprite[0] == 256 + template && sprite[2] == room && sprite[42] == -1) {
                return i;
            }
        }
        return -1;
    }

    /** Waits for a message window that takes keys. */
    public static void waitForMessage() throws Exception {
        waitFor("a message", new Condition() {
            public boolean holds() {
                return GameScreen.state == 5 && GameScreen.inputDelay <= 0 && GameScreen.visibleRows > 0;
            }
        });
    }

    /** Pages through the message window with fire until play goes on; returns the presses it took. */
    public static int closeMessage() throws Exception {
        int presses = 0;
        while (GameScreen.state == 5) {
            press(key(Canvas.FIRE));
            presses++;
            Thread.sleep(150L);
        }
        waitForPlay();
        return presses;
    }

    /** Fights the slime until it is gone, closing the level-up text if one shows. */
    public static void killSlime() throws Exception {
        int enemy = sprite(1, GameScreen.team);
        short[] target = GameScreen.sprites[enemy];
        while (GameScreen.state == 1 && target[20] != 1001) {
            approach(enemy, 22);
            press(key(Canvas.FIRE));
            Thread.sleep(250L);
        }
        waitFor("the slime to go", new Condition() {
            public boolean holds() {
                return GameScreen.state == 5 || GameScreen.sprites[enemy] != target;
            }
        });
        if (GameScreen.state == 5) {
            waitForMessage();
            closeMessage();
        }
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
