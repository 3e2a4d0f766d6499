// Stand-in for the maker's promotion ("more games") service, an ad service that cannot be had here.
// It offers no promotion: the menus show their alternative layout, and screen 7, if reached, only says so.
import javax.microedition.lcdui.Graphics;

final class Notifier
{
	 static void init(Object midlet, Object canvas) {}
	 static boolean isReady() { return false; }
	 static boolean isAvailable() { return false; }
	 static void show(String loadingText) {}
	 static void dismiss() {}
	 static void draw(Graphics g) { g.setColor(0); g.fillRect(0, 0, 128, 160); }
	 // 26 back, 25 select: the user leaves
	 static boolean handleKey(int action) { return action == 26 || action == 25; }
}
