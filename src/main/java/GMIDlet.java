/*
 * Forwards the MIDlet lifecycle to the shared game canvas: start or resume, pause, and the end of
 * the game loop.
 */
import javax.microedition.midlet.MIDlet;

public class GMIDlet extends MIDlet {

    protected void startApp() {
        GameCanvas.getInstance().startGame(this);
    }

    protected void pauseApp() {
        GameCanvas.getInstance().pause();
    }

    protected void destroyApp(boolean cd) {
        GameCanvas.getInstance().stopGame();
    }

}
