/*
 * Boots the game once to the main menu. It then checks the text table, word wrapping, drawString's
 * character range and palette escapes, and the bounds of a mirrored frame against the pixels it
 * paints. Drawing checks compare ARGB arrays read back from off-screen images, so two renders are
 * equal only if every pixel matches.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class BootTest
{
	 static TextFont font;

	 @BeforeClass
	 public static void boot() throws Exception
	 {
		  Emulator.bootToMenu();
		  GameCanvas.openResource("/6");
		  font = GameCanvas.loadSprite(0);
	 }

	 @Test
	 public void theBootReachesTheMainMenuWithItsLabelsFromTextTableZero() throws Exception
	 {
		  // Entry k of text table 0 is compared with line k of its source file.
		  List<String> texts = Files.readAllLines(Paths.get("src/data/text/0.txt"), StandardCharsets.UTF_8);
		  assertEquals(2, GameCanvas.currentScreen);
		  assertEquals(texts.get(68), GameCanvas.readAssetString(0, 68));
		  assertEquals("New game", GameCanvas.readAssetString(0, 68));
		  assertEquals(texts.get(5), GameCanvas.readAssetString(0, 5));
	 }

	 private static int[] render(String s, boolean restore, int start, int end)
	 {
		  Image image = Image.createImage(128, 40);
		  Graphics g = image.getGraphics();
		  g.setColor(0);
		  g.fillRect(0, 0, 128, 40);
		  font.setPalette(0);
		  // The range is static, so it is reset right after drawing to keep it out of later draws.
		  Animation.textStart = start;
		  Animation.textEnd = end;
		  // Anchor 20 is TOP | LEFT.
		  font.drawString(g, s, 0, 0, 20, restore);
		  Animation.textStart = Animation.textEnd = -1;
		  int[] argb = new int[128 * 40];
		  image.getRGB(argb, 0, 128, 0, 0, 128, 40);
		  return argb;
	 }

	 @Test
	 public void wrappingBreaksAtSpacesWithinTheWidthAndAtNewlines()
	 {
		  String s = "one two three four five six seven eight";
		  short[] lines = font.wrapText(s, 60);
		  assertTrue(lines[0] > 1);
		  for (int k = 0; k < lines[0]; k++)
		  {
				int w = 0;
				for (int c = lines[k * 2 + 1]; c < lines[k * 2 + 2]; c++)
				{
					 w += font.charWidth(s.charAt(c));
				}
				assertTrue("line " + k + " is " + w + " wide", w <= 60);
				// Each line must end at the string's end or on a space, never in the middle of a
				// word.
				assertTrue(lines[k * 2 + 2] == s.length() || s.charAt(lines[k * 2 + 2]) == ' ');
		  }
		  assertEquals(s.length(), lines[lines[0] * 2]);
		  assertEquals(3, font.wrapText("a\nb\nc", 120)[0]);
		  assertEquals(1, font.wrapText("short", 120)[0]);
		  assertEquals("one two\nthree", font.wrapString("one two three", font.charWidth('o') * 8));
	 }

	 @Test
	 public void drawStringKeepsToTheTextStartEndRange()
	 {
		  String s = "Hello world";
		  // Characters 6..11 are "world", and because alignment measures only the drawn range,
		  // they land where "world" drawn alone does.
		  assertTrue(java.util.Arrays.equals(render("world", true, -1, -1), render(s, true, 6, 11)));
		  assertFalse(java.util.Arrays.equals(render(s, true, -1, -1), render(s, true, 6, 11)));
	 }

	 @Test
	 public void paletteEscapesSetThePaletteAndOnlyFalseKeepsIt()
	 {
		  render("\\2grey", true, -1, -1);
		  assertEquals(0, font.getPalette());
		  render("\\2grey", false, -1, -1);
		  assertEquals(2, font.getPalette());
		  // An escape to palette 0 must look the same as no escape, and one to palette 2 must look
		  // different.
		  assertTrue(java.util.Arrays.equals(render("grey", true, -1, -1), render("\\0grey", true, -1, -1)));
		  assertFalse(java.util.Arrays.equals(render("\\0grey", true, -1, -1), render("\\2grey", true, -1, -1)));
	 }

	 @Test
	 public void aMirroredFramesBoundsLieWhereTheFrameIsDrawn()
	 {
		  // Reopens resource /6 before loading sprite 16, as boot does before loading sprite 0.
		  GameCanvas.openResource("/6");
		  TextFont hud = GameCanvas.loadSprite(16);
		  Image image = Image.createImage(128, 40);
		  Graphics g = image.getGraphics();
		  g.setColor(0);
		  g.fillRect(0, 0, 128, 40);
		  hud.drawFrameEx(g, 17, 0, 64, 20, 1, 0, 0);
		  int[] argb = new int[128 * 40];
		  image.getRGB(argb, 0, 128, 0, 0, 128, 40);
		  int left = 128, right = -1;
		  // Finds the leftmost and rightmost columns holding any non-black pixel, which needs the
		  // frame to paint non-black at both edges of its bounds.
		  for (int k = 0; k < argb.length; k++)
		  {
				if ((argb[k] & 0xFFFFFF) != 0)
				{
					 left = Math.min(left, k % 128);
					 right = Math.max(right, k % 128);
				}
		  }
		  int[] r = new int[4];
		  // Flag 1 mirrors the bounds as it mirrored the drawing, so r[0] is the painted left edge
		  // relative to x 64 and r[2] is its width.
		  hud.applyMetrics(17, 0, r, 1);
		  assertEquals(left, 64 + r[0]);
		  assertEquals(right + 1 - left, r[2]);
	 }
}
