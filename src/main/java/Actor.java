import javax.microedition.lcdui.Graphics;

// A game entity: the player (kind 4), enemies (9), the boss (21), pickups (17: state 10 life, 11 ammo,
// 12 collectible), invisible triggers (22: state 1 exit, 2 checkpoint, 3 timer, 4 dialog, 5 script, 6 camera
// region, 0 spent), key prompts (12), HUD gauges and menu panels. posX, posY: its feet, in the world.
final class Actor
{
	 static Graphics graphics;
	 static Actor spawned;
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
	 static int counterMode;
	 static int[] spawnRates = new int[]{1, 1, 1};
	 static int[] spawnCounts = new int[]{1, 1, 1};
	 static int globalCount;
	 static int enemiesBeaten;
	 static int lives;
	 static int enemyTotal;
	 static int spawnCount;
	 static int spawnRate;
	 private static int[] area = new int[4];

	 TextFont sprite;
	 Actor parent;
	 Actor mark;
	 int[] bounds = new int[4];
	 /**
	  * Starts as the very same array as bounds, so what getBounds writes shows through altBounds
	  * until altBounds is given its own array.
	  */
	 int[] altBounds = bounds;
	 int[] targetBounds;
	 int posX, posY, z;
	 int offsetX, offsetY;
	 int velocityX;
	 int tileColumn;
	 int regionMode;
	 int state = -1;
	 int kind;
	 int mode;
	 int flags;
	 int health;
	 int cooldown, recordIndex, dashLevel, strength, distance;
	 int scriptId;
	 int param1, param2;
	 boolean facingLeft;
	 boolean walk;
	 private int frame;
	 private int velocityY;
	 private boolean grounded;

	 static boolean overlaps(int[] a, int[] b)
	 {
		  // Edges are half-open, so rectangles that only touch do not overlap: [0,0,10,10] and
		  // [10,0,20,10] give false.
		  return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	 }

	 // at the start of play: the count of enemies beaten, out of all there are
	 static void countEnemies()
	 {
		  // Only the total is counted here; enemiesBeaten restarts at 0 and grows in damage.
		  enemiesBeaten = 0;
		  enemyTotal = 0;
		  for (int k = 0; k < GameCanvas.entityCount; k++)
		  {
				Actor a = GameCanvas.entities[k];
				if (a != null && (a.kind == 9 || a.kind == 21))
				{
					 enemyTotal++;
				}
		  }
	 }

	 // what the HUD counts: 1 of six, 4 out of armLimit, else enemies beaten
	 static void setCounterMode(int s)
	 {
		  counterMode = s;
	 }

	 // restarts the animation only when the state changes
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
		  // Wraps to frame 0 after the animation's last frame; with no sprite or a negative state
		  // the frame stays as it is.
		  if (sprite != null && state >= 0 && ++frame >= sprite.getFrameCount(state))
		  {
				frame = 0;
		  }
	 }

	 // paints the actor at its position less (dx, dy)
	 void draw(int dx, int dy)
	 {
		  if (sprite != null && state >= 0)
		  {
				sprite.drawFrameEx(graphics, state, frame, posX - dx, posY - dy, facingLeft ? 1 : 0, 0, 0);
		  }
	 }

	 // [left, top, right, bottom]; a sprite's from its frame, a trigger's the rectangle it was given
	 int[] getBounds()
	 {
		  // Returns the actor's own bounds array, rewritten on every call, so a caller that keeps
		  // it sees it change.
		  if (sprite != null && state >= 0)
		  {
				sprite.applyMetrics(state, frame, area, facingLeft ? 1 : 0);
				bounds[0] = posX + area[0];
				bounds[1] = posY + area[1];
				bounds[2] = bounds[0] + area[2];
				bounds[3] = bounds[1] + area[3];
		  }
		  return bounds;
	 }

	 boolean isInView()
	 {
		  return overlaps(getBounds(), GameCanvas.viewBounds);
	 }

	 // 0 in view, 1 within a screen of it, 2 farther
	 void computeDistance()
	 {
		  int[] view = GameCanvas.viewBounds;
		  distance = 0;
		  if (!isInView())
		  {
				// area is shared scratch. It is the view grown by 128 across and 132 down on each
				// side. bounds was just refreshed by isInView, so it can be used directly.
				area[0] = view[0] - 128;
				area[1] = view[1] - 132;
				area[2] = view[2] + 128;
				area[3] = view[3] + 132;
				distance = overlaps(bounds, area) ? 1 : 2;
		  }
	 }

	 // the draw pass: world to screen, below the HUD
	 void render()
	 {
		  // World y shifts down 28: an actor at cameraY is drawn at screen y 28.
		  draw(GameCanvas.cameraX, GameCanvas.cameraY - 28);
		  // Advancing after drawing means frame 0 is the first one shown.
		  advanceFrame();
	 }

	 // one logic tick
	 void tick()
	 {
		  if (this == GameCanvas.player)
		  {
				player();
		  }
		  else if (kind == 9 || kind == 21)
		  {
				enemy();
		  }
		  else if ((kind == 17 || kind == 22) && state > 0 && overlaps(getBounds(), GameCanvas.player.getBounds()))
		  {
				touched();
		  }
	 }

	 private static boolean solid(int x, int y)
	 {
		  // Tiles are 10 pixels square. Left of the map and past its last column are wall, and
		  // anything above the map is open. x < 0 is tested first because x / 10 turns -9..-1 into
		  // column 0.
		  int col = x / 10;
		  int row = y / 10;
		  return x < 0 || col >= GameCanvas.mapCols || y >= 0 && GameCanvas.tileGrid[row * GameCanvas.mapCols + col] != 0;
	 }

	 private void player()
	 {
		  velocityX = 0;
		  if (GameCanvas.isKeyHeld(4112))
		  {
				velocityX = -3;
				facingLeft = true;
		  }
		  else if (GameCanvas.isKeyHeld(8256))
		  {
				velocityX = 3;
				facingLeft = false;
		  }
		  if (GameCanvas.jumpRequested && grounded)
		  {
				velocityY = -9;
		  }
		  GameCanvas.jumpRequested = false;
		  // Probes the spot 6 pixels ahead of the feet plus this tick's step, at 1, 12 and 23
		  // above the feet, so no part of the body steps into a wall.
		  int side = posX + (velocityX < 0 ? -6 : 6) + velocityX;
		  if (velocityX != 0 && !solid(side, posY - 1) && !solid(side, posY - 12) && !solid(side, posY - 23))
		  {
				posX += velocityX;
		  }
		  // Gravity adds 1 per tick, capped at 8. A jump sets -9, so the first move is -8 and the
		  // rise totals 8+7+...+1 = 36 pixels.
		  velocityY = Math.min(velocityY + 1, 8);
		  int y = posY + velocityY;
		  if (velocityY > 0 && (solid(posX - 5, y) || solid(posX + 5, y)))
		  {
				// Snaps the feet to the top of the tile landed on: y 47 becomes 40.
				posY = y / 10 * 10;
				velocityY = 0;
				grounded = true;
		  }
		  else if (velocityY < 0 && (solid(posX - 5, y - 24) || solid(posX + 5, y - 24)))
		  {
				velocityY = 0;
		  }
		  else
		  {
				posY = y;
				grounded = false;
		  }
		  tileColumn = posX / 10;
		  if (cooldown > 0)
		  {
				cooldown--;
		  }
		  if (GameCanvas.isKeyDown(65568) && ammo > 0 && cooldown == 0)
		  {
				shoot();
		  }
		  // The shooting pose shows while cooldown is 5..3, which is 3 ticks after a shot; after
		  // that come air, walk and stand.
		  setState(cooldown > 2 ? 5 : !grounded ? 2 : velocityX != 0 ? 1 : 0);
		  if (dashLevel > 0)
		  {
				dashLevel--;
		  }
	 }

	 // the nearest enemy ahead, at the player's height and within 100 pixels, takes the shot
	 private void shoot()
	 {
		  if (!GameCanvas.isFlagSet(1))
		  {
				ammo--;
		  }
		  cooldown = 5;
		  GameCanvas.play(12);
		  GameCanvas.requestRepaint();
		  Actor hit = null;
		  for (int k = 0; k < GameCanvas.entityCount; k++)
		  {
				Actor a = GameCanvas.entities[k];
				// getBounds is called before a.bounds is read, which refreshes a.bounds for this
				// check. The enemy must overlap the body from posY - 24 to posY, and sleeping
				// enemies (38) are skipped.
				if (a != null && (a.kind == 9 || a.kind == 21) && a.state != 38 && a.getBounds()[1] < posY && a.bounds[3] > posY - 24)
				{
					 int dx = facingLeft ? posX - a.posX : a.posX - posX;
					 // On a tie for nearest, the first enemy found keeps the shot.
					 if (dx >= 0 && dx < 100 && (hit == null || dx < Math.abs(hit.posX - posX)))
					 {
						  hit = a;
					 }
				}
		  }
		  if (hit != null)
		  {
				// Flag 0 deals the enemy's whole remaining health; otherwise the boss takes 100
				// and others take 50.
				hit.damage(GameCanvas.isFlagSet(0) ? hit.health : hit.kind == 21 ? 100 : 50);
		  }
	 }

	 private void damage(int amount)
	 {
		  health -= amount;
		  if (health <= 0)
		  {
				GameCanvas.removeEntity(this);
				if (target == this)
				{
					 target = null;
				}
				enemiesBeaten++;
				GameCanvas.requestRepaint();
				Actor region = GameCanvas.cameraRegion;
				// The camera region is cleared only when no enemy is left inside it.
				if (region != null && region.regionMode == 1)
				{
					 for (int k = 0; k < GameCanvas.entityCount; k++)
					 {
						  Actor a = GameCanvas.entities[k];
						  if (a != null && (a.kind == 9 || a.kind == 21) && overlaps(a.getBounds(), region.bounds))
						  {
								return;
						  }
					 }
					 GameCanvas.clearRegion();
				}
		  }
	 }

	 // the player loses life; at none the game is over
	 private void hurt(int amount)
	 {
		  if (cheatFlag || dashLevel > 0)
		  {
				return;
		  }
		  dashLevel = 10;
		  // Flag 2 halves damage, rounded down: 6 becomes 3. Life never drops below 0.
		  stats[1] = Math.max(0, stats[1] - (GameCanvas.isFlagSet(2) ? amount / 2 : amount));
		  GameCanvas.incrementCounter(3);
		  GameCanvas.requestRepaint();
		  if (stats[1] == 0)
		  {
				GameCanvas.setScreen(12);
		  }
	 }

	 // enemies wait in their zone (state 38) until it wakes them, then close in and strike
	 private void enemy()
	 {
		  if (state == 38)
		  {
				// A sleeping enemy wakes only once flag 0x10 is set.
				if ((flags & 0x10) == 0)
				{
					 return;
				}
				setState(2);
		  }
		  Actor player = GameCanvas.player;
		  int dx = player.posX - posX;
		  facingLeft = dx < 0;
		  if (kind == 21 && distance == 0)
		  {
				target = this;
				mode = 1;
		  }
		  // Steps 1 pixel a tick towards the player while 17..109 pixels away, and stands still
		  // inside 17.
		  if (Math.abs(dx) > 16 && Math.abs(dx) < 110)
		  {
				posX += dx < 0 ? -1 : 1;
		  }
		  // cooldown counts up even out of range, so the first strike can come as soon as the
		  // player is close.
		  if (++cooldown >= 20 && Math.abs(dx) < 30 && Math.abs(player.posY - posY) < 20)
		  {
				cooldown = 0;
				player.hurt(kind == 21 ? 12 : 6);
		  }
	 }

	 private void touched()
	 {
		  if (kind == 17)
		  {
				if (state == 10)
				{
					 // Life +20 up to 60 and ammo +15 up to 30. Java masks shift counts to 5 bits,
					 // so a param1 of 32 or more reuses a low bit.
					 stats[1] = Math.min(60, stats[1] + 20);
				}
				else if (state == 11)
				{
					 ammo = Math.min(30, ammo + 15);
				}
				else
				{
					 GameCanvas.coins |= 1 << param1;
				}
				GameCanvas.play(11);
				GameCanvas.requestRepaint();
				GameCanvas.removeEntity(this);
				return;
		  }
		  switch (state)
		  {
				case 1:
					 // A value of 0 marks no checkpoint, which is why a checkpoint stores
					 // recordIndex + 1.
					 GameCanvas.writeShort(GameCanvas.saveData, 22, (short) 0);
					 GameCanvas.setScreen(15);
					 break;
				case 2:
					 GameCanvas.writeShort(GameCanvas.saveData, 22, (short) (recordIndex + 1));
					 stageFlag = true;
					 GameCanvas.checkpointBlink = 0;
					 break;
				case 3:
					 GameCanvas.timerActive = true;
					 // param1 is in seconds.
					 GameCanvas.countdownMs = param1 * 1000L;
					 break;
				case 4:
					 if (GameCanvas.setText(2, 1 + GameCanvas.currentLevel, param1, param2))
					 {
						  GameCanvas.setScreen(21);
					 }
					 break;
				case 5:
					 GameCanvas.startScript(GameCanvas.indexOfScript(param1));
					 break;
				default:
					 regionMode = 1;
					 GameCanvas.setCameraRegion(this);
		  }
		  // State 0 spends the trigger, so tick never calls touched for it again.
		  setState(0);
	 }

	 void clearRefs()
	 {
		  if (parent != null)
		  {
				parent.flags &= ~0x100;
				parent = null;
		  }
		  mark = null;
	 }

	 void releaseMark()
	 {
		  mark = null;
	 }

	 // a new actor of the kind, sprite and state at this one's position: Actor.spawned
	 void spawnChild(int kind, int spriteIndex, int s, int depth)
	 {
		  spawned = new Actor();
		  spawned.kind = kind;
		  spawned.sprite = GameCanvas.sprites[spriteIndex];
		  spawned.setState(s);
		  spawned.posX = posX;
		  spawned.posY = posY;
		  spawned.z = depth;
	 }

	 // a speech mark in state s at (x, y) that this actor carries
	 void spawnChild(int s, int x, int y)
	 {
		  // Kind 12 with sprite 12, one layer above its carrier.
		  spawnChild(12, 12, s, z + 1);
		  spawned.posX = x;
		  spawned.posY = y;
		  mark = spawned;
	 }

	 // a property that a level script sets: 0 state, 1 health, 2 flags, 3 facing left
	 void setProperty(int prop, int value)
	 {
		  if (prop == 0)
		  {
				setState(value);
		  }
		  else if (prop == 1)
		  {
				health = value;
		  }
		  else if (prop == 2)
		  {
				flags = value;
		  }
		  else
		  {
				facingLeft = value != 0;
		  }
	 }
}
