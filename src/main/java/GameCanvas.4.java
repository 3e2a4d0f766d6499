import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements Balance, Runnable {
	private static TextFont font;
	public static TextFont[] sprites;
	public static int coins;
	private static Graphics gfx;
	public static int gameState2;
	public static int frameTick;
	public static long frameDelta;
	public static boolean paused;
	public static int cameraX;
	public static int cameraY;
	public static int pageIndex;
	public static int cursor2;
	public static int cursorX2;
	public static int cursorY2;
	public static int[] cellTypes;
	public static int[] cellFlags;
	private static int pendingCommand;
	public static int flags;
	public static Actor mainActor;
	public static Actor activeRegion;
	private static boolean menuDirty;
	private static boolean soundOn;
	static int[] levelTypes;
	public static int currentLevel;
	public static boolean cheatEnabled;
	private static boolean backgroundDrawn;
	static int lastCode;
	private static int hintTimer;
	private static String currentText;
	public static int[][] animationTable;
	public static int counter;
	public static boolean timerActive;
	public static long startTime;
	public static long countdownMs;
	public static int cursor;
	public static boolean checkpointReached;
	private static int savedCursor;
	private static int savedCursor2;
	public static boolean pauseRequested;
	public static int animTick;
	public static int displayScrollX;
	private static Actor buttonLeft;
	private static Actor buttonMid;
	private static Actor buttonRight;
	public static byte facingX;
	public static boolean bonusActive;
	public static int hover;
	public static String banner;
	public static int bannerTimer;
	public static boolean bannerDone;
	public static int bestScore;
	private static boolean bufferReady;
	private static int lastTileX1;
	private static int lastTileY1;
	private static int lastTileX2;
	private static int lastTileY2;
	public static Actor player;
	public static Actor dialogEntity;
	public static Actor cursorSprite;
	public static Actor[] entities;
	public static int entityCount;
	public static Actor[] drawList;
	public static int drawCount;
	private static Actor[] extraEntities;
	private static int extraCount;
	private static int gridCols;
	private static int gridRows;
	private static int cameraPos;
	private static boolean inputLocked;
	private static boolean eventsEnabled;
	public static Actor activeEntity;
	private static boolean musicLoop;
	private static boolean sfxPending;
	private static String[] menuLabels;
	private static int menuTick;
	private static int frameCounter;

	private static void drawMainMenu() {
		if (paused) {
			menuDirty = true;
		}
		if (Actor.freeze || currentLevel == 6) {
			if (isKeyPressed(16388)) {
				if (cursor != 0) {
					playTrack(8, false);
				}
				menuDirty = true;
				cursor = 0;
			} else if (isKeyPressed(33024)) {
				if (cursor != 1) {
					playTrack(8, false);
				}
				menuDirty = true;
				cursor = 1;
			}
		} else {
			cursor = 1;
		}
		if (menuDirty) {
			setClipRect(gfx, 0, 0, 128, 160);
			gfx.setColor(15249480);
			fillRect(gfx, 0, 0, 128, 160);
			drawBanner(readAssetString(0, 17), readAssetString(0, 16));
			font.setFont(3);
			font.drawString(gfx, readAssetString(0, 85), 64, 32, 3);
			sprites[25].drawFrame(gfx, 7, 64, 67 + cursor * 30 + 7, 3);
			// the first entry is greyed out when there is nothing to resume
			if (!Actor.freeze && currentLevel != 6) {
				font.setFont(2);
			} else {
				font.setFont(3);
			}
			font.drawText(gfx, readAssetString(0, 86), 64, 71, 3);
			font.setFont(3);
			font.drawText(gfx, readAssetString(0, 87), 64, 101, 3);
			drawBanner(readAssetString(0, 17), null);
			menuDirty = false;
		}
		if (isKeyPressed(327712)) {
			menuDirty = true;
			if (cursor == 0) {
				soundOn = false;
			} else {
				soundOn = true;
			}
			cursor = 1;
			playTrack(9, false);
			setScreen(34);
		}
		if (isKeyPressed(131072)) {
			menuDirty = true;
			cursor = savedCursor;
			cameraPos = savedCursor2;
			setScreen(14);
			playTrack(10, false);
			clearInput();
		}
	}

	private static void drawPauseMenu() {
		if (paused) {
			menuDirty = true;
		}
		if (isKeyPressed(16388)) {
			if (cursor != 0) {
				playTrack(8, false);
			}
			menuDirty = true;
			cursor = 0;
		} else if (isKeyPressed(33024)) {
			if (cursor != 1) {
				playTrack(8, false);
			}
			menuDirty = true;
			cursor = 1;
		}
		if (menuDirty) {
			gfx.setColor(15249480);
			fillRect(gfx, 0, 0, 128, 160);
			if (paused) {
				gfx.setColor(15249480);
				fillRect(gfx, 0, 0, 128, 160);
				drawBanner(readAssetString(0, 17), readAssetString(0, 16));
				cursor = 1;
			}
			prepareLevelTiles(5, 64, 88);
			setClipRect(gfx, 0, 0, 128, 160);
			font.setFont(3);
			if (!soundOn) {
				font.drawString(gfx, readAssetString(0, 88), 64, 66, 3);
			} else {
				font.drawString(gfx, readAssetString(0, 89), 64, 66, 3);
			}
			menuDirty = false;
		}
		drawBanner(readAssetString(0, 17), null);
		if (isKeyPressed(327712)) {
			if (cursor == 0) {
				if (!soundOn) {
					cursor = 0;
					clearInput();
					playTrack(9, false);
					changeLevel(true);
					return;
				}
				playTrack(9, false);
				changeLevel(false);
				return;
			}
			menuDirty = true;
			cursor = 0;
			playTrack(10, false);
			setScreen(33);
			clearInput();
		}
	}

	// inserts the actor into the draw list, sorted by depth
	private static void addToDrawList(Actor sprite) {
		int i = 0;
		while (i < drawCount && drawList[i].z < sprite.z) {
			i++;
		}
		for (int j = drawCount; j > i; j--) {
			drawList[j] = drawList[j - 1];
		}
		drawList[i] = sprite;
		drawCount++;
	}

	private static void updateGame() {
		if (timerActive && countdownMs > 0L && gameState2 == 8) {
			countdownMs -= frameDelta;
		}
		if (timerActive && countdownMs <= 0L) {
			setScreen(12);
		}
		if (isKeyPressed(2048)) {
			Actor.cheatFlag = !Actor.cheatFlag;
		}
		if (isAnySlotActive()) {
			removeSprite(cursorSprite);
			cursorSprite = null;
			runScript();
			Actor.hideHealthBars = false;
		} else {
			player.update2();
			if (player.parent != null) {
				player.parent.update2();
			}
			if (player.target2 != null) {
				player.target2.update2();
			}
			if (levelTypes[currentLevel] == 5) {
				// wake up or put to sleep the actors inside the zones the player enters or leaves
				for (int i = 0; i < counter; i++) {
					int[] r = animationTable[i];
					if (Actor.overlaps(r, player.bounds)) {
						if (animationTable[i][4] == 0) {
							animationTable[i][4] = 1;
							for (int j = 0; j < entityCount; j++) {
								if (entities[j] != null
										&& (entities[j].flags & 0x100) == 0
										&& (
												(entities[j].kind2 == 17 && entities[j].state == 28)
														|| (entities[j].kind2 == 9 && entities[j].state == 38)
														|| (entities[j].kind2 == 4 && (entities[j].state == 47 || entities[j].state == 49)))
										&& Actor.overlaps(r, entities[j].bounds)) {
									if ((entities[j].flags & 0x10) == 0) {
										entities[j].flags |= 0x10;
									}
								}
							}
						}
					} else if (animationTable[i][4] != 0) {
						animationTable[i][4] = 0;
						for (int j = 0; j < entityCount; j++) {
							if (entities[j] != null
									&& (entities[j].flags & 0x100) == 0
									&& entities[j].kind2 != 22 && Actor.overlaps(r, entities[j].bounds)) {
								if ((entities[j].flags & 0x10) != 0) {
									entities[j].flags &= -17;
									if (entities[j].parent != null) {
										entities[j].parent.flags &= -257;
										entities[j].parent = null;
									}
								}
							}
						}
					}
				}
			}
			for (int i = 0; i < entityCount; i++) {
				if (entities[i] != null) {
					entities[i].computeDistance();
				}
				if (entities[i] == null
						|| (entities[i].flags & 0x100) != 0
						|| !(entities[i].distance < 2 && (entities[i].flags & 0x20) == 0 || (entities[i].flags & 0x10) != 0)) {
					continue;
				}
				entities[i].update2();
				if (entities[i] != null && entities[i].parent != null) {
					entities[i].parent.update2();
				}
				if (entities[i] != null && entities[i].target2 != null) {
					entities[i].target2.update2();
				}
			}
		}
		if (inputLocked) {
			while (isAnySlotActive()) {
				runScript();
			}
			inputLocked = false;
		}
		if (!backgroundDrawn) {
			if (sprites[8] != null) {
				for (int i = 0; i < sprites[8].getFrameCount(89); i++) {
					sprites[8].drawFrame(gfx, 89, i, 64, 80, 0, 0, 0);
				}
			}
			backgroundDrawn = true;
		}
		drawGame();
		if (activeEntity != null) {
			activeEntity.update();
		}
		if (isKeyPressed(262144)) {
			cursor = 0;
			setScreen(14);
		}
		updateCamera(pendingCommand);
	}

	private static void drawGame() {
		int cx = cameraX;
		int cy = cameraY;
		int tx1 = cx / 10;
		int fromX = tx1;
		if (cy < 0) {
			cy -= 10;
		}
		int tx2 = (cx + 128 - 1) / 10;
		int toX = tx2;
		int ty1 = cy / 10;
		int ty2 = (cy + 132 - 1) / 10;
		if (cy < 0) {
			cy += 10;
		}
		if (tx1 < 0) {
			tx1 = 0;
			fromX = 0;
		} else if (tx1 > gridCols - 1) {
			tx1 = gridCols - 1;
		}
		if (ty1 < 0 && levelTypes[currentLevel] != 3) {
			ty1 = 0;
		} else if (ty1 > gridRows - 1) {
			ty1 = gridRows - 1;
		}
		// redraw only the tile columns and rows that scrolled into view
		if (!bufferReady && (tx1 != lastTileX1 || tx2 != lastTileX2)) {
			if (tx2 >= lastTileX1 && tx1 <= lastTileX2) {
				if (tx1 < lastTileX1) {
					fromX = lastTileX1;
					drawTiles(tx1, ty1, lastTileX1 - 1, ty2);
				} else if (tx2 > lastTileX2) {
					toX = lastTileX2;
					drawTiles(lastTileX2 + 1, ty1, tx2, ty2);
				}
			} else {
				bufferReady = true;
			}
		}
		if (!bufferReady && (ty1 != lastTileY1 || ty2 != lastTileY2)) {
			if (ty2 >= lastTileY1 && ty1 <= lastTileY2) {
				if (ty1 < lastTileY1) {
					drawTiles(fromX, ty1, toX, lastTileY1 - 1);
				} else if (ty2 > lastTileY2) {
					drawTiles(fromX, lastTileY2 + 1, toX, ty2);
				}
			} else {
				bufferReady = true;
			}
		}
		if (bufferReady) {
			bufferReady = false;
			drawTiles(tx1, ty1, tx2, ty2);
		}
		lastTileX1 = tx1;
		lastTileY1 = ty1;
		lastTileX2 = tx2;
		lastTileY2 = ty2;
		// copy the wrap-around tile buffer to the screen in up to four pieces
		int y0 = cy;
		int x0 = cx;
		if (y0 < 0) {
			y0 = y0 % 150 + 150;
		}
		int y1a = x0 % 140;
		int x1a = y0 % 150;
		int y1b = (x0 + 128) % 140;
		int x1b = (y0 + 132) % 150;
		if (y1b > y1a) {
			if (x1b > x1a) {
				drawImageAt(y1a, x1a, 128, 132, 0, 28);
			} else {
				drawImageAt(y1a, x1a, 128, 132 - x1b, 0, 28);
				drawImageAt(y1a, 0, 128, x1b, 0, 160 - x1b);
			}
		} else if (x1b > x1a) {
			drawImageAt(y1a, x1a, 128 - y1b, 132, 0, 28);
			drawImageAt(0, x1a, y1b, 132, 128 - y1b, 28);
		} else {
			drawImageAt(y1a, x1a, 128 - y1b, 132 - x1b, 0, 28);
			drawImageAt(y1a, 0, 128 - y1b, x1b, 0, 160 - x1b);
			drawImageAt(0, x1a, y1b, 132 - x1b, 128 - y1b, 28);
			drawImageAt(0, 0, y1b, x1b, 128 - y1b, 160 - x1b);
		}
		setClipRect(0, 28, 128, 132);
		drawCount = 0;
		for (int i = 0; i < entityCount; i++) {
			Actor actor;
			if (entities[i] != null && ((actor = entities[i]).flags & 0x80) == 0) {
				if (!actor.isInView() && (actor.flags & 0x10) == 0 && (actor.flags & 0x100) == 0) {
					if (actor == null) {
						((Actor) null).releaseTarget();
						Actor.lockedTarget = null;
						Actor.lives = 0;
						Actor.globalCount = 0;
					}
				} else if (actor.kind2 != 22 && actor.kind2 != 2 && (!isAnySlotActive() || actor.kind2 != 12)) {
					addToDrawList(actor);
				}
			}
		}
		if (isAnySlotActive()) {
			for (int i = 0; i < extraCount; i++) {
				Actor actor;
				if (extraEntities[i] != null && (actor = extraEntities[i]).isInView() && (actor.flags & 0x80) == 0) {
					addToDrawList(actor);
				}
			}
		}
		if ((player.flags & 0x80) == 0) {
			addToDrawList(player);
		}
		for (int i = 0; i < drawCount; i++) {
			Actor actor;
			(actor = drawList[i]).update();
			if (actor.target2 != null && actor.target2.isInView() && (actor.target2.flags & 0x80) == 0) {
				actor.target2.update();
			}
			Actor other = actor;
			if (actor.kind2 == 21) {
				if (other.state != 7 && other.state != 0 && !isAnySlotActive() && gameState2 == 8) {
					sprites[16].drawModule(gfx, 10, 66, 156, 0);
					if (other.health < 150) {
						gfx.setColor(frameTick % 2 == 0 ? 16711680 : 16777215);
						fillRect(gfx, 25, 155, other.health * 83 / 1500, 1);
					} else if (other.health < 750) {
						gfx.setColor(16776960);
						fillRect(gfx, 25, 155, other.health * 83 / 1500, 1);
					} else {
						gfx.setColor(65280);
						fillRect(gfx, 25, 155, other.health * 83 / 1500, 1);
					}
				}
			} else if (other.kind2 == 4 && other.state == 24) {
				gfx.setColor(8355711);
				fillRect(gfx, 40, 40, 40, 4);
				gfx.setColor(16777215);
				drawRect(gfx, 39, 39, 41, 5);
				gfx.setColor(55296);
				fillRect(gfx, 40, 40, other.cooldown * 40 / other.dashLevel, 4);
				other.sprite.drawModule(gfx, 0, 40, 30, 0);
			} else if (other.kind2 == 4 && other.state == 40) {
				int[] r1 = other.bounds;
				gfx.setColor(16777215);
				drawRect(gfx, r1[0] - cameraX, r1[1] - cameraY + 15, 35, 4);
				gfx.setColor(16711680);
				fillRect(gfx, r1[0] - cameraX + 1, r1[1] - cameraY + 16, 0, 3);
			} else {
				if (other.kind2 == 9 && other.mode == 1 && other.state != 27 && other.state != 24 && other.state != 0
						&& other.state != 92 && other.state != 93 && other.state != 100 && other.state != 71) {
					if (!Actor.hideHealthBars) {
						int[] r1 = other.bounds;
						int maxHealth = Balance.MAX_HEALTH[other.delayTicks > 2 ? 2 : 1];
						gfx.setColor(16777215);
						drawRect(gfx, other.posX - 16 - cameraX, r1[1] - cameraY - 10 + 28, 34, 4);
						gfx.setColor(other.health > (maxHealth >> 1) ? 65280 : frameTick % 2 == 0 ? 16711680 : 16777215);
						fillRect(gfx, other.posX - 16 - cameraX + 1, r1[1] - cameraY - 10 + 28 + 1, other.health * 33 / maxHealth, 3);
						continue;
					}
				}
				if (other.kind2 == 17 && other.state == 1 && other.cooldown > 0) {
					gfx.setColor(8355711);
					fillRect(gfx, 56, 80, 56, 4);
					gfx.setColor(16777215);
					drawRect(gfx, 55, 79, 57, 5);
					gfx.setColor(55296);
					fillRect(gfx, 56, 80, other.cooldown * 56 / 60, 4);
					sprites[16].drawModule(gfx, 8, 56, 80, 0);
				}
			}
		}
		if (!isAnySlotActive()) {
			int color;
			if (currentLevel == 2) {
				color = 793876;
			} else {
				color = 989744;
			}
			// status bar with life and ammo gauges
			if (bannerDone || buttonLeft.state == 5 || buttonLeft.state == 6) {
				setClipRect(gfx, 0, 0, 128, 28);
				gfx.setColor(color);
				fillRect(gfx, 0, 0, 128, 28);
				fillRect(gfx, 0, 0, 128, 0);
				fillRect(gfx, 0, 28, 128, 0);
				gfx.setColor(2404825);
				if (facingX == 0) {
					facingX = 60;
				}
				facingX = 60;
				if (Actor.stats[1] > facingX) {
					Actor.stats[1] = facingX;
				}
				setClipRect(gfx, 0, 0, 128, 160);
				buttonLeft.setPosition(0, 0);
				buttonLeft.clearRefs();
				int[] r1 = buttonMid.getBounds();
				int[] r2 = buttonRight.getBounds();
				int lifeWidth = (r1[3] - r1[0]) * Actor.stats[1] / facingX;
				int ammoWidth = (r2[2] - r2[0]) * Actor.ammo / 30;
				int fullAmmoWidth = r2[2] - r2[0];
				setClipRect(gfx, r1[0], r1[1], r1[3] - r1[1], Actor.stats[1] != 0 && lifeWidth <= 1 ? 1 : lifeWidth);
				buttonMid.setPosition(0, 0);
				buttonMid.clearRefs();
				setClipRect(
						gfx,
						Actor.ammo == 30 && ammoWidth == fullAmmoWidth ? r2[0] : r2[0] + (r2[2] - r2[0]) - ammoWidth,
						r2[1],
						r2[2] - r2[0],
						r2[3] - r2[1]);
				buttonRight.setPosition(0, 0);
				buttonRight.clearRefs();
				setClipRect(gfx, 0, 0, 128, 160);
				bannerDone = false;
				setClipRect(gfx, 63, 0, 65, 28);
				gfx.setColor(color);
				fillRect(gfx, 63, 0, 65, 28);
				font.setFont(3);
				if (Actor.form == 1) {
					sprites[16].drawModule(gfx, 12, 83, 13, 0);
					font.drawText(gfx, " ".concat(String.valueOf(Actor.globalTimer)).concat("/").concat(String.valueOf(6)), 94, 13, 6);
				} else if (Actor.form == 4) {
					sprites[16].drawModule(gfx, 19, 83, 13, 0);
					font.drawText(gfx, " ".concat(String.valueOf(Actor.globalTimer)).concat("/").concat(String.valueOf(Actor.armLimit)), 94, 13, 6);
				} else {
					sprites[16].drawModule(gfx, 18, 83, 13, 0);
					font.drawText(gfx, " ".concat(String.valueOf(Actor.globalTimer)).concat("/").concat(String.valueOf(Actor.radius)), 94, 13, 6);
				}
				if (Actor.defaultState > 1) {
					if (Actor.form == 1) {
						sprites[16].drawModule(gfx, 26, 103, 3, 0);
						sprites[16].drawModule(gfx, 25, 112, 3, 0);
					} else {
						sprites[16].drawModule(gfx, 25, 103, 3, 0);
						sprites[16].drawModule(gfx, 26, 112, 3, 0);
					}
				}
				if (!Actor.busy
						&& Actor.ammo <= 0 && currentLevel != 1) {
					sprites[16].drawModule(gfx, 24, r2[2], 14, 0);
				}
			}
			if (banner != null && bannerTimer != 0) {
				gfx.setColor(0);
				fillRect(gfx, 0, 115, 128, 45);
				font.drawString(gfx, banner, 64, 122, 17);
				if (bannerTimer > 0) {
					bannerTimer--;
				}
				if (bannerTimer == 0) {
					banner = null;
					bannerDone = true;
				}
			}
			if (timerActive && gameState2 != 14) {
				setClipRect(gfx, 0, 0, 128, 160);
				gfx.setColor(0);
				gfx.setColor(16776960);
				font.setFont(1);
				int f = font.getFont();
				font.drawText(gfx, readAssetString(0, 60) + ":" + countdownMs / 1000L, 2, 42, 20);
				font.setFont(f);
			}
		}
		if (frameTick < 45) {
			int number = currentLevel;
		}
		if (animTick != displayScrollX) {
			int delta = animTick - displayScrollX;
			if (delta > -20 && delta < 20) {
				displayScrollX = animTick;
			} else if (animTick == 28 && displayScrollX == 0) {
				displayScrollX = 28;
			} else {
				displayScrollX += delta > 0 ? 20 : -20;
			}
		}
		gfx.setClip(0, 0, 128, 160);
		if (displayScrollX > 0) {
			gfx.setColor(0);
			fillRect(gfx, 0, 0, 128, displayScrollX);
			fillRect(gfx, 0, 160 - displayScrollX, 128, displayScrollX);
			if (displayScrollX <= 28) {
				bannerDone = true;
			}
		}
		if (isAnySlotActive() && eventsEnabled) {
			drawBanner(readAssetString(0, 19), "");
		}
		if (lastCode >= 0) {
			if (++lastCode % 8 < 4) {
				int f = font.getFont();
				font.setFont(0);
				font.drawText(gfx, readAssetString(0, 67), 120, 65, 24);
				font.setFont(f);
			}
			if (lastCode >= 16) {
				lastCode = -1;
			}
		}
		if (hintTimer >= 0 && currentText != null) {
			font.setFont(0);
			int f = font.getFont();
			font.setFont(1);
			font.drawText(gfx, currentText, 64, 147, 33);
			font.setFont(f);
			hintTimer--;
		} else {
			currentText = null;
		}
		if (frameCounter > 0 && menuLabels[0] != null) {
			String text = menuLabels[0];
			short[] txt = font.wrapText(text, 88);
			short len = txt[0];
			if (!musicLoop) {
				gfx.setColor(16777215);
				fillRect(gfx, 0, 130, 128, 30);
				gfx.setColor(0);
				fillRect(gfx, 1, 131, 126, 28);
				font.setFont(3);
				font.drawText(gfx, text, txt, 64, 130, menuTick, 3, 1);
			} else {
				sprites[16].drawModule(gfx, 14, 57, 28, 0);
				font.setFont(4);
				font.drawText(gfx, text, txt, 64, 31, menuTick, 3, 1);
				if (!isAnySlotActive()) {
					player.spawnChild(110, player.posX, player.bounds[1] - 22);
				}
			}
			if (player.target2 != null && player.target2.state == 110) {
				player.target2.posX = player.posX;
				player.target2.posY = player.bounds[1] - 33;
				player.target2.walk = false;
			}
			if (sfxPending) {
				frameCounter = 0;
			} else {
				frameCounter--;
			}
			if (menuTick < len - 3 && frameCounter <= 0) {
				menuTick += 3;
				frameCounter = 12;
			}
		}
		if (frameCounter <= 0 && player.target2 != null && player.target2.state == 110) {
			player.releaseTarget();
			if (musicLoop) {
				if (frameCounter <= 0) {
					musicLoop = false;
				}
			}
		}
		gfx.setClip(0, 153, 11, 7);
		sprites[16].drawModule(gfx, 13, 11, 158, 0);
		sprites[16].drawModule(gfx, 13, 11, 158, 0);
		gfx.setClip(0, 0, 128, 160);
	}
}
