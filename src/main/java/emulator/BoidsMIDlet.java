/*
 * MIDlet entry point that builds one shared GameScreen on first start, stops it on destroy, and
 * lets quit stop it before telling the platform the MIDlet is done.
 */
package emulator;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

public class BoidsMIDlet extends MIDlet {
    public static GameScreen game;

    protected void startApp() {
        // The platform calls startApp again when resuming after a pause, so this check keeps that
        // resume from creating a second game.
        if (game == null) {
            game = new GameScreen(this, Display.getDisplay(this));
            game.startGame();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (game != null) {
            game.stopGame();
        }
    }

    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
