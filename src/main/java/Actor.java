import javax.microedition.lcdui.Graphics;

// A game entity: the player, enemies, devices, pickups, triggers, HUD gauges and menu panels.
final class Actor
{
	 static Graphics graphics;
	 static Actor instance;
	 static Actor target;
	 static Actor firstActor;
	 static Actor lockedTarget;
	 static int[] stats = new int[2];
	 static int ammo;
	 static boolean stageFlag;
	 static boolean active;
	 static boolean busy;
	 static boolean cheatFlag;
	 static boolean hideHealthBars;
	 static int armLimit;
	 static int bestScore;
	 static int counterG;
	 static int defaultState;
	 static int flagI;
	 static int form;
	 static int[] frameTableA = new int[]{1, 1, 1};
	 static int[] frameTableB = new int[]{1, 1, 1};
	 static int globalCount;
	 static int globalTimer;
	 static int lives;
	 static int radius;
	 static int spawnCount;
	 static int spawnRate;

	 TextFont sprite;
	 Actor parent;
	 Actor target2;
	 int[] bounds = new int[4];
	 int[] altBounds = new int[4];
	 int[] targetBounds;
	 int posX, posY, z;
	 int offsetX, offsetY;
	 int velocityX;
	 int xFixed;
	 int anchorX;
	 int state = -1;
	 int frame;
	 int kind2;
	 int mode;
	 int flags;
	 int health;
	 int cooldown, cooldown2, dashLevel, delayTicks, distance;
	 int scriptId;
	 boolean facingLeft;
	 boolean walk;

	 static boolean overlaps(int[] a, int[] b)
	 {
		  return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	 }

	 static void setReadyFlag() {}

	 static void setGlobalState(int s) {}

	 void setState(int s)
	 {
		  if (s != state)
		  {
				state = s;
				frame = 0;
		  }
	 }

	 void advanceFrame()
	 {
		  frame++;
		  if (sprite != null && frame >= sprite.getFrameCount(state))
		  {
				frame = 0;
		  }
	 }

	 void draw(int dx, int dy)
	 {
		  if (sprite != null && state >= 0)
		  {
				sprite.drawFrameEx(graphics, state, frame, posX - dx, posY - dy, facingLeft ? 1 : 0, 0, 0);
		  }
	 }

	 void setPosition(int dx, int dy)
	 {
		  draw(dx, dy);
	 }

	 int[] getBounds()
	 {
		  return bounds;
	 }

	 boolean isInView()
	 {
		  return true;
	 }

	 void computeDistance() {}

	 void update() {}

	 void update2() {}

	 void clearRefs() {}

	 void releaseTarget()
	 {
		  target2 = null;
	 }

	 void spawnChild(int kind, int s, int x, int y) {}

	 void spawnChild(int s, int x, int y) {}

	 void applyEffect(int prop, int value) {}
}
