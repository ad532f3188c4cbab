/*
 * The MIDlet the engine tests run in MicroEmulator: a GameCanvas that logs, for every frame, the
 * key state the game sees: {getKey(), isKeyPressed(4), isKeyDown(4), getHeldKey()}.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TestMidlet extends MIDlet {
    static final Vector frames = new Vector();

    protected void startApp() {
        GameCanvas canvas = new GameCanvas(this, Display.getDisplay(this)) {
            void updateFrame() {
                frames.addElement(new int[] {getKey(), isKeyPressed(4) ? 1 : 0, isKeyDown(4) ? 1 : 0,
                        getHeldKey()});
            }
        };
        canvas.firstStart();
        canvas.resume();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
