/*
 * Loads a packed sprite sheet with readData and then draws from it. An animation step picks a
 * frame and an offset, a frame places modules, and each module is a rectangle of the decoded
 * image. A module becomes an Image per palette on first use and is cached in imageCache. Each
 * layer bounds that cache with a shared ring of slots, so building one module image can evict one
 * built by another sheet, which is rebuilt on its next draw only while that sheet still holds
 * pixels. The same module table serves as a font, whose routines measure, wrap and align lines and
 * let escapes switch palettes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Sprite engine and bitmap font: modules cut from one image, frames made of modules,
// animations made of frames, palettes that recolour the image's white. A font's modules are its glyphs from ' ' on.
abstract class Animation
{
	 /**
	  * Per layer, a ring of the module images built so far: cellRefs holds palette << 10 | module,
	  * cellOwners the sheet that built it, nextSlots the next slot to reuse and slotSizes the ring
	  * length. A layer whose cellRefs entry is null keeps no ring and evicts nothing, and cellRefs
	  * itself must be allocated before the first image is built.
	  */
	 static short[][] cellRefs;
	 static Animation[][] cellOwners;
	 static int[] nextSlots;
	 static int[] slotSizes;
	 /**
	  * A character range for drawString: -1 means no limit on that side, and either end is clamped
	  * to the string's length.
	  */
	 static int textStart = -1;
	 static int textEnd = -1;
	 /**
	  * Scratch bounds shared by drawAnchored, widthOf and heightOf, so each result must be read
	  * before the next call overwrites it.
	  */
	 private static int[] metrics = new int[4];

	 int cacheFlags;
	 int[][][] pixelCache;
	 /**
	  * Built module images indexed [palette][module], allocated lazily by moduleImage; an entry
	  * set back to null by an eviction is rebuilt on its next use.
	  */
	 Image[][] imageCache;
	 int paletteCount;
	 int moduleCount;
	 int currentLayer;
	 int lineSpacing;
	 /**
	  * Height of module 0, which for a font is the space glyph; together with lineSpacing it sets
	  * the line pitch.
	  */
	 int charHeight;

	 private int palette;
	 /**
	  * The decoded image as ARGB, one int per pixel, imageWidth per row; once it is null, missing
	  * module images can no longer be made.
	  */
	 private int[] pixels;
	 private int imageWidth;
	 private short[] modules;
	 /**
	  * Per frame, four values per part: module index, x and y offset from the frame origin, and
	  * flip flags, which are stored as one byte where the others take two.
	  */
	 private short[][] frames;
	 /**
	  * Per animation, three shorts per step: frame index, then that frame's x and y offset.
	  */
	 private short[][] anims;
	 /**
	  * One colour per palette, replacing pure white; 0 leaves the image's colours unchanged.
	  */
	 private int[] colours;
	 private byte[] data;
	 private int pos;

	 private int next()
	 {
		  return data[pos++] & 0xFF;
	 }

	 private short nextShort()
	 {
		  // Little-endian: the first byte is the low one, so the bytes 0x34 0x12 give 0x1234.
		  return (short) (next() | next() << 8);
	 }

	 final void readData(byte[] bytes)
	 {
		  data = bytes;
		  pos = 0;
		  // A 32-bit value built from two shorts; the low one is masked because nextShort's cast
		  // sign-extends it.
		  int length = nextShort() & 0xFFFF | nextShort() << 16;
		  Image image = GameCanvas.createImage(subArray(length), length);
		  imageWidth = image.getWidth();
		  pixels = new int[imageWidth * image.getHeight()];
		  image.getRGB(pixels, 0, imageWidth, 0, 0, imageWidth, image.getHeight());
		  moduleCount = nextShort();
		  modules = new short[moduleCount * 4];
		  for (int k = 0; k < modules.length; k++)
		  {
				modules[k] = nextShort();
		  }
		  // Tables are counted with a short and their entries with one byte, so a frame holds at
		  // most 255 parts and an animation at most 255 steps.
		  frames = new short[nextShort()][];
		  for (int k = 0; k < frames.length; k++)
		  {
				frames[k] = new short[next() * 4];
				for (int j = 0; j < frames[k].length; j++)
				{
					 frames[k][j] = (j & 3) == 3 ? (short) next() : nextShort();
				}
		  }
		  anims = new short[nextShort()][];
		  for (int k = 0; k < anims.length; k++)
		  {
				anims[k] = new short[next() * 3];
				for (int j = 0; j < anims[k].length; j++)
				{
					 anims[k][j] = nextShort();
				}
		  }
		  paletteCount = next();
		  colours = new int[paletteCount];
		  for (int k = 0; k < paletteCount; k++)
		  {
				colours[k] = nextShort() & 0xFFFF | nextShort() << 16;
		  }
		  charHeight = moduleCount > 0 ? modules[3] : 0;
		  lineSpacing = 1;
		  data = null;
	 }

	 private byte[] subArray(int length)
	 {
		  byte[] b = new byte[length];
		  System.arraycopy(data, pos, b, 0, length);
		  pos += length;
		  return b;
	 }

	 // builds the module images of palette pal, modules first..last (-1: all)
	 final void buildModuleImages(int pal, int first, int last)
	 {
		  // The caller's palette is saved and restored, since moduleImage builds for whichever
		  // palette is current.
		  int p = palette;
		  palette = pal;
		  // A negative first or last widens the range to the first or last module.
		  for (int m = first < 0 ? 0 : first; m <= (last < 0 ? moduleCount - 1 : last); m++)
		  {
				moduleImage(m);
		  }
		  palette = p;
	 }

	 // releases the raw image once the module images are built
	 final void releasePixels()
	 {
		  // Images already cached still draw, but any that are evicted or never built return null
		  // from then on, and drawModule skips them.
		  pixels = null;
	 }

	 final void setPalette(int pal)
	 {
		  palette = pal;
	 }

	 final int getPalette()
	 {
		  return palette;
	 }

	 private Image moduleImage(int m)
	 {
		  // An out-of-range palette falls back to palette 0.
		  int p = palette < paletteCount && palette >= 0 ? palette : 0;
		  if (imageCache == null)
		  {
				imageCache = new Image[paletteCount][];
		  }
		  if (imageCache[p] == null)
		  {
				imageCache[p] = new Image[moduleCount];
		  }
		  // Built once per palette and module; without pixels nothing is built and null is
		  // returned.
		  if (imageCache[p][m] == null && pixels != null)
		  {
				int w = modules[m * 4 + 2];
				int h = modules[m * 4 + 3];
				int[] argb = new int[w * h];
				for (int y = 0; y < h; y++)
				{
					 System.arraycopy(pixels, (modules[m * 4 + 1] + y) * imageWidth + modules[m * 4], argb, y * w, w);
				}
				if (colours[p] != 0)
				{
					 for (int k = 0; k < argb.length; k++)
					 {
						  // Only pure white takes the palette colour, and it keeps its alpha:
						  // 0xFFFFFFFF with colour 0x00FF0000 becomes 0xFFFF0000.
						  if ((argb[k] & 0xFFFFFF) == 0xFFFFFF)
						  {
								argb[k] = argb[k] & 0xFF000000 | colours[p] & 0xFFFFFF;
						  }
					 }
				}
				imageCache[p][m] = Image.createRGBImage(argb, w, h, true);
				int layer = currentLayer;
				// The slot being reused is cleared in its owner's cache, so a layer keeps at most
				// slotSizes[layer] of its built images at once. A slot never used before has no
				// owner and evicts nothing.
				if (cellRefs[layer] != null)
				{
					 int slot = nextSlots[layer];
					 Animation owner = cellOwners[layer][slot];
					 short ref = cellRefs[layer][slot];
					 if (owner != null && owner.imageCache[ref >> 10] != null)
					 {
						  owner.imageCache[ref >> 10][ref & 0x3FF] = null;
					 }
					 // The packed reference needs the module under 1024 and the palette small
					 // enough to fit the short.
					 cellRefs[layer][slot] = (short) (p << 10 | m);
					 cellOwners[layer][slot] = this;
					 nextSlots[layer] = (slot + 1) % slotSizes[layer];
				}
		  }
		  return imageCache[p][m];
	 }

	 private void drawModule(Graphics g, int m, int x, int y, int flags)
	 {
		  Image image = moduleImage(m);
		  if (image != null)
		  {
				// Flag 1 maps to the MIDP mirror transform (2) and flag 2 to the vertical flip
				// (1). Both together give 3, a half turn, which is the same picture as flipping on
				// both axes.
				int transform = ((flags & 1) != 0 ? 2 : 0) ^ ((flags & 2) != 0 ? 1 : 0);
				g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
		  }
	 }

	 // paints frame f with (x, y) as its origin; flags 1 and 2 mirror it around that origin
	 final void drawFrame(Graphics g, int f, int x, int y, int flags)
	 {
		  short[] parts = frames[f];
		  for (int k = 0; k < parts.length; k += 4)
		  {
				int m = parts[k];
				// Mirrored about the origin: a part at dx 4 that is 10 wide spans x+4..x+14
				// normally and x-14..x-4 when flag 1 is set.
				int dx = (flags & 1) != 0 ? -parts[k + 1] - modules[m * 4 + 2] : parts[k + 1];
				int dy = (flags & 2) != 0 ? -parts[k + 2] - modules[m * 4 + 3] : parts[k + 2];
				// The frame's flags XOR the part's own, so a part stored flipped flips back inside
				// a mirrored frame.
				drawModule(g, m, x + dx, y + dy, flags ^ parts[k + 3]);
		  }
	 }

	 // paints frame f aligned by a Graphics anchor
	 final void drawAnchored(Graphics g, int f, int x, int y, int anchor)
	 {
		  int[] r = metrics;
		  fillMetrics(f, -1, 0, r, 0);
		  drawFrame(g, f, align(x, r[0], r[2] - r[0], anchor, Graphics.HCENTER, Graphics.RIGHT), align(y, r[1], r[3] - r[1], anchor, Graphics.VCENTER, Graphics.BOTTOM), 0);
	 }

	 /**
	  * Returns the origin to draw at so that the box lands on the anchor. Bounds -5..15 centred on
	  * 64 give 64 - 10 + 5 = 59, which puts the box at 54..74.
	  */
	 private static int align(int at, int origin, int size, int anchor, int centre, int end)
	 {
		  if ((anchor & centre) != 0)
		  {
				at -= size / 2;
		  }
		  else if ((anchor & end) != 0)
		  {
				at -= size;
		  }
		  return at - origin;
	 }

	 // paints frame aframe of animation anim
	 final void drawFrameEx(Graphics g, int anim, int aframe, int x, int y, int flags, int hx, int hy)
	 {
		  short[] a = anims[anim];
		  int k = aframe * 3;
		  // The step's x offset is negated when mirrored, to match drawFrame, but its y offset is
		  // kept even with flag 2; hx and hy are added afterwards.
		  drawFrame(g, a[k], x + ((flags & 1) != 0 ? -a[k + 1] : a[k + 1]) + hx, y + a[k + 2] + hy, flags);
	 }

	 final int getFrameCount(int anim)
	 {
		  return anims[anim].length / 3;
	 }

	 // bounds [left, top, right, bottom] of part p of frame f, or of the whole frame when p < 0
	 final void fillMetrics(int f, int p, int unused, int[] r, int flags)
	 {
		  short[] parts = frames[f];
		  // Starts inverted so that the first part sets every side; a frame with no parts keeps
		  // left > right and is reset to all zeros.
		  r[0] = r[1] = Integer.MAX_VALUE;
		  r[2] = r[3] = Integer.MIN_VALUE;
		  for (int k = p < 0 ? 0 : p * 4; k < (p < 0 ? parts.length : p * 4 + 4); k += 4)
		  {
				int m = parts[k];
				r[0] = Math.min(r[0], parts[k + 1]);
				r[1] = Math.min(r[1], parts[k + 2]);
				r[2] = Math.max(r[2], parts[k + 1] + modules[m * 4 + 2]);
				r[3] = Math.max(r[3], parts[k + 2] + modules[m * 4 + 3]);
		  }
		  if (r[0] > r[2])
		  {
				r[0] = r[1] = r[2] = r[3] = 0;
		  }
		  // For a single part the box becomes [0, 0, width, height] and loses its offset, which
		  // offsetXAt and offsetYAt return instead.
		  if (p >= 0)
		  {
				r[2] -= r[0];
				r[3] -= r[1];
				r[0] = r[1] = 0;
		  }
	 }

	 final int flagsAt(int f, int p)
	 {
		  return frames[f][p * 4 + 3];
	 }

	 final int offsetXAt(int f, int p)
	 {
		  return frames[f][p * 4 + 1];
	 }

	 final int offsetYAt(int f, int p)
	 {
		  return frames[f][p * 4 + 2];
	 }

	 // [offset x, offset y, width, height] of frame aframe of animation anim
	 final void applyMetrics(int anim, int aframe, int[] r, int flags)
	 {
		  short[] a = anims[anim];
		  fillMetrics(a[aframe * 3], -1, 0, r, flags);
		  r[2] -= r[0];
		  r[3] -= r[1];
		  // Converts to offset and size, mirrored the way drawFrameEx draws. Bounds from -3, 10
		  // wide, with a step offset of 2 give -1; mirrored they give 3 - 10 - 2 = -9, so -9..1
		  // mirrors -1..9.
		  r[0] = (flags & 1) != 0 ? -r[0] - r[2] - a[aframe * 3 + 1] : r[0] + a[aframe * 3 + 1];
		  r[1] += a[aframe * 3 + 2];
	 }

	 final int widthOf(int f)
	 {
		  int[] r = metrics;
		  fillMetrics(f, -1, 0, r, 0);
		  return r[2] - r[0];
	 }

	 final int heightOf(int f)
	 {
		  int[] r = metrics;
		  fillMetrics(f, -1, 0, r, 0);
		  return r[3] - r[1];
	 }

	 // 1 flip X, 2 flip Y, 4 rotate 90 degrees clockwise
	 static int[] transformPixels(int[] argb, int w, int h, int flags)
	 {
		  // With flag 4 the output is h wide and w tall: source pixel (x, y), after any flips,
		  // goes to row x and column h-1-y, so the top-left corner lands top-right.
		  int[] out = new int[w * h];
		  for (int y = 0; y < h; y++)
		  {
				for (int x = 0; x < w; x++)
				{
					 int sx = (flags & 1) != 0 ? w - 1 - x : x;
					 int sy = (flags & 2) != 0 ? h - 1 - y : y;
					 if ((flags & 4) != 0)
					 {
						  out[x * h + (h - 1 - y)] = argb[sy * w + sx];
					 }
					 else
					 {
						  out[y * w + x] = argb[sy * w + sx];
					 }
				}
		  }
		  return out;
	 }

	 private int glyph(char c)
	 {
		  // Characters below the space or past the last glyph draw as '?', which the font must
		  // therefore contain.
		  return c >= ' ' && c - ' ' < moduleCount ? c - ' ' : '?' - ' ';
	 }

	 final int charWidth(char c)
	 {
		  return modules[glyph(c) * 4 + 2];
	 }

	 private static boolean isEscape(String s, int k, int end)
	 {
		  // A backslash counts as an escape only when a digit follows inside the range; otherwise
		  // it is drawn as a glyph.
		  return s.charAt(k) == '\\' && k + 1 < end && s.charAt(k + 1) >= '0' && s.charAt(k + 1) <= '9';
	 }

	 private int lineWidth(String s, int start, int end)
	 {
		  int w = 0;
		  for (int k = start; k < end; k++)
		  {
				if (isEscape(s, k, end))
				{
					 k++;
				}
				else
				{
					 w += charWidth(s.charAt(k));
				}
		  }
		  return w;
	 }

	 // one line s[start..end), anchored horizontally; y is its top; "\digit" sets the palette
	 private void drawLine(Graphics g, String s, int start, int end, int x, int y, int anchor)
	 {
		  x = align(x, 0, lineWidth(s, start, end), anchor, Graphics.HCENTER, Graphics.RIGHT);
		  for (int k = start; k < end; k++)
		  {
				char c = s.charAt(k);
				if (isEscape(s, k, end))
				{
					 // The palette stays changed past this line; drawText, drawWrapped and
					 // drawString with restore true put it back.
					 palette = s.charAt(++k) - '0';
				}
				else
				{
					 drawModule(g, glyph(c), x, y, 0);
					 x += charWidth(c);
				}
		  }
	 }

	 private int blockTop(int y, int lines, int anchor)
	 {
		  // Block height is the pitch times the line count minus one gap: 3 lines of height 8 with
		  // spacing 1 are 26 tall, so VCENTER at 80 gives a top of 67. BASELINE is treated like
		  // BOTTOM.
		  return align(y, 0, lines * (charHeight + lineSpacing) - lineSpacing, anchor, Graphics.VCENTER, Graphics.BOTTOM | Graphics.BASELINE);
	 }

	 final void drawText(Graphics g, String s, int x, int y, int anchor)
	 {
		  int p = palette;
		  // Draws s as one line over its whole length, ignoring textStart and textEnd; a newline
		  // is below the space and so draws as '?'.
		  drawLine(g, s, 0, s.length(), x, blockTop(y, 1, anchor), anchor);
		  palette = p;
	 }

	 final void drawString(Graphics g, String s, int x, int y, int anchor)
	 {
		  drawString(g, s, x, y, anchor, true);
	 }

	 // the lines of s between textStart and textEnd (all of s when they are -1); false keeps the palette an escape set
	 final void drawString(Graphics g, String s, int x, int y, int anchor, boolean restore)
	 {
		  int start = textStart >= 0 ? Math.min(textStart, s.length()) : 0;
		  int end = textEnd >= 0 ? Math.min(textEnd, s.length()) : s.length();
		  int lines = 1;
		  for (int k = start; k < end; k++)
		  {
				if (s.charAt(k) == '\n')
				{
					 lines++;
				}
		  }
		  int p = palette;
		  y = blockTop(y, lines, anchor);
		  // Runs to end inclusive so that the text after the last newline is drawn as well.
		  for (int k = start; k <= end; k++)
		  {
				if (k == end || s.charAt(k) == '\n')
				{
					 drawLine(g, s, start, k, x, y, anchor);
					 y += charHeight + lineSpacing;
					 start = k + 1;
				}
		  }
		  if (restore)
		  {
				palette = p;
		  }
	 }

	 // [0] line count, then the start and end of each line of s wrapped to width
	 final short[] wrapText(String s, int width)
	 {
		  // Sized for the worst case, one line per character plus one. Line n, counting from 1,
		  // starts at index 2n-1 and ends at 2n. The indices are shorts, so the text must stay
		  // under 32768 characters.
		  short[] lines = new short[1 + 2 * (s.length() + 1)];
		  int start = 0;
		  int space = -1;
		  int w = 0;
		  for (int k = 0; k <= s.length(); k++)
		  {
				if (k == s.length() || s.charAt(k) == '\n')
				{
					 lines[++lines[0] * 2 - 1] = (short) start;
					 lines[lines[0] * 2] = (short) k;
					 start = k + 1;
					 space = -1;
					 w = 0;
					 continue;
				}
				if (s.charAt(k) == ' ')
				{
					 space = k;
				}
				if (isEscape(s, k, s.length()))
				{
					 k++;
					 continue;
				}
				w += charWidth(s.charAt(k));
				// Breaks at the last space once the width is exceeded, carries the overflowing
				// characters to the next line and re-measures them there. A word with no space
				// before it on its line stays whole even past the width, and the space a break
				// falls on belongs to neither line.
				if (w > width && space > start)
				{
					 lines[++lines[0] * 2 - 1] = (short) start;
					 lines[lines[0] * 2] = (short) space;
					 start = space + 1;
					 space = -1;
					 w = lineWidth(s, start, k + 1);
				}
		  }
		  return lines;
	 }

	 final String wrapString(String s, int width)
	 {
		  short[] lines = wrapText(s, width);
		  StringBuffer b = new StringBuffer();
		  for (int k = 0; k < lines[0]; k++)
		  {
				// Joins the wrapped lines with newlines, dropping the spaces the breaks fell on.
				b.append(k > 0 ? "\n" : "").append(s.substring(lines[k * 2 + 1], lines[k * 2 + 2]));
		  }
		  return b.toString();
	 }

	 // lines first..first+count-1 of a wrapped text, the block anchored at (x, y)
	 final void drawWrapped(Graphics g, String s, short[] lines, int x, int y, int first, int count, int anchor)
	 {
		  // first counts from 0, and the block is anchored by the number of lines actually drawn
		  // after clamping to the line count.
		  int last = Math.min(lines[0], first + count);
		  y = blockTop(y, last - first, anchor);
		  int p = palette;
		  for (int k = first; k < last; k++)
		  {
				drawLine(g, s, lines[k * 2 + 1], lines[k * 2 + 2], x, y, anchor);
				y += charHeight + lineSpacing;
		  }
		  palette = p;
	 }

	 final void drawGlyphs(Graphics g, String s, int x, int y, int anchor, int unused, int length)
	 {
		  // Draws the first length characters through drawString, so textStart and textEnd still
		  // apply to that prefix.
		  drawString(g, s.substring(0, length), x, y, anchor);
	 }
}
