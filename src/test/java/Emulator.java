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

	 static Object get(String field) throws Exception
	 {
		  java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(field);
		  f.setAccessible(true);
		  return f.get(null);
	 }

	 static void set(String field, Object value) throws Exception
	 {
		  java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(field);
		  f.setAccessible(true);
		  f.set(null, value);
	 }

	 // moves the menu cursor down to the item whose id is item, then selects it
	 static void choose(int item) throws Exception
	 {
		  for (int k = 0; k < 12 && menuItem() != item; k++)
		  {
				press(DOWN);
		  }
		  if (menuItem() != item)
		  {
				throw new AssertionError("no menu item " + item);
		  }
		  press(FIRE);
	 }

	 static int menuItem() throws Exception
	 {
		  return ((int[][]) get("actionTable"))[((Integer) get("fadeTimer")).intValue()][GameCanvas.cursor];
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
