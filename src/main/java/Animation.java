import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
abstract class Animation
{
	 static short[][] cellRefs; static Animation[][] cellOwners; static int[] slotCounts; static int[] slotSizes;
	 static int textStart = -1, textEnd = -1;
	 int keyMask; int[][][] inputPending; Image[][] imageCache; int stateTicks; int screenState; int currentLayer; int charWidth; int charHeight;
	 void fillMetrics(int a, int b, int c, int[] d, int e) {}
	 int flagsAt(int a, int b) { return 0; }
	 int offsetXAt(int a, int b) { return 0; }
	 int offsetYAt(int a, int b) { return 0; }
	 void applyMetrics(int a, int b, int[] c, int d) {}
	 int widthOf(int a) { return 0; }
	 int heightOf(int a) { return 0; }
	 short[] wrapText(String s, int w) { return null; }
	 String wrapString(String s, int w) { return null; }
	 void drawGlyphs(Graphics g, String s, int x, int y, int a, int b, int len) {}
	 static int[] transformPixels(int[] p, int w, int h, int f) { return p; }
	 void drawFrame(Graphics g, int f, int x, int y, int fl) {}
	 void drawRegion(Graphics g, int f, int x, int y, int an) {}
	 void drawFrameEx(Graphics g, int a, int af, int x, int y, int fl, int hx, int hy) {}
	 int getFrameCount(int a) { return 0; }
	 void setOrigin(int p, int a, int b) {}
	 void prepare() {}
	 void readData(byte[] d) {}
	 void setPalette(int p) {}
	 int getPalette() { return 0; }
	 void drawText(Graphics g, String s, int x, int y, int an) {}
	 void drawString(Graphics g, String s, int x, int y, int an) {}
	 void drawString(Graphics g, String s, int x, int y, int an, boolean k) {}
	 void drawWrapped(Graphics g, String s, short[] l, int x, int y, int f, int c, int an) {}
	 int charWidth(char c) { return 0; }
}
