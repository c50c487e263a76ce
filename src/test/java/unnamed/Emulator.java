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
        // The MIDlet starts only once per JVM: later calls return the running game whatever rms
        // asks for, so rms counts only on the first call.
        if (BoidsMIDlet.game == null) {
            File jad = File.createTempFile("game", ".jad");
            jad.deleteOnExit();
            Writer out = new FileWriter(jad);
            // game.version must be set for the JVM, or the JAD says "null" and the About page
            // check fails.
            out.write("MIDlet-Name: Unnamed\nMIDlet-Version: " + System.getProperty("game.version") + "\nMIDlet-Vendor: Unnamed\n");
            out.close();
            // The system class loader lets these tests read and set the same GameScreen and
            // GameEngine statics the MIDlet runs on.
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
        // The temporary file only reserves a unique name; it is deleted and made into a directory.
        File home = File.createTempFile("home", "");
        home.delete();
        home.mkdirs();
        // The child JVM gets the same class path and game.version, so it runs the same game with
        // the same JAD values.
        Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Dgame.version=" + System.getProperty("game.version"), "-Duser.home=" + home,
                "-cp", System.getProperty("java.class.path"), main.getName()).inheritIO().start();
        int status = first.waitFor();
        // This must come before this JVM's first start("file"), or the second run reads its record
        // stores from the old home.
        System.setProperty("user.home", home.getPath());
        return status;
    }

    public static GameScreen game() {
        return BoidsMIDlet.game;
    }

    public static void waitFor(String what, Condition condition) throws Exception {
        // The condition is checked before the first sleep, so one that already holds returns at
        // once; otherwise it fails after 60 s.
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
                // The menu counts as shown only once the list is the current displayable and
                // okState is -1.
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
                // Selecting the entry alone does nothing: the select key is the SELECT_COMMAND
                // sent to the game's listener.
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
                return GameScreen.state == 1 && GameScreen.nextState == -1 && GameScreen.playerData != null;
            }
        });
    }

    /** Walks the player towards the sprite until the two are this close (in pixels, both axes added) and, from further
     * than 8, it faces it, or until play stops (a door, a message) or the sprite leaves the room (an item taken). */
    public static void approach(int sprite, int distance) throws Exception {
        long end = System.currentTimeMillis() + 60000L;
        while (System.currentTimeMillis() < end) {
            short[] target = GameScreen.sprites[sprite];
            // Returns quietly here too, so callers must check what actually happened.
            if (GameScreen.state != 1 || target[2] != GameScreen.currentRoom) {
                return;
            }
            short[] player = GameScreen.playerData;
            int dx = target[3] - player[3];
            int dy = target[4] - player[4];
            // Walks along the axis with the larger gap; on a tie, sideways.
            int action = Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? Canvas.RIGHT : Canvas.LEFT) : (dy > 0 ? Canvas.DOWN : Canvas.UP);
            if (Math.abs(dx) + Math.abs(dy) < distance) {
                // a touch is enough for what lies this close; what is used or struck must be faced, and the player's
                // side reaches further up and down than its top and bottom reach sideways, so it turns sideways unless
                // the sprite is well above or below
                int turn = 2 * Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? Canvas.RIGHT : Canvas.LEFT) : action;
                // Facing values 0, 2, 4 and 6 go with up, right, down and left. Example: dx 10, dy
                // 15 gives 20 >= 15, so it turns right.
                if (distance <= 8 || player[11] == (turn == Canvas.UP ? 0 : turn == Canvas.RIGHT ? 2 : turn == Canvas.DOWN ? 4 : 6)) {
                    return;
                }
                press(key(turn));
                continue;
            }
            if (!step(action, player)) {
                // blocked: step round the obstacle along the other axis, towards the target first
                int side = action == Canvas.LEFT || action == Canvas.RIGHT ? (dy < 0 ? Canvas.UP : Canvas.DOWN)
                        : (dx < 0 ? Canvas.LEFT : Canvas.RIGHT);
                // Tries the other side only if the side towards the target is also blocked.
                if (!step(side, player)) {
                    step(side == Canvas.UP ? Canvas.DOWN : side == Canvas.DOWN ? Canvas.UP : side == Canvas.LEFT ? Canvas.RIGHT : Canvas.LEFT, player);
                }
            }
        }
        // Reached only after 60 s without getting close or play stopping.
        throw new AssertionError("could not reach sprite " + sprite + " at " + GameScreen.sprites[sprite][3] + ","
                + GameScreen.sprites[sprite][4] + " from " + GameScreen.playerData[3] + "," + GameScreen.playerData[4] + " (state "
                + GameScreen.state + ")");
    }

    /** Walks briefly this way and tells whether the player moved. */
    static boolean step(int action, short[] player) throws Exception {
        int x = player[3];
        int y = player[4];
        hold(key(action), 80L);
        // Compares with the position from before the hold, since player is the live array.
        return player[3] != x || player[4] != y;
    }

    /** The index of the first sprite made from this template (0 the player, 1 the slime, 2 the character...) in this room. */
    public static int sprite(int template, int room) {
        for (int i = 0; i < GameScreen.sprites.length; i++) {
            short[] sprite = GameScreen.sprites[i];
            // A sprite with [42] set is skipped, as a killed or used-up one is.
            if (sprite != null && sprite[0] == 256 + template && sprite[2] == room && sprite[42] == -1) {
                return i;
            }
        }
        // -1 when none matches; callers that index sprites with it then fail.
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
            // The pause lets the window take one page before the next press.
            Thread.sleep(150L);
        }
        waitForPlay();
        return presses;
    }

    /** Faces the enemy, walking up to it while it is far, and once it is within reach strikes and waits for the strike
     * to end; the enemy comes on by itself, so the player does not walk into its bites, and the strike reaches a pixel
     * further (18) than the enemy's touch, where it bites. */
    public static void strike(int enemy) throws Exception {
        short[] target = GameScreen.sprites[enemy];
        final short[] player = GameScreen.playerData;
        approach(enemy, 30);
        // The strike is pressed only within 18 on both axes; otherwise it waits briefly and the
        // caller loops.
        if (Math.abs(target[3] - player[3]) <= 18 && Math.abs(target[4] - player[4]) <= 18) {
            press(key(Canvas.FIRE));
            waitFor("the strike to end", new Condition() {
                public boolean holds() {
                    // Also ends when play stops, for example when the kill brings up the level-up
                    // text.
                    return GameScreen.state != 1 || player[19] != 2;
                }
            });
        } else {
            Thread.sleep(20L);
        }
    }

    /** Fights the slime until it is gone, closing the level-up text if one shows. The scripted jobs only need it gone
     * (the fight is FightTest's job), so the player is healed before each strike: on a slow machine a run of bites
     * could otherwise end their game. */
    public static void killSlime() throws Exception {
        final int enemy = sprite(1, GameScreen.currentRoom);
        final short[] target = GameScreen.sprites[enemy];
        while (GameScreen.state == 1 && target[20] != 1001) {
            // Sets [17] back to [18] before every strike.
            GameScreen.playerData[17] = GameScreen.playerData[18];
            strike(enemy);
        }
        waitFor("the slime to go", new Condition() {
            public boolean holds() {
                // Compared by identity: the slot is either cleared or reused for another sprite.
                return GameScreen.state == 5 || GameScreen.sprites[enemy] != target;
            }
        });
        if (GameScreen.state == 5) {
            waitForMessage();
            closeMessage();
        }
    }

    public static int key(int gameAction) {
        // Codes come from the canvas, so they follow whichever key set is in force.
        return BoidsMIDlet.game.getKeyCode(gameAction);
    }

    /** Waits until the game's loop has begun two frames, so that a whole frame saw the key that is down (at most a
     * second: the loop does not count frames while a form or list is shown). */
    static void frames() throws Exception {
        long end = System.currentTimeMillis() + 1000L;
        long frame = GameEngine.clockMillis;
        int begun = 0;
        // Two changes are needed because the first may end a frame that began before the key went
        // down.
        while (begun < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10L);
            if (GameEngine.clockMillis != frame) {
                frame = GameEngine.clockMillis;
                begun++;
            }
        }
    }

    public static void press(int keyCode) throws Exception {
        hold(keyCode, 60L);
        // The pause after release makes the next press a new one.
        Thread.sleep(60L);
    }

    public static void hold(int keyCode, long millis) throws Exception {
        BoidsMIDlet.game.keyPressed(keyCode);
        Thread.sleep(millis);
        frames();
        BoidsMIDlet.game.keyReleased(keyCode);
    }
}
