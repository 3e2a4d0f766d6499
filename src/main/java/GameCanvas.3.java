import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends Canvas implements Balance, Runnable {
	private static TextFont font;
	public static TextFont[] sprites;
	public static int coins;
	private static Graphics graphics;
	public static int gameState2;
	private static int pendingKey;
	public static int frameTick;
	private static long frameStart;
	public static long frameDelta;
	public static boolean paused;
	public static int cameraX;
	public static int cameraY;
	public static int pageIndex;
	public static int cursor2;
	private static int scrollDX;
	private static int scrollDY;
	public static int frameCounter2;
	public static int cursorX2;
	public static int cursorY2;
	public static int maxY;
	private static int scrollSpeed;
	private static int lastGroup;
	private static boolean cameraReset;
	public static int[] cellTypes;
	public static int[] cellFlags;
	public static int entityId;
	public static int flags;
	public static Actor player;
	public static Actor activeRegion;
	private static int[] fillStack;
	private static int fillTop;
	private static boolean hasTitle;
	private static boolean confirmPending;
	private static boolean menuDirty;
	private static TextFont helpImage;
	static int[] levelTypes;
	public static int currentLevel;
	private static int[] lockDigits;
	public static boolean cheatEnabled;
	static int counter;
	public static int selection;
	private static int bitsValue;
	private static byte flagBits;
	public static int[] playStats;
	private static int[] labelIds;
	private static int[][] rowTypes;
	private static int[][] rowTargets;
	public static boolean timerActive;
	public static long countdownMs;
	private static boolean initialized;
	public static int floor;
	private static int fadeTimer;
	public static int cursor;
	private static int[][] actionTable;
	private static int pressedAction;
	public static boolean canContinue;
	private static int savedCursor;
	private static int savedCursor2;
	private static byte cursorX;
	private static byte cursorY;
	private static int cursorStep;
	public static Actor cursorSprite;
	private static int mapCols;
	private static int mapPixelW;
	private static int mapHeight;
	private static byte[] tileGrid;
	private static String[][] strings;
	private static int cameraPos;
	static byte[] saveData;
	private static int saveFlags2;
	private static int bannerHeight;
	private static int bannerWidth;
	private static int bannerBufferHeight;
	private static Image arrowImage;
	private static Graphics bannerGraphics;
	private static boolean bannerDirty;
	private static boolean audioQueued;
	private static int currentMenu;
	private static byte[] randomTable;
	public static int gameState;
	private static int currentStage;
	private static int menuCount2;
	private static Graphics backBuffer = null;
	static MIDlet midlet;

	public static boolean playRandomTrack() {
		int cursor = randomInt(6) % 3;

		byte track = randomTable[cursor];
		if (isPlaying() && (currentMenu == 5 || currentMenu == 6
				|| currentMenu == 7)) {
			return false;
		}

		if (gameState2 == 14) {
			playTrack((int) track, true);
		} else {
			playTrack((int) track, false);
		}

		return true;
	}

	public static void setScreen(int nextScreen) {
		if (nextScreen != 9 && nextScreen != 32) {
			if (nextScreen != 12 && nextScreen != 13) {
				if (nextScreen == 15) {
					initialized = false;
				} else if ((nextScreen == 8 || nextScreen == 21)
						&& gameState2 == 9) {
					timerActive = false;
					countdownMs = -1L;
				} else if (nextScreen == 8 && pendingKey == 17) {
					nextScreen = 17;
				} else if (nextScreen == 8
						&& (pendingKey == 21
								|| (pendingKey == 39 || pendingKey == 38
										|| pendingKey == 5
										|| pendingKey == 33
										|| pendingKey == 42)
										&& (currentStage != menuCount2 || gameState == 0))) {
					nextScreen = 21;
				}
			} else {
				waitForAudio();
				playTrack(2, false);
				cursor = 0;
			}
		} else {
			try {
				Thread.sleep(1000L);
			} catch (Exception ignored) {
			}

			waitForAudio();
		}

		if (nextScreen == 6 || nextScreen == 20 || nextScreen == 24
				|| nextScreen == 25 || nextScreen == 9) {
			bannerWidth = 112;
			bannerBufferHeight = bannerWidth + 22;
			arrowImage = Image.createImage(128, bannerBufferHeight);
			bannerGraphics = arrowImage.getGraphics();
			bannerDirty = true;
			bannerHeight = bannerBufferHeight;
		}

		if (nextScreen == 6) {
			String versionLine = readAssetString(0, 26);
			String version = ((MIDlet) GloftDIH5.instance)
					.getAppProperty("MIDlet-Version");
			int idx;
			// Substitute the "X.X.X" placeholder with the real MIDlet version
			if ((idx = versionLine.indexOf("X.X.X")) != -1) {
				strings[0][26] = (new StringBuffer()).append(versionLine.substring(0, idx)).append(" ").append(version).append(versionLine.substring(idx + 5)).toString();
			}
		}

		if (nextScreen == 2) {
			floor = saveData[8];
			if (saveData[6] == 0) {
				fadeTimer = 0;
			} else {
				fadeTimer = 3;
			}

			cursor = 0;
			cameraPos = 0;
			switch (gameState2) {
			case 2:
			case 3:
			case 5:
			case 6:
			case 7:
			case 18:
			case 19:
			case 20:
			case 25:
			case 30:
			case 37:
			case 38:
			case 39:
			case 301:
			case 302:
				break;
			default:
				waitForAudio();
				if (audioQueued) {
					playTrack(0, false);
				}
			}
		}

		if (nextScreen == 14 || nextScreen == 7) {
			if (gameState2 == 8 || gameState2 == 21
					|| gameState2 == 17 && nextScreen != 7) {
				cursor = 0;
				String urlSupport;
				if ((urlSupport = midlet.getAppProperty("URL-SUPPORT")) == null
						|| urlSupport.equals("0")) {
					cursor = 0;
				}

				cameraPos = 0;
			}

			waitForAudio();
			if (nextScreen == 14 && (gameState2 == 8 || gameState2 == 21
					|| gameState2 == 17)) {
				playTrack(9, false);
			}
		}

		if (nextScreen == 7) {
			if (helpImage != null) {
				helpImage = null;
			}

			System.gc();
		}

		if (nextScreen == 18 && helpImage != null) {
			helpImage = null;
		}

		if (nextScreen == 9) {
			resetCounters();
			if (helpImage != null) {
				helpImage = null;
			}
		}

		cheatEnabled = false;
		if (nextScreen == 21 || nextScreen == 13 || nextScreen == 12
				|| nextScreen == 17 || nextScreen == 16) {
			cheatEnabled = true;
		}

		frameTick = 0;
		pendingKey = gameState2;
		gameState2 = nextScreen;
		clearInput();
		menuDirty = true;
	}

	public final void run() {
		while (gameState2 != 11) {
			frameStart = System.currentTimeMillis();
			this.repaint();
			this.serviceRepaints();
			if (gameState2 == 8) {
				// Busy-wait so an in-game frame lasts at least about 83 ms
				for (frameDelta = System.currentTimeMillis() - frameStart;
				frameDelta > 0L && frameDelta < 83L; frameDelta = System
						.currentTimeMillis() - frameStart) {
				}

			}
			// Accumulate the elapsed play time
			if (gameState2 == 8 && !isAnySlotActive()
					&& System.currentTimeMillis() > frameStart) {
				playStats[2] = (int) (playStats[2] + (System
						.currentTimeMillis() - frameStart));
			}

		}

		GloftDIH5.instance.destroyApp(true);
	}

	public static void doNothing() {
	}

	public static void clearScreen() {
		waitForAudio();
	}

	private static void setClipRect(int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
	}

	private static void resetCamera() {
		cameraY = 0;
		cameraX = 0;
		cursor2 = 0;
		pageIndex = 0;
		scrollDY = 0;
		scrollDX = 0;
		cameraReset = false;
		scrollSpeed = 0;
		updateCamera(entityId);
	}

	public static void updateCamera(int mode) {
		if ((mode & entityId) != 0) {
			cursorSprite.getBounds();
			player = cursorSprite;
			Actor.target = null;
			activeRegion = null;
		}

		if (!cameraReset) {
			boolean followX = false;
			if (player.kind2 == 4 && player.state == 6) {
				followX = true;
				pageIndex = player.posX - 64;
			} else {
				boolean fixedX = false;
				boolean fixedY = false;
				if (player == cursorSprite && (player.state == 72 || player.state == 89 || player.state == 88
						|| player.state == 45 || player.state == 46 || player.state == 47 || player.state == 55
						|| player.state == 41 || player.state == 44 || player.state == 141 || player.state == 23)) {
					followX = true;
				}

				if (activeRegion != null && activeRegion.targetBounds != null) {
					switch (activeRegion.anchorX) {
					case 0:
						pageIndex = player.posX - (activeRegion.targetBounds[2]
								- activeRegion.posX);
						cursor2 = player.posY - (activeRegion.targetBounds[3]
								- activeRegion.posY);
						fixedX = true;
						followX = true;
						fixedY = true;
						break;
					case 1:
					default:
						break;
					case 2:
						int offsetX = activeRegion.targetBounds[2] - activeRegion.posX;
						int offsetY = activeRegion.targetBounds[3]
								- activeRegion.posY;
						if (offsetX == 1) {
							fixedX = true;
						} else if (offsetX > 1) {
							fixedX = true;
							pageIndex = player.posX - offsetX;
						}

						if (offsetY == 1) {
							fixedY = true;
						} else if (offsetY > 1) {
							fixedY = true;
							cursor2 = player.posY - offsetY;
						}
					}
				}

				if (!fixedX) {
					if (Actor.target != null && (Math.abs(Actor.target.posX
							- player.posX) < 64 || Actor.target == null
							&& Math.abs(Actor.target.posX
									- player.posX) < 128)) {
						pageIndex = (Actor.target.posX + player.posX) / 2 - 64;
						if (currentLevel == 1) {
							pageIndex = (Actor.target.posX + player.posX) / 2
									- 32;
						}
					} else if (player == cursorSprite && (player.state == 89
							|| player.state == 88 || player.state == 72
							|| player.state == 45 || player.state == 46
							|| player.state == 47 || player.state == 24
							|| player.state == 55)) {
						pageIndex = player.posX - 64;
					} else if (player.facingLeft) {
						pageIndex = player.posX - 96;
					} else {
						pageIndex = player.posX - 32;
					}
				}

				if (!fixedY) {
					if (!Actor.active && (mode & entityId) == 0) {
						if (player.state == 37 || player.state == 72
								|| player.state == 32 || player.state == 33
								|| player.state == 41
								&& player.parent != null
								&& player.parent.kind2 == 17 || Actor.firstActor != null
								&& Actor.firstActor.kind2 == 4
								&& Actor.firstActor.state == 58) {
							cursor2 = player.posY - 66;
						} else if (player.state == 36) {
							cursor2 = player.posY - 88;
						}
					} else {
						cursor2 = player.posY - 105;
					}

					if (player.altBounds[1] < cursor2 + 20) {
						cursor2 = player.altBounds[1] - 20;
					} else if (player.altBounds[3] > cursor2 + 132 - 20) {
						cursor2 = player.altBounds[3] + 20 - 132;
					}
				}

				if (activeRegion != null && activeRegion.bounds != null
						&& activeRegion.anchorX == 1) {
					int left = activeRegion.bounds[0];
					int top = activeRegion.bounds[1];
					int right = activeRegion.bounds[2];
					int bottom = activeRegion.bounds[3];
					if (pageIndex < left) {
						pageIndex = left;
					} else if (pageIndex + 128 > right) {
						pageIndex = right - 128;
					}

					if (cursor2 < top) {
						cursor2 = top;
					} else if (cursor2 + 132 > bottom) {
						cursor2 = bottom - 132;
					}
				}

				if (lastGroup != player.xFixed) {
					if (scrollSpeed < 14) {
						scrollSpeed++;
					}
				} else {
					scrollSpeed = 7;
				}

				lastGroup = player.xFixed;
			}

			if ((mode & entityId) != 0) {
				cameraX = pageIndex;
				cameraY = cursor2;
				scrollDX = 0;
				scrollDY = 0;
				maxY = 0;
				cursorX2 = 0;
				cursorY2 = 0;
				frameCounter2 = 0;
			} else {
				if (player.velocityX != 0 || (mode & flags) != 0
						|| Actor.target != null || followX) {
					scrollDX = computeScrollStep(pageIndex - cameraX, scrollSpeed);
				} else {
					scrollDX = 0;
				}

				scrollDY = computeScrollStep(cursor2 - cameraY, 14);
				cameraX += scrollDX;
				if (!isAnySlotActive()) {
					cameraY += scrollDY;
				}
			}
		}

		if (cameraX < 0) {
			cameraX = 0;
		} else if (cameraX > mapPixelW - 128) {
			cameraX = mapPixelW - 128;
		}

		if (cameraY < 0) {
			cameraY = 0;
		} else if (cameraY > mapHeight - 132) {
			cameraY = mapHeight - 132;
		}

		if (!isAnySlotActive()) {
			if (frameCounter2 > 0 && cameraX < frameCounter2) {
				cameraX = frameCounter2;
			} else if (cursorX2 > 0 && cameraX > cursorX2 - 128) {
				cameraX = cursorX2 - 128;
			}

			if (cursorY2 > 0 && cameraY < cursorY2) {
				cameraY = cursorY2;
			} else if (maxY > 0 && cameraY > maxY - 132) {
				cameraY = maxY - 132;
			}
		}

		cellTypes[0] = cameraX;
		cellTypes[1] = cameraY;
		cellTypes[2] = cameraX + 128;
		cellTypes[3] = cameraY + 132;
	}

	private static int computeScrollStep(int distance, int maxStep) {
		int step;
		if ((step = distance / 2) > maxStep) {
			step = maxStep;
		} else if (step < -maxStep) {
			step = -maxStep;
		}

		return step;
	}

	public static void highlightRegion(Actor region) {
		activeRegion = region;
		if (region.anchorX == 1) {
			int left = activeRegion.bounds[0] / 10;
			int top = activeRegion.bounds[1] / 10;
			int right = activeRegion.bounds[2] / 10;
			int bottom = activeRegion.bounds[3] / 10;
			if (left != 0 && right != 0) {
				for (int row = top; row < bottom; ++row) {
					markCell(left, row);
					markCell(left - 1, row);
					markCell(right, row);
					markCell(right + 1, row);
				}
			}

			if (top != 0 && bottom != 0) {
				for (int col = left; col < right; ++col) {
					markCell(col, top);
					markCell(col, top - 1);
					markCell(col, bottom);
					markCell(col, bottom + 1);
				}
			}
		}

	}

	public static void clearRegion() {
		if (activeRegion.anchorX == 1) {
			restoreCells();
		}

		activeRegion = null;
	}

	// Marks a tile with value 20 and saves its old value so restoreCells can undo it
	private static void markCell(int col, int row) {
		int index;
		if ((index = col + row * mapCols) > tileGrid.length) {
			return;
		} else {
			fillStack[++fillTop] = tileGrid[index];
			fillStack[++fillTop] = index;
			tileGrid[index] = 20;
		}
	}

	private static void restoreCells() {
		while (fillTop > 0) {
			int index = fillStack[fillTop--];
			tileGrid[index] = (byte) fillStack[fillTop--];
		}

	}

	public static void drawBanner(String rightText, String leftText) {
		String rightCopy = rightText;
		String left = leftText;
		String right = rightCopy;

		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(16777215);
		if (left != null && left != "") {
			left.length();
			if (left != null && left.equals(readAssetString(0, 19)) || right != null && right.equals(readAssetString(0, 19))) {
				sprites[25].drawRegion(graphics, 4, 3, 147, 4);
			} else {
				boolean titleShown;
				if (fadeTimer == 0 || fadeTimer == 3) {
					if (gameState2 == 2) {
						titleShown = hasTitle;
					}
				}

				sprites[25].drawRegion(graphics, 5, 0, 147, 4);
			}
		}

		if (right != null && right != "") {
			if (left != null && left.equals(readAssetString(0, 19)) || right != null && right.equals(readAssetString(0, 19))) {
				sprites[25].drawRegion(graphics, 4, 115, 147, 8);
			} else {
				right.length();
				if (fadeTimer != 0 && fadeTimer != 3 || 
				gameState2 == 14 || gameState2 == 38 || gameState2 == 5|| gameState2 == 33 ||
				gameState2 == 34 || gameState2 == 25 || gameState2 == 39 ||
				gameState2 == 40 || hasTitle) {
					if (gameState2 == 24 || gameState2 == 25 || pressedAction == 7 || pressedAction == 0
					|| gameState2 == 34 || pressedAction == 64) {
						return;
					}

					sprites[25].drawRegion(graphics, 6, 128, 147, 8);
				} else {
					sprites[25].drawRegion(graphics, 10, 128, 147, 8);
				}
			}
		}

	}

	private static void handleMenuInput() {
		if (isKeyDown(16388) || isKeyDown(33024)) {
			menuDirty = true;
		}

		if (menuDirty) {
			drawBackground(1);
			moveCursor(actionTable[5].length);
			prepareLevelTiles(5, 64, 100);
			graphics.setClip(0, 0, 128, 160);
			String message = "";
			if (pressedAction == 7) {
				message = readAssetString(0, 13);
				confirmPending = true;
			} else if (pressedAction == 11) {
				message = readAssetString(0, 25);
			} else if (pressedAction == 0) {
				message = readAssetString(0, 70);
				confirmPending = true;
			} else if (pressedAction == 64) {
				message = readAssetString(0, 58);
			}

			font.setFontStyle(3);
			font.drawString(graphics, message, 64, 75, 3);
			menuDirty = false;
		}

		if (isKeyDown(327712)) {
			menuDirty = true;
			if (cursor == 0) {
				clearInput();
				if (pressedAction == 7) {
					hasTitle = false;
					cursor = 0;
					gameState2 = 11;
					syncSaveData(true);
				} else if (pressedAction != 10) {
					if (pressedAction == 11) {
						hasTitle = false;
						cursor = 0;
						changeLevel(false);
					} else if (pressedAction == 0) {
						hasTitle = false;
						cursor = 0;
						playTrack(9, false);
						setScreen(35);
						frameTick = 0;
					} else if (pressedAction == 64) {
						if ((saveFlags2 & 512) != 0) {
							saveFlags2 = 512;
						} else {
							saveFlags2 = 0;
						}

						currentLevel = 0;
						floor = 1;
						writeByte(saveData, 8, floor);
						lockDigits[0] = 0;
						lockDigits[1] = 0;
						lockDigits[2] = 0;
						writeByte(saveData, 19, lockDigits[0]);
						writeByte(saveData, 20, lockDigits[1]);
						writeByte(saveData, 21, lockDigits[2]);
						saveFlags2 = 0;
						writeInt(saveData, 15, saveFlags2);
						bitsValue = 0;
						writeInt(saveData, 10, bitsValue);
						flagBits = 0;
						putByte(saveData, 14, flagBits);
						writeByte(saveData, 6, 0);
						writeInt(saveData, 63, 0);
						coins = 0;
						syncSaveData(true);

						for (int slot = 0; slot < 6; ++slot) {
							for (int row = 0; row < 3; ++row) {
								writeShort(saveData, 55 + row * 12
										+ (slot << 1), (short) 0);
							}
						}

						syncSaveData(true);
						cursorX = 60;
						cursorY = 44;
						cursorStep = 0;
						menuDirty = true;
						hasTitle = false;
						cursor = 0;
						clearInput();
						playTrack(9, false);
						setScreen(302);
					}
				}
			} else {
				playTrack(10, false);
				hasTitle = false;
				if (gameState2 != 14) {
					cursor = 0;
				} else {
					cursor = savedCursor;
					cameraPos = savedCursor2;
				}

				clearInput();
			}

			pressedAction = -1;
		}

		if (isKeyDown(131072) && pressedAction != 0 && pressedAction != 7
				&& pressedAction != 64 && pressedAction != 11) {
			playTrack(10, false);
			menuDirty = true;
			pressedAction = -1;
			hasTitle = false;
			if (gameState2 != 14) {
				cursor = 0;
			} else {
				cursor = savedCursor;
				cameraPos = savedCursor2;
			}

			clearInput();
		}

	}

	private static void loadMapSprite() {
		try {
			if (helpImage == null) {
				openResource("/4");
				helpImage = loadSprite(0);
				helpImage.setBounds(0, -1, -1);
				helpImage.load();
				closeAndCollect();
			}
		} catch (Exception ex) {
			ex.toString();
		}
	}

	private static void drawMenuScreen() {
		drawBackground(-1);
		graphics.setClip(0, 0, 128, 160);
		int textId = 58;
		if (gameState2 == 301) {
			textId = 71;
		} else if (gameState2 == 302) {
			textId = 72;
		}

		font.setFontStyle(3);
		font.drawString(graphics, readAssetString(0, textId), 64, 80, 3);
		if (gameState2 == 30) {
			drawBanner(readAssetString(0, 15), readAssetString(0, 14));
		} else {
			drawBanner(readAssetString(0, 17), null);
		}

		if (isKeyDown(131072)) {
			if (gameState2 == 301) {
				setScreen(2);
				fadeTimer = 8;
				clearInput();
				playTrack(10, false);
				return;
			}

			if (gameState2 != 302) {
				setScreen(2);
				cursor = 0;
				fadeTimer = 9;
				playTrack(10, false);
				return;
			}

			if (gameState2 == 302) {
				setScreen(2);
				fadeTimer = 8;
				clearInput();
				playTrack(10, false);
				return;
			}
		} else {
			if (isKeyDown(262144)) {
				if (gameState2 == 30) {
					setScreen(2);
					if ((saveFlags2 & 512) != 0) {
						saveFlags2 = 512;
					} else {
						saveFlags2 = 0;
					}

					currentLevel = 0;
					lockDigits[0] = 0;
					lockDigits[1] = 0;
					lockDigits[2] = 0;
					writeByte(saveData, 19, 0);
					writeByte(saveData, 20, 0);
					writeByte(saveData, 21, 0);
					saveFlags2 = 0;
					writeInt(saveData, 15, saveFlags2);
					bitsValue = 0;
					writeInt(saveData, 10, bitsValue);
					flagBits = 0;
					putByte(saveData, 14, flagBits);
					syncSaveData(true);
					cursorX = 60;
					cursorY = 44;
					cursorStep = 0;
					playTrack(9, false);
					setScreen(9);
					cursor = 1;
					fadeTimer = 1;
					floor = saveData[8];
				}
			}
		}

	}

	private static void drawPauseScreen() {
		drawBackground(1);
		font.setFontStyle(1);
		if (gameState2 == 12) {
			moveCursor(actionTable[5].length);
			updateLevelFlags(5);
			drawItemList(5, 64, 83);
			applyClip(graphics, 0, 0, 128, 160);
		} else {
			font.drawString(graphics, readAssetString(0, 46 + cursor), 64, 80, 3);
		}

		if (gameState2 == 12) {
			backBuffer.setColor(16777215);
			font.setFontStyle(3);
			font.drawString(graphics, readAssetString(0, 12), 64, 66, 3);
			if (isKeyDown(327712)) {
				if (cursor == 0) {
					cursor = 0;
					clearInput();
					playTrack(9, false);
					if (canContinue && currentLevel == 0 && !Actor.stageFlag) {
						changeLevel(false);
						return;
					}

					changeLevel(true);
					return;
				}

				clearInput();
				waitForAudio();
				playTrack(10, false);
				setScreen(35);
				frameTick = 0;
				cursor = 0;
				cameraPos = 0;
				return;
			}
			
		} else {
			font.setFontStyle(0);
			font.drawString(graphics, readAssetString(0, 25), 64, 120, 3);
			drawBanner(readAssetString(0, 15), readAssetString(0, 14));
			if (isKeyDown(131072)) {
				setScreen(35);
				frameTick = 0;
				return;
			}

			if (isKeyDown(262144)) {
				changeLevel(true);
				return;
			}
		}

	}

	private static void drawStatsTable(int page) {
		font.setFontStyle(3);
		font.drawStringAt(graphics, readAssetString(0, 104), 64, 10, 17);
		int line = 0;
		for (int row = 0; row < 3; ++row) {
			if (row != 2 || page != 1) {
				font.setFontStyle(1);
				font.drawStringAt(graphics, readAssetString(0, labelIds[row]), 40, 35 + line *  11, 6);
				if (isCellSet(page, row)) {
					sprites[25].drawRegion(graphics, row + 11, 5, 37 + line *  11, 6);
				} else {
					sprites[25].drawRegion(graphics, row + 14, 5, 37 + line *  11, 6);
				}

				++line;
				font.setFontStyle(3);
				String text = "-";
				if (rowTypes[page][row] == 96) {
					int value = 90 * rowTargets[page][row] / 100;
					text = (new StringBuffer()).append(value).append("(").append(value * 100 / rowTargets[page][row]).append("%)").toString();
				} else if (rowTypes[page][row] == 98) {
					text = formatTime(rowTargets[page][row]);
				} else if (rowTypes[page][row] == 100) {
					int value = rowTargets[page][row];
					text = (new StringBuffer()).append("").append(value).toString();
				}

				if (row < 2) {
					font.drawString(graphics, (new StringBuffer()).append(readAssetString(0, rowTypes[page][row])).append(" ").append(text).toString(), 64, 35 + line *  11 + 5, 3);
				} else {
					for (int star = 1; star < 4; ++star) {
						if ((coins & 1 << star - 1 + (page > 1 ? page - 1 : page) * 3) == 0) {
							sprites[25].drawRegion(graphics, 17, star * 30, 126, 3);
						} else {
							sprites[25].drawRegion(graphics, 18, star * 30, 126, 3);
						}
					}
				}

				++line;
				++line;
			}
		}

	}

}
