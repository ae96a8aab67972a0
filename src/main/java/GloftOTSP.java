/*
 * Runs the game as a MIDlet. The first startApp builds and initializes one GameEngine on this
 * MIDlet's display, and every start resumes it. pauseApp forwards to the engine. destroyApp shuts
 * the engine down, saves progress when its state is 16, resets the file descriptor and cancels
 * network work.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftOTSP extends MIDlet {

    public static GameEngine engine = null;
    public static GloftOTSP instance = null;


    public GloftOTSP() {
        instance = this;
    }

    public final void startApp() {
        if (engine == null) {
            engine = new GameEngine(this, Display.getDisplay(this));
            engine.initialize();
        }
        engine.resume();
    }

    public final void pauseApp() {
        engine.pause();
    }

    public final void destroyApp(boolean unconditional) {
        if (engine != null) {
            GameEngine.shutdown();
            if (GameEngine.state == 16) {
                GameEngine.saveProgress();
            }
            GameEngine.fileDescriptor = -1;
            GameEngine.network.cancel();
        }
    }
}
