/*
 * MIDlet lifecycle entry point that creates one shared CinematicPlayer from this MIDlet and its Display on first
 * start, then forwards start, pause and destroy to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftSPDN extends MIDlet {
    private static CinematicPlayer game = null;
    public static GloftSPDN instance;
    
    public GloftSPDN() {
        instance = this;
    }

    public void startApp() {
        // game is static, so firstStart() runs only on the first start, while resume() runs on every start,
        // including resumes after pauseApp.
        if (game == null) {
            (game = new CinematicPlayer(this, Display.getDisplay(this))).firstStart();
        }
        game.resume();
    }

    public void pauseApp() {
        game.pause();
    }

    public void destroyApp(final boolean unconditional) {
        // Any exception from destroy is discarded so that destroyApp always returns normally.
        try {
            CinematicPlayer.destroy();
        } catch (Exception ex) {
        }
        if (game != null) {
            GameCanvas.nextScreen = -1;
        }
    }
}
