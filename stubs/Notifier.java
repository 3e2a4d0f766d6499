// Stand-in for the maker's promotion ("more games") service, an ad service that cannot be had here.
// It is always ready but never has an offer: its screen (7) only says so, and back or select leaves it.
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class Notifier
{
	 static void init(Object midlet, Object canvas) {}

	 static boolean isReady()
	 {
		  return true;
	 }

	 static boolean isAvailable()
	 {
		  return false;
	 }

	 static void show(String loadingText) {}

	 static void dismiss() {}

	 static void draw(Graphics g)
	 {
		  g.setClip(0, 0, 128, 160);
		  g.setColor(0);
		  g.fillRect(0, 0, 128, 160);
		  g.setColor(0xFFFFFF);
		  g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		  g.drawString("No offers", 64, 70, Graphics.HCENTER | Graphics.TOP);
	 }

	 // 26 back, 25 select: the user leaves
	 static boolean handleKey(int action)
	 {
		  return action == 26 || action == 25;
	 }
}
