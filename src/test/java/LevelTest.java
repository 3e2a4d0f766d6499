/*
 * Walks through the start of level 0: briefing, opening script, pause menu, restart and the way
 * back to the main menu. Each test continues from the state the previous one left. The load checks
 * compare the tile grid, entity count and player position with the source file that MakePacks
 * turns into the level pack.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest
{
	 @BeforeClass
	 public static void boot() throws Exception
	 {
		  Emulator.bootToMenu();
	 }

	 @Test
	 public void a_theBriefingLoadsTheLevelsMapEntitiesAndPlayerFromItsPack() throws Exception
	 {
		  Emulator.choose(68);
		  Emulator.waitForLevel();
		  assertEquals(80, GameCanvas.mapCols);
		  // tileGrid is row-major with 80 columns, so 14 * 80 + 5 is column 5 of row 14. A solid
		  // map character gives 1 and an empty one gives 0.
		  assertEquals(1, GameCanvas.tileGrid[14 * 80 + 5]);
		  assertEquals(0, GameCanvas.tileGrid[13 * 80 + 5]);
		  assertEquals(1, GameCanvas.tileGrid[13 * 80 + 18]);
		  // Counts the source lines that MakePacks turns into entity records; the loaded entity
		  // count must match it.
		  long records = Files.readAllLines(Paths.get("src/data/levels/0.txt"), StandardCharsets.UTF_8).stream()
					 .filter(l -> l.matches("(enemy|boss|pickup|trigger) .*")).count();
		  assertEquals(records, GameCanvas.entityCount);
		  assertEquals(9, GameCanvas.findEntityById(5).kind);
		  // MakePacks places the player at tile x * 10 + 5 and y * 10 + 10, so 25, 140 is the tile
		  // at column 2, row 13.
		  assertEquals(25, GameCanvas.player.posX);
		  assertEquals(140, GameCanvas.player.posY);
	 }

	 @Test
	 public void b_theOpeningScriptMovesTheCameraToItsDialogAndBackAfterAPauseForHelp() throws Exception
	 {
		  Emulator.press(Emulator.FIRE);
		  Emulator.waitForScreen(8);
		  assertTrue(GameCanvas.isScriptRunning());
		  // Pauses in the middle of the script and opens help (item 5). It then backs out through
		  // the pause menu (screen 14) to check that the script resumes and still reaches its
		  // dialog.
		  Emulator.press(Emulator.LEFT_SOFT);
		  Emulator.choose(5);
		  Emulator.waitForScreen(5);
		  Emulator.press(Emulator.RIGHT_SOFT);
		  Emulator.waitForScreen(14);
		  Emulator.press(Emulator.RIGHT_SOFT);
		  Emulator.waitForScreen(8);
		  Emulator.waitForScreen(21);
		  // While the dialog is up, the camera must sit at 300. The first message must equal asset
		  // string 1, 0 without its first two characters.
		  assertEquals(300, GameCanvas.cameraX);
		  assertEquals(GameCanvas.readAssetString(1, 0).substring(2), ((String[]) Emulator.get("messages"))[0]);
		  while (GameCanvas.currentScreen == 21)
		  {
				Emulator.press(Emulator.FIRE);
		  }
		  Emulator.waitFor("the script's end", new Emulator.Condition() { public boolean holds() { return !GameCanvas.isScriptRunning(); } }, 10000);
		  // Once the script ends, the camera is back at 0 and the player moves on input again.
		  assertEquals(0, GameCanvas.cameraX);
		  int x = GameCanvas.player.posX;
		  Emulator.hold(Emulator.RIGHT, 500);
		  assertTrue(GameCanvas.player.posX > x);
	 }

	 @Test
	 public void c_pauseMenuItemsReachTheirScreens() throws Exception
	 {
		  // Each pair is a pause-menu item and the screen it must open. Two RIGHT_SOFT presses
		  // then return through the pause menu to play.
		  int[][] items = {{4, 42}, {112, 39}, {104, 38}, {5, 5}};
		  for (int k = 0; k < items.length; k++)
		  {
				Emulator.press(Emulator.LEFT_SOFT);
				Emulator.waitForScreen(14);
				Emulator.choose(items[k][0]);
				Emulator.waitForScreen(items[k][1]);
				Emulator.press(Emulator.RIGHT_SOFT);
				Emulator.waitForScreen(14);
				Emulator.press(Emulator.RIGHT_SOFT);
				Emulator.waitForScreen(8);
		  }
		  Emulator.press(Emulator.LEFT_SOFT);
		  // Item 111 must keep screen 14, which leaves the pause menu open for the next test.
		  Emulator.choose(111);
		  assertEquals(14, GameCanvas.currentScreen);
	 }

	 @Test
	 public void d_restartFromThePauseMenuSkipsTheScriptWithTheRightSoftKey() throws Exception
	 {
		  Emulator.choose(11);
		  Emulator.waitForScreen(33);
		  Emulator.press(Emulator.FIRE);
		  Emulator.waitForScreen(34);
		  // UP then FIRE is the confirming step used at every yes/no prompt in these tests.
		  Emulator.press(Emulator.UP);
		  Emulator.press(Emulator.FIRE);
		  Emulator.waitForLevel();
		  Emulator.press(Emulator.FIRE);
		  Emulator.waitForScreen(8);
		  assertTrue(GameCanvas.isScriptRunning());
		  Emulator.press(Emulator.RIGHT_SOFT);
		  // The skip may land on the script's dialog or end the script outright; either outcome is
		  // accepted.
		  assertTrue(GameCanvas.currentScreen == 21 || !GameCanvas.isScriptRunning());
		  Emulator.waitFor("the script's end", new Emulator.Condition() { public boolean holds() { return !GameCanvas.isScriptRunning(); } }, 1000);
	 }

	 @Test
	 public void e_mainMenuFromThePauseMenuAsksAndReturns() throws Exception
	 {
		  // Closes any dialog the previous test left open before pausing.
		  while (GameCanvas.currentScreen == 21)
		  {
				Emulator.press(Emulator.FIRE);
		  }
		  Emulator.press(Emulator.LEFT_SOFT);
		  Emulator.waitForScreen(14);
		  Emulator.choose(0);
		  Emulator.press(Emulator.UP);
		  Emulator.press(Emulator.FIRE);
		  Emulator.waitForScreen(35);
		  Emulator.waitForScreen(2);
		  // After screen 35 the game returns to the main menu (screen 2), and the player must be
		  // cleared.
		  assertEquals(null, GameCanvas.player);
	 }
}
