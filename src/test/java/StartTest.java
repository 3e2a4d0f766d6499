/*
 * Starts the MIDlet and passes once its canvas exists, has counted more than three frames and is
 * shown.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
	 @Test
	 public void theMidletStartsAndItsCanvasPaints() throws Exception
	 {
		  Emulator.start();
		  Emulator.waitFor("the canvas", new Emulator.Condition() { public boolean holds() { return GloftDIH5.gameCanvas != null; } }, 10000);
		  Emulator.waitFor("frames", new Emulator.Condition() { public boolean holds() { return GameCanvas.frameTick > 3; } }, 10000);
		  assertTrue(GloftDIH5.gameCanvas.isShown());
	 }
}
