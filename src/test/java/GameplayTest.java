/*
 * Plays level 0 of a new game as one ordered run. The class boots to the menu, starts a game and
 * waits until screen 8 shows with no script running. Each test then picks up exactly where the
 * previous one stopped, so NAME_ASCENDING order matters, and an early failure can leave later
 * cases in the wrong state. State is read straight from the GameCanvas and Actor statics.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Level 0 played in order: walk, shoot, die after the checkpoint, retry from it, reach the exit.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameplayTest
{
	 @BeforeClass
	 public static void boot() throws Exception
	 {
		  Emulator.bootToMenu();
		  Emulator.startNewGame();
		  Emulator.playUntil("the opening script's end", new Emulator.Condition() {
				public boolean holds() { return GameCanvas.currentScreen == 8 && !GameCanvas.isScriptRunning(); } });
	 }

	 @Test
	 public void a_thePlayerWalksAndTheCameraFollows() throws Exception
	 {
		  int x = GameCanvas.player.posX;
		  int camera = GameCanvas.cameraX;
		  Emulator.hold(Emulator.RIGHT, 1500);
		  // Holding right for 1.5 s must carry the player more than 30 pixels and scroll the
		  // camera with it.
		  assertTrue(GameCanvas.player.posX > x + 30);
		  assertTrue(GameCanvas.cameraX > camera);
		  // The player must stay less than 128 pixels to the right of the camera's x.
		  assertTrue(GameCanvas.player.posX - GameCanvas.cameraX < 128);
	 }

	 @Test
	 public void aa_aJumpRisesOnceAndOnlyTheGroundStartsAnother() throws Exception
	 {
		  final int ground = GameCanvas.player.posY;
		  int top = ground;
		  // Taps UP in 5 ms holds for three seconds and keeps the smallest Y seen. Y grows
		  // downward, so a top of exactly ground - 36 means repeated presses never start a second
		  // jump in mid-air.
		  for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; )
		  {
				Emulator.hold(Emulator.UP, 5);
				top = Math.min(top, GameCanvas.player.posY);
		  }
		  assertEquals(ground - 36, top);
		  // Waiting for the landing lets the next test start with the player on the ground.
		  Emulator.waitFor("the landing", new Emulator.Condition() { public boolean holds() { return GameCanvas.player.posY == ground; } }, 5000);
	 }

	 @Test
	 public void b_aShotTakesAnEnemysHealthAndRemovesIt() throws Exception
	 {
		  // Entity 5 has kind 9, which MakePacks writes for an enemy record.
		  final Actor enemy = GameCanvas.findEntityById(5);
		  assertEquals(9, enemy.kind);
		  Emulator.playUntil("the first enemy in range", new Emulator.Condition() {
				public boolean holds() { return enemy.posX - GameCanvas.player.posX < 90; } });
		  int ammo = Actor.ammo;
		  Emulator.press(Emulator.FIRE);
		  // MakePacks gives an enemy health 100 unless its param1 is 2. The test expects 50 left
		  // after one shot and the entity gone after the second, and one ammo spent per shot.
		  assertEquals(50, enemy.health);
		  assertEquals(ammo - 1, Actor.ammo);
		  Emulator.press(Emulator.FIRE);
		  assertNull(GameCanvas.findEntityById(5));
		  assertEquals(1, Actor.enemiesBeaten);
	 }

	 @Test
	 public void c_lifeAtZeroEndsTheGameAndRetryRestartsAtTheCheckpointWithoutTheOpeningScript() throws Exception
	 {
		  Emulator.playUntil("the checkpoint", new Emulator.Condition() { public boolean holds() { return Actor.stageFlag; } });
		  assertEquals(10, GameCanvas.saveData[22]);
		  // stats[1] is lowered to 6 before walking right, and the test then expects screen 12.
		  // FIRE there retries, and after the retry stats[1] must be back at 60.
		  Actor.stats[1] = 6;
		  Emulator.hold(Emulator.RIGHT, 2000);
		  Emulator.waitForScreen(12);
		  Emulator.press(Emulator.FIRE);
		  Emulator.waitForLevel();
		  // The retry puts the player back at x 310, and enemy 5 stays removed.
		  assertEquals(310, GameCanvas.player.posX);
		  assertNull(GameCanvas.findEntityById(5));
		  Emulator.press(Emulator.FIRE);
		  Emulator.waitForScreen(8);
		  assertEquals(60, Actor.stats[1]);
		  // The opening script must not run again. Play continues to the dialog on screen 21, and
		  // FIRE pages through it with no limit until the screen changes.
		  Emulator.playUntil("the dialog at tile 60", new Emulator.Condition() { public boolean holds() { return GameCanvas.currentScreen == 21; } });
		  while (GameCanvas.currentScreen == 21)
		  {
				Emulator.press(Emulator.FIRE);
		  }
		  assertFalse(GameCanvas.isScriptRunning());
		  assertTrue(GameCanvas.player.posX - GameCanvas.cameraX < 128);
	 }

	 @Test
	 public void d_theExitShowsTheResultsAndSavesTheNextLevelAsUnlocked() throws Exception
	 {
		  Emulator.playToTheResults();
		  Emulator.waitFor("the save", new Emulator.Condition() { public boolean holds() { return GameCanvas.currentLevel == 1; } }, 5000);
		  byte[] record = Emulator.saveRecord();
		  // Finishing level 0 must leave 1 in each four-bit half of byte 20 of the stored record.
		  assertEquals(1, record[20] & 15);
		  assertEquals(1, (record[20] >> 4) & 15);
		  Emulator.press(Emulator.LEFT_SOFT);
		  Emulator.waitForLevel();
		  // LEFT_SOFT from the results loads the next level. Its briefing must show asset string
		  // 80, while level 0's briefing is asset string 79 in MainMenuTest.
		  assertEquals(GameCanvas.readAssetString(0, 80), Emulator.get("displayText"));
	 }
}
