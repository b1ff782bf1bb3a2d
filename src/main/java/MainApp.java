/*
 * Creates the single game canvas and runs initGame once; the guard keeps a second construction
 * from starting another. startApp shows the canvas, and exit stops the game before telling the
 * platform it has finished.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainApp extends MIDlet {

	public MainApp() {
		if (GameCanvas.instance != null)
			return;
		GameCanvas.instance = new GameCanvas(this);
		GameCanvas.initGame();
	}

	public void startApp() {
		GameCanvas.display = Display.getDisplay(this);
		GameCanvas.display.setCurrent(GameCanvas.instance);
	}

	public void destroyApp(boolean unconditional) {
		GameCanvas.stopGame(true);
		GameCanvas.stopThread();
	}

	public void pauseApp() {
		this.notifyPaused();
		GameCanvas.requestUpdate();
	}

	public void exit() {
		this.destroyApp(true);
		this.notifyDestroyed();
	}

}
