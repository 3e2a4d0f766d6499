/*
 * Runs as one ordered sequence on a single booted game. Each test goes on from the screen the one
 * before left, which is why the methods are sorted by name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// A save with the time medals of levels 1..5: level 0's completes the set, which unlocks one-shot kills.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BonusTest
{
	 @BeforeClass
	 public static void boot() throws Exception
	 {
		  Emulator.bootToMenu();
		  // Two save bytes are written and synced before returning to the main menu, so play
		  // starts with that save.
		  GameCanvas.saveData[10] = (byte) 0x48;
		  GameCanvas.saveData[11] = (byte) 0x92;
		  GameCanvas.syncSaveData(true);
		  GameCanvas.setScreen(32);
		  Emulator.waitForScreen(18);
		  Emulator.press(Emulator.FIRE);
		  Emulator.waitForScreen(2);
	 }

	 @Test
	 public void a_aMedalSetCompletedInPlayShowsBonusUnlockedOnce() throws Exception
	 {
		  Emulator.startNewGame();
		  Emulator.playToTheResults();
		  // From the results, the left soft key leads to screen 41, and FIRE leads on from there
		  // to the next level's briefing.
		  Emulator.press(Emulator.LEFT_SOFT);
		  Emulator.waitForScreen(41);
		  Emulator.press(Emulator.FIRE);
		  Emulator.waitForLevel();
		  assertEquals(1, GameCanvas.currentLevel);
	 }

	 @Test
	 public void b_oneShotKillsTurnedOnTakeAnEnemyWithOneShot() throws Exception
	 {
		  Emulator.press(Emulator.FIRE);
		  Emulator.playUntil("the opening script's end", new Emulator.Condition() {
				public boolean holds() { return GameCanvas.currentScreen == 8 && !GameCanvas.isScriptRunning(); } });
		  Emulator.press(Emulator.LEFT_SOFT);
		  // Item 112 of the in-game menu opens screen 39, where FIRE sets flag 0; with it set,
		  // shoot deals a target's whole health.
		  Emulator.choose(112);
		  Emulator.waitForScreen(39);
		  Emulator.press(Emulator.FIRE);
		  assertTrue(GameCanvas.isFlagSet(0));
		  Emulator.press(Emulator.RIGHT_SOFT);
		  Emulator.waitForScreen(14);
		  Emulator.press(Emulator.RIGHT_SOFT);
		  Emulator.waitForScreen(8);
		  final Actor enemy = GameCanvas.findEntityById(2);
		  assertEquals(9, enemy.kind);
		  Emulator.playUntil("an enemy in range", new Emulator.Condition() {
				// At under 90 pixels the enemy is inside a shot's 100-pixel reach, and walking
				// right in playUntil leaves the player facing it.
				public boolean holds() { return enemy.posX - GameCanvas.player.posX < 90; } });
		  Emulator.press(Emulator.FIRE);
		  assertNull(GameCanvas.findEntityById(2));
	 }
}
