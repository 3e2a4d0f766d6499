import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

// Test helper: runs the MIDlet in MicroEmulator (headless, system class loader, records in memory) inside the test JVM,
// presses keys as a player does and waits for the game's state.
final class Emulator
{
	 /**
	  * Key codes as the MIDP canvas receives them: arrows, fire and the two soft keys.
	  */
	 static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	 interface Condition
	 {
		  boolean holds();
	 }

	 static void start()
	 {
		  Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "128", "160",
					 "--propertiesjad", "src/main/jad/GloftDIH5.jad", "GloftDIH5"});
	 }

	 // starts the game and answers the boot's questions (sound: yes, "press 5") up to the main menu
	 static void bootToMenu() throws InterruptedException
	 {
		  start();
		  // 23 is the sound question and 18 is "press 5".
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
					 throw new AssertionError("timed out waiting for " + what + " (screen " + GameCanvas.currentScreen + ")");
				}
				Thread.sleep(20);
		  }
	 }

	 static void waitForScreen(final int screen) throws InterruptedException
	 {
		  waitFor("screen " + screen, new Condition() { public boolean holds() { return GameCanvas.currentScreen == screen; } }, 20000);
	 }

	 // from the main menu: a new game, through the briefing into play, past the opening script
	 static void startNewGame() throws Exception
	 {
		  choose(68);
		  waitForLevel();
		  press(FIRE);
		  waitForScreen(8);
	 }

	 // the briefing (screen 9) until its loader has the level
	 static void waitForLevel() throws InterruptedException
	 {
		  waitForScreen(9);
		  // The briefing counts frameTick; past 46 the level counts as loaded.
		  waitFor("the level", new Condition() { public boolean holds() { return GameCanvas.frameTick > 46; } }, 20000);
	 }

	 // plays as a simple player would: walks right, jumps what blocks the way, shoots enemies ahead, pages dialogs
	 static void playUntil(String what, Condition c) throws Exception
	 {
		  long end = System.currentTimeMillis() + 120000;
		  while (!c.holds())
		  {
				if (System.currentTimeMillis() > end)
				{
					 throw new AssertionError("timed out playing until " + what);
				}
				// Screen 21 is a dialog, and FIRE pages it.
				if (GameCanvas.currentScreen == 21)
				{
					 press(FIRE);
				}
				else if (GameCanvas.currentScreen != 8 || GameCanvas.isScriptRunning())
				{
					 Thread.sleep(100);
				}
				else if (enemyAhead())
				{
					 press(FIRE);
				}
				else
				{
					 int x = GameCanvas.player.posX;
					 hold(RIGHT, 400);
					 // If x has not changed, the way is blocked: jump, then walk on. player can
					 // become null in between.
					 if (GameCanvas.player != null && GameCanvas.player.posX == x)
					 {
						  hold(UP, 150);
						  hold(RIGHT, 900);
					 }
				}
		  }
	 }

	 static void playToTheResults() throws Exception
	 {
		  playUntil("the results", new Condition() { public boolean holds() { return GameCanvas.currentScreen == 15; } });
	 }

	 private static boolean enemyAhead()
	 {
		  Actor p = GameCanvas.player;
		  for (int k = 0; p != null && k < GameCanvas.entityCount; k++)
		  {
				Actor a = GameCanvas.entities[k];
				// Looks only to the right, the way it walks, inside 90 of the 100 that a shot
				// reaches; sleeping enemies (38) are ignored.
				if (a != null && (a.kind == 9 || a.kind == 21) && a.state != 38 && a.posX > p.posX && a.posX - p.posX < 90)
				{
					 return true;
				}
		  }
		  return false;
	 }

	 static void hold(int key, long ms) throws InterruptedException
	 {
		  GloftDIH5.gameCanvas.keyPressed(key);
		  Thread.sleep(ms);
		  GloftDIH5.gameCanvas.keyReleased(key);
		  // The gap lets the next press register as new.
		  Thread.sleep(60);
	 }

	 // the game's save record as the emulator stores it
	 static byte[] saveRecord() throws Exception
	 {
		  // Opened without creating it, so a missing store throws RecordStoreNotFoundException;
		  // the save is record 1.
		  RecordStore store = RecordStore.openRecordStore("/DieHard5.sav", false);
		  byte[] record = store.getRecord(1);
		  store.closeRecordStore();
		  return record;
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
		  // Moves down at most 12 times and fails if the item never comes up.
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
		  // Screen 14 always uses menu table 1.
		  int menu = GameCanvas.currentScreen == 14 ? 1 : ((Integer) get("menuId")).intValue();
		  return ((int[][]) get("actionTable"))[menu][GameCanvas.cursor];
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
