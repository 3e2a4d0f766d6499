/*
 * MIDlet lifecycle hooks drive one shared game canvas: the first start creates it, shows it and
 * runs it on a new thread, pause sets its paused flag, and destroy stops audio before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftDIH5 extends MIDlet {
	
	static GloftDIH5 instance;
	
   	// UI
	static GameCanvas gameCanvas = null;
	private static Display display = null;
	
	public GloftDIH5 () {
		instance = this;
	}	
	
    public void startApp() {
		if(display == null)
			display = Display.getDisplay(this);
		if(gameCanvas == null) {
			gameCanvas = new GameCanvas(this, Display.getDisplay(this));
			display.setCurrent(gameCanvas);
			
			Thread thread = new Thread(gameCanvas);
			thread.start();
		} else {
			display.setCurrent(gameCanvas);
			gameCanvas.doNothing();
		}
    } 
  
    public void pauseApp() {
		gameCanvas.paused = true;
    }
    
    public void destroyApp(boolean unconditional) {
    	if(gameCanvas != null)
    		gameCanvas.stopAudioOnExit();
        notifyDestroyed();
    }
}
