/*
 * MIDlet lifecycle entry point that creates one shared f from this MIDlet and its Display on first
 * start, then forwards start, pause and destroy to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftSPDN extends MIDlet {
    private static f game = null;
    public static GloftSPDN instance;
    
    public GloftSPDN() {
        instance = this;
    }

    public void startApp() {
        // game is static, so h() runs only on the first start, while i() runs on every start,
        // including resumes after pauseApp.
        if (game == null) {
            (game = new f(this, Display.getDisplay(this))).h();
        }
        game.i();
    }

    public void pauseApp() {
        game.a();
    }

    public void destroyApp(final boolean b) {
        // Any exception from c_6 is discarded so that destroyApp always returns normally.
        try {
            f.c_6();
        } catch (Exception ex) {
        }
        if (game != null) {
            k.a_ = -1;
        }
    }
}
