import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends Canvas implements Balance, Runnable {
	private static Sprite font;
	private static Sprite audioPlayer;
	public static Sprite[] sprites;
	public static int pendingStatus;
	public static int coins;
	private static Graphics graphics;
	public static int gameState2;
	public static int frameTick;
	public static long frameDelta;
	public static boolean paused;
	public static int cameraX;
	public static int cameraY;
	public static int scrollPosX;
	public static int scrollPosY;
	public static int frameCounter2;
	public static int[] cellFlags;
	public static int entityId;
	public static int flags;
	public static Actor player;
	public static Actor activeRegion;
	static int[] sharedTable;
	public static int currentLevel;
	public static boolean cheatEnabled;
	static int counter;
	private static int hintTimer;
	private static String currentText;
	public static int[][] layerGrid;
	public static int layerCount;
	public static int[] layerValues;
	public static boolean timerActive;
	private static int fadeTimer;
	private static int[][] cellGrid;
	public static int animTick;
	public static int scrollLimit;
	private static Actor buttonLeft;
	public static int hover;
	public static boolean bannerDone;
	public static Actor cursorSprite;
	private static int maxSpriteCount;
	private static Actor[] extraEntities;
	private static int extraCount;
	private static int mapPixelW;
	private static int mapHeight;
	private static int cameraPos;
	private static byte[][][] mapLayers;
	private static short[] blockIds;
	private static short[] blockFlags;
	private static int[][] blockOffsets;
	private static boolean gameOver;
	private static boolean inputLocked;
	private static boolean eventsEnabled;
	private static int[] cursorState;
	private static int[] opcodeArgSizes;
	private static int[] levelOffsets;
	public static Actor activeEntity;
	static byte[] saveData;
	private static int saveFlags2;
	private static int heldKeys;
	private static int keyDownMask;
	private static int pressedMask;
	static int keyBuffer;
	private static int releaseMask;
	private static int keyUpMask;
	private static int lastKeyBits;
	private static int repeatCount;
	private static boolean keyLocked;
	public static boolean fireReady;
	public static boolean fireHeld;
	private static int bannerHeight;
	private static String cachedString;
	private static int textColorIndex;
	private static int textGap;
	private static int bannerWidth;
	private static int bannerBufferHeight;
	private static Image arrowImage;
	private static Graphics bannerGraphics;
	private static boolean audioQueued;
	private static int currentMenu;
	private static boolean musicLoop;
	private static boolean sfxPending;
	private static String[] menuLabels;
	private static int menuTick;
	private static int frameCounter;

	// Advances every active event script by one tick: camera and actor moves, actor states and script commands.
	private static void runScript() {
		scrollPosX = 0;
		scrollPosY = 0;
		if (gameOver) {
			return;
		}
		Actor skippedEntity = null;
		if (isKeyDown(131072) && eventsEnabled) {
			inputLocked = true;
			if (isPlaying() && currentMenu != 9) {
				waitForAudio();
				playTrack((byte) 9, false);
			}
		}
		for (int i = 0; i < blockIds.length; i++) {
			if (blockFlags[i] >= 0) {
				boolean done = true;
				byte[][] script = mapLayers[i];
				int tick = blockFlags[i]++;
				for (int j = 0; j < script.length; j++) {
					Actor entity = null;
					byte[] ops = script[j];
					if (blockOffsets[i][j] < ops.length - 2) {
						byte op;
						switch (op = ops[0]) {
							case 2:
								entity = findEntityById((ops[2] & 255) + ((ops[3] & 255) << 8));
								break;
							case 3: {
								short t = (short) ((ops[2] & 255) + ((ops[3] & 255) << 8));
								int id = (t << 16) + (i << 8) + j;
								Actor found = null;
								for (int k = 0; k < extraCount; k++) {
									if (extraEntities[k] != null && extraEntities[k].scriptId == id) {
										found = extraEntities[k];
										break;
									}
								}
								entity = found;
								if (found == null) {
									cursorSprite.spawnChild(0, t, 0, 200);
									entity = Actor.instance;
									Actor.instance = null;
									entity.scriptId = id;
									entity.facingLeft = false;
									if (extraCount < maxSpriteCount) {
										extraEntities[extraCount++] = entity;
									}
								}
								break;
							}
							default:
								break;
						}
						int pos = blockOffsets[i][j];
						int nx = 0;
						int ny = 0;
						int duration = -1;
						int startTick = (short) ((ops[pos] & 255) + ((ops[pos + 1] & 255) << 8));
						pos += 2;
						int n = ops[pos++];
						for (int k = 0; k < n; k++) {
							byte cmd;
							if ((cmd = ops[pos++]) >= 100) {
								int argPos = pos;
								int argSize = getOpcodeArgSize(cmd);
								int skip;
								if (tick == startTick || cmd == 106) {
									switch (cmd) {
										case 100: {
											short target = (short) ((ops[argPos] & 255) + ((ops[argPos + 1] & 255) << 8));
											argPos += 2;
											short prop = (short) ((ops[argPos] & 255) + ((ops[argPos + 1] & 255) << 8));
											argPos += 2;
											short value = (short) ((ops[argPos] & 255) + ((ops[argPos + 1] & 255) << 8));
											findEntityById(target).applyEffect(prop, value);
											skip = argSize;
											break;
										}
										case 102:
											if (!inputLocked) {
												playTrack((byte) ((ops[argPos] & 255) + ((ops[argPos + 1] & 255) << 8)), false);
											}
											skip = argSize;
											break;
										case 103:
											waitForAudio();
											skip = argSize;
											break;
										case 105: {
											int layer = (ops[argPos] & 255) + ((ops[argPos + 1] & 255) << 8);
											cursorState[0] = layer;
											int o = 0;
											while (layer >> o > 1) {
												o++;
											}
											if (cursorState[0] == 32) {
												cursorState[0] = 65568;
											} else if (cursorState[0] == 4) {
												cursorState[0] = 16388;
											} else if (cursorState[0] == 16) {
												cursorState[0] = 4112;
											} else if (cursorState[0] == 64) {
												cursorState[0] = 8256;
											} else if (256 == cursorState[0]) {
												cursorState[0] = 33024;
											}
											cursorState[2] = o;
											cursorState[1] = 0;
											if (activeEntity == null) {
												cursorSprite.spawnChild(12, 12, levelOffsets[o], 302);
												activeEntity = Actor.instance;
												activeEntity.posX = cursorSprite.posX;
												activeEntity.posY = cursorSprite.bounds[1] - 20;
												activeEntity.facingLeft = false;
											}
											skip = argSize;
											break;
										}
										case 106: {
											int mask1 = (ops[argPos] & 255) + ((ops[argPos + 1] & 255) << 8);
											argPos += 2;
											int mask2 = (ops[argPos] & 255) + ((ops[argPos + 1] & 255) << 8);
											if (tick < startTick && activeEntity != null) {
												if (isKeyDown(cursorState[0]) && cursorState[1] == 0) {
													cursorState[1] = 1;
													activeEntity.setState(levelOffsets[cursorState[2]] + 1);
												} else if (isKeyDown(1020) && cursorState[1] == 0) {
													cursorState[1] = 2;
													activeEntity.setState(levelOffsets[cursorState[2]] + 2);
												}
											}
											if (tick == startTick) {
												if (cursorState[1] == 1 && mask1 > 0) {
													resetTable();
													selectSlot(indexOfId(mask1));
													cursorState[0] = 0;
													skip = -1;
													break;
												}
												if (cursorState[1] != 1 && mask2 > 0) {
													if (cursorState[1] == 0) {
														activeEntity.setState(levelOffsets[cursorState[2]] + 2);
													}
													resetTable();
													selectSlot(indexOfId(mask2));
													cursorState[0] = 0;
													skip = -1;
													break;
												}
												activeEntity = null;
												if (mask1 <= 0 && mask2 <= 0) {
													if (cursorState[1] == 0) {
														setScreen(12);
													}
													activeEntity = null;
													skip = -1;
													break;
												}
											}
											skip = argSize;
											break;
										}
										case 107: {
											int page = (ops[argPos] & 255) + ((ops[argPos + 1] & 255) << 8);
											argPos += 2;
											int dur = (ops[argPos] & 255) + ((ops[argPos + 1] & 255) << 8);
											currentText = readAssetString(1 + currentLevel, page);
											hintTimer = dur;
											skip = argSize;
											break;
										}
										default:
											skip = argSize;
											break;
									}
								} else {
									skip = argSize;
								}
								if (skip < 0) {
									return;
								}
								pos += skip;
							} else {
								switch (cmd) {
									case 11:
									case 12:
									case 21:
									case 31:
									case 41: {
										int x = (short) ((ops[pos] & 255) + ((ops[pos + 1] & 255) << 8));
										pos += 2;
										int y = (short) ((ops[pos] & 255) + ((ops[pos + 1] & 255) << 8));
										pos += 2;
										if (tick <= startTick) {
											nx = x;
											ny = y;
											if (cmd == 12) {
												nx -= 64;
												ny -= 66;
											}
											if (cmd == 11 || cmd == 12) {
												if (nx < 0) {
													nx = 0;
												} else if (nx > mapPixelW - 128) {
													nx = mapPixelW - 128;
												}
												if (ny < 0) {
													ny = 0;
												} else if (ny > mapHeight - 132) {
													ny = mapHeight - 132;
												}
											}
											duration = startTick;
										}
										if (op == 3 && tick == 0 && startTick == 0) {
											entity.posX = x;
											entity.posY = y;
										}
										continue;
									}
									case 22:
									case 32:
									case 42:
										if (startTick <= tick) {
											int id2;
											if ((id2 = ops[pos]) < 0) {
												id2 += 256;
											}
											entity.setState(id2);
											if (entity.kind2 == 9 && id2 == 14) {
												entity.mode = 1;
												Actor.target = entity;
												hover = 60;
											}
										}
										pos++;
										continue;
									case 23:
									case 43:
										if (startTick <= tick) {
											int flagsMask = (ops[pos] & 255) + ((ops[pos + 1] & 255) << 8) + (ops[pos + 2] & 255) << 16
													+ ((ops[pos + 3] & 255) << 24);
											entity.flags |= flagsMask >> 16;
											entity.facingLeft = (entity.flags & 1) != 0;
										}
										pos += 4;
										continue;
									case 24:
									case 44:
										if (startTick <= tick) {
											int flagsMask = (ops[pos] & 255) + ((ops[pos + 1] & 255) << 8) + (ops[pos + 2] & 255) << 16
													+ ((ops[pos + 3] & 255) << 24);
											entity.flags &= ~(flagsMask >> 16);
											entity.facingLeft = ((flagsMask >> 16) & 1) != 0 ? false : entity.facingLeft;
										}
										pos += 4;
										continue;
									case 34:
									case 35:
									case 36: {
										int tgtId = (ops[pos] & 255) + ((ops[pos + 1] & 255) << 8);
										pos += 2;
										skippedEntity = findEntityById(tgtId);
										break;
									}
									case 37:
									case 38:
									case 39:
										break;
									default:
										continue;
								}
								int count = (cmd - 34) % 3 + 1;
								int p3 = -1;
								int p2 = -1;
								int p1 = -1;
								if (count > 0) {
									p1 = (ops[pos] & 255) + ((ops[pos + 1] & 255) << 8);
									pos += 2;
								}
								if (count >= 2) {
									p2 = (ops[pos] & 255) + ((ops[pos + 1] & 255) << 8);
									pos += 2;
								}
								if (count >= 3) {
									p3 = (ops[pos] & 255) + ((ops[pos + 1] & 255) << 8);
									pos += 2;
								}
								if (skippedEntity != null) {
									skippedEntity = null;
								} else if (startTick == tick) {
									switch (count) {
										case 1:
											switch (p1) {
												case 4:
													eventsEnabled = true;
													break;
												case 5:
													eventsEnabled = false;
													break;
												default:
													break;
											}
											break;
										case 2:
											switch (p1) {
												case 0:
													animTick = 80;
													break;
												case 1:
													animTick = 28;
													break;
												case 2:
													animTick = 0;
													break;
												case 3:
													setScreen(15);
													break;
												case 4:
													setScreen(12);
													break;
												case 5:
													try {
														openResource("/5");
														sprites[0] = loadSprite(p2);
														cursorSprite.sprite = sprites[0];
														closeAndCollect();
													} catch (Exception e2) {
														new StringBuffer().append("").append(e2).toString();
													}
													break;
												case 6:
													if (p2 == 0) {
														scrollLimit = 80;
														animTick = 80;
													} else {
														animTick = 80;
													}
													break;
												default:
													break;
											}
											break;
										case 3:
											switch (p1) {
												case 0:
													if (!inputLocked) {
														if (!sfxPending || musicLoop) {
															sfxPending = true;
															musicLoop = false;
														}
														if (setText(2, 1 + currentLevel, p2, p3)) {
															setScreen(21);
															gameOver = true;
														}
													}
													break;
												case 1:
													inputLocked = false;
													eventsEnabled = false;
													if (setText(0, 1, p2, -1)) {
														setScreen(21);
													}
													break;
												case 2:
													if (!inputLocked) {
														audioPlayer.setPalette(p3);
													}
													break;
												case 3:
													sfxPending = true;
													break;
												case 4:
													if (!inputLocked) {
														musicLoop = true;
														sfxPending = false;
														int bit = 1 << p3;
														int textId = p2;
														if (isFlagClear(bit) || musicLoop) {
															if (!musicLoop) {
																setFlag(bit);
																frameCounter = 12;
															} else {
																frameCounter = 24;
															}
															String str = readAssetString(1 + currentLevel, textId);
															if (str.charAt(0) >= '0' && str.charAt(0) <= '9') {
																str = str.substring(2, str.length());
															}
															menuLabels[0] = str;
															menuTick = 0;
														}
													}
													break;
												case 5:
													pendingStatus = p2;
													if (p2 == 0) {
														buttonLeft.setState(19);
													} else {
														buttonLeft.setState(1);
													}
													bannerDone = true;
													break;
												default:
													break;
											}
											break;
										default:
											break;
									}
								}
							}
						}
						if (startTick == tick) {
							blockOffsets[i][j] = pos;
						} else if (startTick < tick) {
							blockOffsets[i][j] = pos;
						}
						if (blockOffsets[i][j] < ops.length - 2) {
							done = false;
						} else if (op == 3) {
							removeSprite(entity);
						}
						if (duration >= 0) {
							if (op == 1) {
								cameraX += (nx - cameraX) / (duration - tick + 1);
								cameraY += (ny - cameraY) / (duration - tick + 1);
							} else {
								entity.posX += (nx - entity.posX) / (duration - tick + 1);
								entity.posY += (ny - entity.posY) / (duration - tick + 1);
								entity.isInView();
							}
						}
					}
				}
				if (done) {
					stopSlot(i);
				}
			}
		}
	}

	private static int getOpcodeArgSize(int cmd) {
		return opcodeArgSizes[cmd - 100];
	}

	public static void syncSaveData(boolean dirty) {
		try {
			RecordStore rs = RecordStore.openRecordStore("/DieHard5.sav", true);
			if (rs.getNumRecords() <= 0) {
				if (dirty) {
					rs.addRecord(saveData, 0, 512);
				} else {
					rs.closeRecordStore();
					return;
				}
			} else if (dirty) {
				rs.setRecord(1, saveData, 0, 512);
			} else {
				rs.getRecord(1, saveData, 0);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private static boolean isFlagClear(int i) {
		return (saveFlags2 & i) == 0;
	}

	private static void setFlag(int bit) {
		saveFlags2 |= bit & 0xFFFF;
	}

	// Maps a key code (game action or digit, '#', '*') to its input bit.
	private static int keyToMask(int i) {
		switch (Math.abs(i)) {
			case 1:
				return 16384;
			case 2:
				return 32768;
			case 3:
				return 4096;
			case 4:
				return 8192;
			case 5:
				return 65536;
			case 6:
				return 262144;
			case 7:
				return 131072;
			case '#':
				return 1024;
			case '*':
				return 2048;
			case '0':
				return 1;
			case '1':
				return 2;
			case '2':
				return 4;
			case '3':
				return 8;
			case '4':
				return 16;
			case '5':
				return 32;
			case '6':
				return 64;
			case '7':
				return 128;
			case '8':
				return 256;
			case '9':
				return 512;
			default:
				return 0;
		}
	}

	protected final void keyPressed(int i) {
		if (keyLocked) {
			return;
		}
		keyLocked = true;
		keyDownMask |= keyToMask(i);
		if (isAnySlotActive() && keyDownMask != 131072 && keyDownMask != 262144 && (cursorState[0] & keyDownMask) == 0) {
			if (gameState2 == 8) {
				clearInput();
				return;
			}
		}
		
		keyBuffer |= keyDownMask;
		if (((pressedMask |= keyDownMask) & 8256) == 0) {
			i = pressedMask;
		}
		if ((pressedMask & 16388) != 0 && cursorSprite != null) {
			if ((cursorSprite.state == 1 || cursorSprite.state == 0 || cursorSprite.state == 144 || cursorSprite.state == 170 || cursorSprite.state == 163 || cursorSprite.state == 5) && gameState2 == 8) {
				fireReady = true;
			}
		}
				
		if (currentLevel == 1 && ((pressedMask & 4112) != 0 || (pressedMask & 2) != 0)) {
			if (gameState2 == 8 && !isAnySlotActive()) {
				clearInput();
				return;
			}
		}
		if ((pressedMask & 16388) != 0) {
			fireHeld = true;
		} else {
			fireHeld = false;
		}
		if ((pressedMask & 8) == 0) {
			i = pressedMask;
		}
		if ((pressedMask & 8256) == 0 && pressedMask != 8) {
			i = pressedMask;
		}
		if ((pressedMask & 4112) == 0 && pressedMask != 2) {
			i = pressedMask;
		}
	}

	protected final void keyReleased(int i) {
		keyLocked = false;
		pressedMask = 0;
		keyBuffer = 0;
		keyDownMask = 0;
		keyUpMask |= keyToMask(i);
	}

	public static boolean isKeyHeld(int n) {
		return (keyBuffer & n) != 0;
	}

	public static boolean isKeyDown(int i) {
		return (heldKeys & i) != 0;
	}

	public static boolean isKeyReleased(int n) {
		return (releaseMask & n) != 0;
	}
	
	public static boolean isKeyJustPressed(int n) {
		return (heldKeys & n) != 0 && heldKeys == lastKeyBits && repeatCount < 5;
	}

	public static void clearInput() {
		pressedMask = 0;
		keyBuffer = 0;
		heldKeys = 0;
		releaseMask = 0;
		keyDownMask = 0;
		keyUpMask = 0;
	}

	private static void drawMenu() {
		if (audioQueued && !isPlaying() && (gameState2 == 6 || gameState2 == 25)) {
			playTrack((byte) 0, false);
		}
		setClipRect(graphics, 0, 0, 128, 160);
		graphics.setColor(0);
		fillRect(graphics, 0, 0, 128, 160);
		if (gameState2 != 24) {
			font.drawText(graphics, readAssetString(0, 6), 64, 14, 17);
		}
		if ((gameState2 == 24 || gameState2 == 25)) {
			if (gameState2 != 24 && gameState2 != 25) {
				sprites[25].draw(graphics, 6, 1, 146, 4);
			}
		}
		setClipRect(graphics, 0, 0, 128, 147);
		setClipRect(graphics, 0, 42, 128, bannerWidth - 20);
		if (cachedString == null) {
			cachedString = readAssetString(0, 45);
			if (gameState2 == 6 || gameState2 == 25) {
				cachedString = readAssetString(0, 26);
				int index = cachedString.indexOf("$VVV");
				cachedString = new StringBuffer().append(cachedString.substring(0, index)).append(((MIDlet) GloftDIH5.instance).getAppProperty("MIDlet-Version")).append(cachedString.substring(index + 4)).toString();
			} else if (gameState2 == 24) {
				cachedString = readAssetString(0, 45);
			}
		}
		boolean drawn = drawTextPage(graphics, cachedString, bannerHeight, bannerWidth);
		bannerHeight -= textGap;
		if (drawn) {
			bannerHeight = bannerBufferHeight;
		}
	
		SpriteBase.encoding = -1;
		SpriteBase.shiftOffset = -1;
		font.setPalette(0);
		drawBanner(gameState2 == 24 || gameState2 == 25 ? "" : readAssetString(0, 17), gameState2 == 6 ? "" : readAssetString(0, 16));
		textGap = 2;
		if (isKeyDown(327712) && gameState2 == 20) {
			setScreen(9);
			releaseImages();
			cachedString = null;
			textColorIndex = -1;
			return;
		} if (isKeyDown(262144) && gameState2 == 24) {
			playTrack((byte) 9, false);
			releaseImages();
			cachedString = null;
			textColorIndex = -1;
			setScreen(25);
			return;
		} if (isKeyDown(262144) && gameState2 == 25) {
			playTrack((byte) 9, false);
			if(Platform.useAltMenu()) 
				setScreen(27);
			else 
			setScreen(2);
			releaseImages();
			cachedString = null;
			textColorIndex = -1;
			return;
		}
		if (isKeyHeld(65568) && (gameState2 == 25 || gameState2 == 6)) {
			textGap = 4;
			return;
		}
		if (isKeyDown(131072) && gameState2 != 24 && gameState2 != 25 && gameState2 != 20) {
			setScreen(2);
			fadeTimer = 8;
			releaseImages();
			cameraPos = 0;
			cachedString = null;
			textGap = 2;
			textColorIndex = -1;
			playTrack((byte) 10, false);
		}
	}

	private static void releaseImages() {
		arrowImage = null;
		bannerGraphics = null;
		System.gc();
	}
}
