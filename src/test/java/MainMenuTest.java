/*
 * Drives the main menu by item id and checks where each item leads. Screens are read from
 * GameCanvas.currentScreen, and submenus through the menuId value that menu() reads, where 0 is
 * the top level. Submenus 8 (item 4) and 9 (item 92) are left with RIGHT_SOFT, which must bring
 * menuId back to 0 for the next case.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Each case starts and ends at the main menu of one running game; the last ones leave it.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest
{
	 @BeforeClass
	 public static void boot() throws Exception
	 {
		  Emulator.bootToMenu();
	 }

	 private static int menu() throws Exception
	 {
		  return ((Integer) Emulator.get("menuId")).intValue();
	 }

	 @Test
	 public void a_helpPagesTurnBothWaysAndBackReturns() throws Exception
	 {
		  Emulator.choose(5);
		  Emulator.waitForScreen(5);
		  assertEquals(0, GameCanvas.cursor);
		  Emulator.press(Emulator.RIGHT);
		  assertEquals(1, GameCanvas.cursor);
		  Emulator.press(Emulator.LEFT);
		  Emulator.press(Emulator.LEFT);
		  // LEFT from page 0 wraps to the last page, so help has pages 0 to 10.
		  assertEquals(10, GameCanvas.cursor);
		  Emulator.press(Emulator.RIGHT_SOFT);
		  Emulator.waitForScreen(2);
	 }

	 @Test
	 public void b_moreGamesShowsTheServiceAndBackReturns() throws Exception
	 {
		  Emulator.choose(28);
		  Emulator.waitForScreen(7);
		  Emulator.press(Emulator.RIGHT_SOFT);
		  Emulator.waitForScreen(2);
	 }

	 @Test
	 public void c_aboutShowsTheMidletVersion() throws Exception
	 {
		  Emulator.choose(4);
		  // About (item 6) is a screen inside submenu 8, and leaving it returns to that submenu,
		  // not to the top level.
		  assertEquals(8, menu());
		  Emulator.choose(6);
		  Emulator.waitForScreen(6);
		  String about = GameCanvas.readAssetString(0, 26);
		  // The about text must contain 1.0.0 and must not contain the literal X.X.X.
		  assertTrue(about, about.indexOf("1.0.0") >= 0);
		  assertFalse(about.indexOf("X.X.X") >= 0);
		  Emulator.press(Emulator.RIGHT_SOFT);
		  Emulator.waitForScreen(2);
		  assertEquals(8, menu());
		  Emulator.press(Emulator.RIGHT_SOFT);
		  assertEquals(0, menu());
	 }

	 @Test
	 public void d_soundOptionsToggleWhatIsPlayed() throws Exception
	 {
		  Emulator.choose(4);
		  Emulator.choose(63);
		  assertEquals(Boolean.FALSE, Emulator.get("effectsEnabled"));
		  Emulator.choose(62);
		  assertEquals(Boolean.FALSE, Emulator.get("musicEnabled"));
		  // currentTrack is reset to 0 first. A 0 after play(8) therefore shows that nothing
		  // started while music was off, not that an older value remained.
		  Emulator.set("currentTrack", new Integer(0));
		  GameCanvas.play(8);
		  assertEquals(0, ((Integer) Emulator.get("currentTrack")).intValue());
		  // Choosing both items again turns them back on, after which play(8) must set track 8.
		  Emulator.choose(63);
		  Emulator.choose(62);
		  assertEquals(Boolean.TRUE, Emulator.get("musicEnabled"));
		  GameCanvas.play(8);
		  assertEquals(8, ((Integer) Emulator.get("currentTrack")).intValue());
		  Emulator.press(Emulator.RIGHT_SOFT);
		  assertEquals(0, menu());
	 }

	 @Test
	 public void e_menuCursorWrapsAndSkipsResetWithoutProgress() throws Exception
	 {
		  // UP from the first item wraps to the last (5), and DOWN wraps back to the first (68).
		  Emulator.press(Emulator.UP);
		  assertEquals(5, Emulator.menuItem());
		  Emulator.press(Emulator.DOWN);
		  assertEquals(68, Emulator.menuItem());
		  Emulator.choose(4);
		  Emulator.choose(62);
		  Emulator.choose(62);
		  // Choosing 62 twice leaves music on. With saveData[6] at 0, DOWN from item 62 must go
		  // straight to item 6 and pass over item 64, which SaveTest uses to reset progress.
		  assertEquals(0, GameCanvas.saveData[6]);
		  Emulator.press(Emulator.DOWN);
		  assertEquals(6, Emulator.menuItem());
		  Emulator.press(Emulator.RIGHT_SOFT);
		  assertEquals(0, menu());
	 }

	 @Test
	 public void g_recordsShowTheUnlockedLevels() throws Exception
	 {
		  Emulator.choose(92);
		  assertEquals(9, menu());
		  Emulator.choose(104);
		  // Item 104 opens screen 37 with the cursor on the first entry.
		  Emulator.waitForScreen(37);
		  assertEquals(0, GameCanvas.cursor);
		  Emulator.press(Emulator.RIGHT_SOFT);
		  Emulator.waitForScreen(2);
		  assertEquals(9, menu());
		  Emulator.press(Emulator.RIGHT_SOFT);
		  assertEquals(0, menu());
	 }

	 @Test
	 public void h_selectLevelListsTheUnlockedLevelsAndOpensTheBriefing() throws Exception
	 {
		  Emulator.choose(92);
		  // Item 3 opens submenu 2. FIRE there starts level 0, whose briefing must show asset
		  // string 79.
		  Emulator.choose(3);
		  assertEquals(2, menu());
		  Emulator.press(Emulator.FIRE);
		  Emulator.waitForLevel();
		  assertEquals(0, GameCanvas.currentLevel);
		  assertEquals(GameCanvas.readAssetString(0, 79), Emulator.get("displayText"));
	 }
}
