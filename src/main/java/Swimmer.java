import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet entry point.
 */
public class Swimmer extends MIDlet {
	
	/**
	 * Set by pauseApp and never cleared, so startApp after a pause keeps the current canvas; only
	 * the first start creates a VmCanvas.
	 */
	private boolean paused = false;

	/**
	 * Create the MIDlet.
	 */
	public Swimmer() {
	}

	/**
	 * The entry-point for the application. Invoked every time that
	 * the MIDlet is run again.
	 */
	public final void startApp() {
		// if it was just paused then don't do anything
		if (!this.paused) {
			// create the new top-level canvas object and start displaying it
			Display.getDisplay(this).setCurrent(new VmCanvas(this));
		}
	}

	/**
	 * Handle application being paused
	 */
	public final void pauseApp() {
		// just set the paused flag
		this.paused = true;
	}

	/**
	 * Handle application being destroyed
	 */
	public final void destroyApp(boolean unconditional) {
	}


}
