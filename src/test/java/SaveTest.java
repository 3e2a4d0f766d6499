/*
 * Checks that progress reaches the stored record and is read back from it, that resetting progress
 * clears the record, and that exiting stops the frame loop. The cases share one booted game and
 * run in name order.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest
{
	 @BeforeClass
	 public static void boot() throws Exception
	 {
		  Emulator.bootToMenu();
	 }

	 @Test
	 public void a_theProgressOfAPlayedLevelSurvivesTheBootsSaveLoad() throws Exception
	 {
		  Emulator.startNewGame();
		  Emulator.playToTheResults();
		  Emulator.press(Emulator.LEFT_SOFT);
		  Emulator.waitForScreen(9);
		  // saveData and the current level are wiped in memory before screen 32. The values
		  // checked afterwards can then only come from reading the stored record back.
		  Arrays.fill(GameCanvas.saveData, (byte) 0);
		  GameCanvas.currentLevel = 0;
		  GameCanvas.setScreen(32);
		  Emulator.waitForScreen(18);
		  Emulator.press(Emulator.FIRE);
		  Emulator.waitForScreen(2);
		  assertEquals(2, ((int[]) Emulator.get("unlockedLevels"))[1]);
		  assertEquals(1, GameCanvas.saveData[6]);
		  Emulator.choose(2);
		  Emulator.waitForScreen(9);
		  assertEquals(1, GameCanvas.currentLevel);
		  GameCanvas.setScreen(2);
		  Emulator.waitForScreen(2);
	 }

	 @Test
	 public void b_resetProgressAsksThenClearsTheSave() throws Exception
	 {
		  Emulator.choose(4);
		  Emulator.choose(64);
		  Emulator.press(Emulator.UP);
		  Emulator.press(Emulator.FIRE);
		  // After confirming item 64, bytes 6 and 20 of the stored record and unlockedLevels[1]
		  // must all be 0.
		  Emulator.waitForScreen(302);
		  byte[] record = Emulator.saveRecord();
		  assertEquals(0, record[6]);
		  assertEquals(0, record[20]);
		  assertEquals(0, ((int[]) Emulator.get("unlockedLevels"))[1]);
		  Emulator.press(Emulator.RIGHT_SOFT);
		  Emulator.waitForScreen(2);
	 }

	 @Test
	 public void c_exitAsksThenEndsTheMidlet() throws Exception
	 {
		  Emulator.press(Emulator.RIGHT_SOFT);
		  Emulator.press(Emulator.RIGHT_SOFT);
		  Emulator.press(Emulator.UP);
		  Emulator.press(Emulator.FIRE);
		  Emulator.waitForScreen(11);
		  // frameTick not moving during half a second shows that the frame loop has stopped.
		  final int tick = GameCanvas.frameTick;
		  Thread.sleep(500);
		  assertEquals(tick, GameCanvas.frameTick);
	 }
}
