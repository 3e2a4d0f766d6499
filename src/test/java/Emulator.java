import org.microemu.app.Headless;

// Test helper: runs the MIDlet in MicroEmulator (headless, system class loader) inside the test JVM,
// presses keys as a player does and waits for the game's state.
final class Emulator
{
	 static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	 interface Condition
	 {
		  boolean holds();
	 }

	 static void start()
	 {
		  Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "128", "160",
					 "--propertiesjad", "src/main/jad/GloftDIH5.jad", "GloftDIH5"});
	 }

	 // starts the game and answers the boot's questions (sound: yes, "press 5") up to the main menu
	 static void bootToMenu() throws InterruptedException
	 {
		  start();
		  waitForScreen(23);
		  press(FIRE);
		  waitForScreen(18);
		  press(FIRE);
		  waitForScreen(2);
	 }

	 static void waitFor(String what, Condition c, long timeoutMs) throws InterruptedException
	 {
		  long end = System.currentTimeMillis() + timeoutMs;
		  while (!c.holds())
		  {
				if (System.currentTimeMillis() > end)
				{
					 throw new AssertionError("timed out waiting for " + what + " (screen " + GameCanvas.gameState2 + ")");
				}
				Thread.sleep(20);
		  }
	 }

	 static void waitForScreen(final int screen) throws InterruptedException
	 {
		  waitFor("screen " + screen, new Condition() { public boolean holds() { return GameCanvas.gameState2 == screen; } }, 20000);
	 }

	 // holds the key over a few frames, as the game drops a press released within one frame
	 static void press(int key) throws InterruptedException
	 {
		  GloftDIH5.gameCanvas.keyPressed(key);
		  Thread.sleep(250);
		  GloftDIH5.gameCanvas.keyReleased(key);
		  Thread.sleep(250);
	 }
}
