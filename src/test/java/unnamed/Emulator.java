package unnamed;

import emulator.BoidsMIDlet;

import org.microemu.app.Headless;

/** Starts the MIDlet once in MicroEmulator's headless device (system class loader, RMS in memory) and polls its state. */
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

    public static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 60000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + GameScreen.state + ")");
            }
            Thread.sleep(20L);
        }
    }
}
