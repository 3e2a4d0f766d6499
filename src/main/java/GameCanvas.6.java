import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements GameConstants, Runnable {
    private static TextFont font;
    public static TextFont[] sprites;
    public static int coins;
    private static Graphics graphics;
    public static int gameState2;
    public static long frameDelta;
    public static int queueCount;
    public static int frameCounter2;
    public static int sleepCounter;
    private static boolean cameraReset;
    public static Actor player;
    private static boolean hasTitle;
    private static int[] touchArea;
    public static int currentLevel;
    private static int[] lockDigits;
    public static boolean cheatEnabled;
    static int lastCode;
    public static int floor;
    private static int fadeTimer;
    public static int cursor;
    private static int[][] actionTable;
    public static int animTick;
    public static Actor cursorSprite;
    private static Actor[] extraEntities;
    private static int extraCount;
    private static int rowsPerPage;
    private static int cameraPos;
    private static int animCounter;
    private static boolean menuOpen;
    private static byte[][][] mapLayers;
    private static short[] blockIds;
    private static short[] blockFlags;
    private static int[][] blockOffsets;
    private static boolean gameOver;
    private static boolean eventsEnabled;
    private static int[] cursorState;
    static byte[] saveData;
    private static int[] levelOffsets2;
    private static int levelIndex;
    private static boolean audioQueued;
    private static boolean audioFiltered;
    public static int selectedSlot;

    private static void drawItemList(int type, int x, int y) {
        x -= 15;
        if (type == 2) {
            y += 10;
            int count = lockDigits[floor] - 1 < levelOffsets2[levelIndex + 1] ? lockDigits[floor] : levelOffsets2[levelIndex + 1];
            int shown = 0;
            for (int index = 0; index < levelOffsets2[levelIndex + 1]; index++) {
                if (cursor - index > rowsPerPage - 1) {
                    y -= 16;
                } else {
                    shown++;
                    if (shown <= rowsPerPage) {
                        int itemY = y + (index << 4);
                        if (cursor == index) {
                            if (type != 2) {
                                sprites[25].drawFrame(graphics, 7, 64, itemY + 4 - 1, 3);
                            } else {
                                sprites[25].drawFrame(graphics, 7, 64, itemY + 4 - 1 + 2, 3);
                            }
                        }
                        String label = new StringBuffer().append(getLevelName(2, 0)).append(" ").append(index + levelOffsets2[levelIndex] + 1).toString();
                        if (index < count) {
                            font.setPalette(3);
                        } else {
                            font.setPalette(2);
                        }
                        font.drawString(graphics, label, 44, itemY + 4, 6);
                    }
                }
            }
            if (count > rowsPerPage) {
                sprites[25].drawModule(graphics, 0, 64, 48, 0);
                sprites[25].drawModule(graphics, 1, 64, 128, 0);
            }
        } else {
            if (GameCanvas.gameState2 == 14 && menuOpen && GameCanvas.actionTable[type].length > animCounter) {
                sprites[25].drawModule(graphics, 0, 64, 10, 0);
                sprites[25].drawModule(graphics, 1, 64, 132, 0);
            }
            int drawn = 0;
            int end;
            if (menuOpen) {
                end = GameCanvas.cameraPos + animCounter;
            } else {
                end = GameCanvas.actionTable[type].length;
                GameCanvas.cameraPos = 0;
            }
            for (int idx = GameCanvas.cameraPos; idx < GameCanvas.actionTable[type].length && idx < end; idx++) {
                if (type != 0 && type != 3 || (MenuConfig.isFirstExtraEnabled() || GameCanvas.actionTable[type][idx] != 28) && (MenuConfig.isSecondExtraEnabled() || GameCanvas.actionTable[type][idx] != 65)) {
                    int screen = GameCanvas.gameState2;
                    int rowY = y + drawn * 19;
                    if (GameCanvas.gameState2 == 14) {
                        int screen1 = GameCanvas.gameState2;
                        rowY = y + drawn * 18;
                    }
                    if ((idx != GameCanvas.cameraPos || cursor == 0 || type != 0 && type != 3 && type != 2 && type != 6 && type != 7)
                            && (idx + 1 >= GameCanvas.actionTable[type].length || idx + 1 >= end || drawn + 1 > animCounter)) {
                        int cursorCopy = cursor;
                        int[][] actionsCopy = GameCanvas.actionTable;
                    }
                    int iconId = type != 0 && type != 3 && type != 9 && type != 8 ? 7 : 8;
                    if (type != 5 && cursor == idx) {
                        if (GameCanvas.gameState2 == 14) {
                            sprites[25].drawFrame(graphics, iconId, 64, rowY + 5 + 7, 3);
                        } else if (type != 0 && type != 3 && type != 9) {
                            if (type == 10) {
                                sprites[25].drawFrame(graphics, iconId, 64, rowY + 4 - 1, 3);
                            } else {
                                sprites[25].drawFrame(graphics, iconId, 34, rowY - 4 - 1 + 2, 3);
                            }
                        } else if (GameCanvas.actionTable[type][idx] != 28 && GameCanvas.actionTable[type][idx] != 65) {
                            sprites[25].drawFrame(graphics, iconId, 98, rowY + 4 + 2 - 10, 10);
                        } else if (!MenuConfig.isSecondExtraEnabled() && GameCanvas.actionTable[type][idx] == 28) {
                            sprites[25].drawFrame(graphics, iconId, 98, rowY + 4 + 2 - 10, 10);
                        } else if (MenuConfig.isSecondExtraEnabled() && GameCanvas.actionTable[type][idx] == 65) {
                            sprites[25].drawFrame(graphics, iconId, 98, rowY + 4 + 2 - 10, 10);
                        } else if (GameCanvas.actionTable[type][idx] == 28) {
                            sprites[25].drawFrame(graphics, iconId, 98, rowY + 4 + 2 - 10, 10);
                        }
                    }
                    String label = getLevelName(type, idx);
                    if (type != 0 && type != 3 && type != 9) {
                        font.setPalette(3);
                    } else {
                        font.setPalette(cursor == idx ? 4 : 3);
                    }
                    if (type == 8 && GameCanvas.actionTable[type][idx] == 64 && saveData[6] == 0) {
                        font.setPalette(2);
                    }
                    if ((type == 0 || type == 3) && (MenuConfig.isFirstExtraEnabled() && GameCanvas.actionTable[type][idx] == 28 || MenuConfig.isSecondExtraEnabled() && GameCanvas.actionTable[type][idx] == 65)) {
                        font.setPalette(1);
                    }
                    if (GameCanvas.actionTable[type][idx] == 63) {
                        if (GameCanvas.gameState2 == 42) {
                            font.drawString(graphics, new StringBuffer().append(label).append(": ").append(readAssetString(0, audioFiltered ? 21 : 22)).toString(),
                                    64, rowY - 4, 3);
                        } else {
                            font.drawString(graphics, new StringBuffer().append(label).append(": ").append(readAssetString(0, audioFiltered ? 21 : 22)).toString(),
                                    10, rowY - 4, 6);
                        }
                    } else if (GameCanvas.actionTable[type][idx] == 62) {
                        if (GameCanvas.gameState2 == 42) {
                            font.drawString(graphics, new StringBuffer().append(label).append(": ").append(readAssetString(0, audioQueued ? 21 : 22)).toString(),
                                    64, rowY - 4, 3);
                        } else {
                            font.drawString(graphics, new StringBuffer().append(label).append(": ").append(readAssetString(0, audioQueued ? 21 : 22)).toString(),
                                    10, rowY - 4, 6);
                        }
                    } else if (type == 4) {
                        int savedSize = font.getPalette();
                        if (idx == 2 && saveData[20] < 16 && type == 4) {
                            font.setPalette(2);
                        }
                        if (GameCanvas.gameState2 == 14) {
                            font.drawString(graphics, label, 64, rowY + 4, 3);
                        } else if (type == 4) {
                            font.drawString(graphics, label, 64, rowY + 4 - 4, 3);
                        } else {
                            font.drawString(graphics, label, 118, rowY + 4, 6);
                        }
                        font.setPalette(savedSize);
                    } else {
                        if (type != 5) {
                            if (GameCanvas.gameState2 == 14) {
                                font.drawString(graphics, label, 64, rowY + 4 + 5, 3);
                            } else if (type != 0 && type != 3 && type != 9) {
                                if (type == 10) {
                                    font.setPalette(3);
                                    if (isFlagSet(idx)) {
                                        font.setPalette(1);
                                    }
                                    if (currentLevel == 1 && idx == 1) {
                                        font.setPalette(2);
                                    }
                                    font.drawString(graphics, label, x, rowY, 3);
                                } else {
                                    font.drawString(graphics, label, 10, rowY + 4 - 10, 6);
                                }
                            } else {
                                if (!MenuConfig.isSecondExtraEnabled() && GameCanvas.actionTable[type][idx] == 28) {
                                    font.setPalette(1);
                                    font.drawString(graphics, label, 10, rowY + 4 - 10, 6);
                                } else if (MenuConfig.isSecondExtraEnabled() && GameCanvas.actionTable[type][idx] == 65) {
                                    font.drawString(graphics, label, 10, rowY + 4 - 10, 6);
                                } else if (GameCanvas.actionTable[type][idx] == 28) {
                                    font.drawString(graphics, label, 10, rowY + 4 - 10, 6);
                                } else {
                                    font.setPalette(3);
                                    font.drawString(graphics, label, 10, rowY + 4 - 10, 6);
                                }
                                if (type == 0 || type == 3 || type == 6) {
                                    font.drawString(graphics, "\u00a9 2013 Example Games", 64, 149, 17);
                                }
                            }
                        } else {
                            if (cursor == idx) {
                                sprites[25].drawFrame(graphics, 7, 64, rowY + 7, 3);
                            }
                            font.drawString(graphics, label, 64, rowY + 4, 3);
                        }
                        if (MenuConfig.isFirstExtraEnabled() && GameCanvas.actionTable[type][idx] == 28) {
                            touchArea[0] = rowY + 4;
                            if (cursor == idx) {
                                touchArea[2] = 1;
                            } else {
                                touchArea[2] = 0;
                            }
                        }
                    }
                    drawn++;
                    if ((type == 0 || type == 3) && drawn >= animCounter) {
                        break;
                    }
                    if (menuOpen) {
                        drawn %= animCounter;
                    }
                }
            }
        }
        setSoftKeys(type != 1 && !hasTitle && type != 8 && type != 2 && type != 9 && type != 4 && type != 0 && type != 3 ? null : readAssetString(0, 17),
                type != 1 && type != 0 && type != 8 && type != 2 && type != 4 && type != 5 && type != 3 ? readAssetString(0, 16) : readAssetString(0, 61));
    }

    private static void moveCursor(int count) {
        if (count <= 0) {
            return;
        }
        // previous item
        if (isKeyDown(16388)) {
            if (count > 1) {
                playTrack((byte) 8, false);
            }
            if (fadeTimer == 4) {
                if (--cursor < 0) {
                    cursor = 0;
                }
                return;
            }
            if (fadeTimer == 8 && cursor > 0 && actionTable[fadeTimer][cursor - 1] == 64 && saveData[6] == 0) {
                cursor--;
            }
            cursor--;
            if (currentLevel == 1 && cursor == 1 && gameState2 == 39) {
                cursor--;
            }
            if (cursor < 0) {
                cursor = count - 1;
                cameraPos = 0;
            } else {
                cursor %= count;
            }
            if (cursor < cameraPos) {
                cameraPos--;
            } else if (cursor > animCounter - 1 && cursor == count - 1) {
                cameraPos += cursor - animCounter + 1;
            }
            if (gameState2 == 2 && (fadeTimer == 0 || fadeTimer == 3) && (!MenuConfig.isFirstExtraEnabled() && actionTable[fadeTimer][cursor] == 28 || !MenuConfig.isSecondExtraEnabled() && actionTable[fadeTimer][cursor] == 65)) {
                cursor = (cursor += count - 1) % count;
                return;
            }
        // next item
        } else if (isKeyDown(33024)) {
            if (count > 1) {
                playTrack((byte) 8, false);
            }
            if (fadeTimer == 4) {
                if (++cursor > 1) {
                    if (saveData[20] < 16) {
                        cursor = 1;
                        return;
                    }
                    cursor = 2;
                }
                return;
            }
            if (fadeTimer == 8 && cursor < actionTable[fadeTimer].length - 1 && actionTable[fadeTimer][cursor + 1] == 64 && saveData[6] == 0) {
                cursor++;
            }
            cursor++;
            if (currentLevel == 1 && cursor == 1 && gameState2 == 39) {
                cursor++;
            }
            if (cursor >= count) {
                cursor = 0;
            }
            if ((cursor %= count) >= animCounter && ++cameraPos + animCounter > count) {
                cameraPos--;
            }
            if (cursor == 0) {
                cameraPos = 0;
            }
            if (gameState2 == 2 && (fadeTimer == 0 || fadeTimer == 3) && (!MenuConfig.isFirstExtraEnabled() && actionTable[fadeTimer][cursor] == 28 || !MenuConfig.isSecondExtraEnabled() && actionTable[fadeTimer][cursor] == 65)) {
                cursor = ++cursor % count;
            }
        }
    }

    private static void resetTable() {
        gameOver = false;
        for (int index = 0; index < blockFlags.length; index++) {
            blockFlags[index] = -1;
        }
        for (int layer = 0; layer < blockIds.length; layer++) {
            byte[][] rows = mapLayers[layer];
            for (int row = 0; row < rows.length; row++) {
                byte[] rowBytes = rows[row];
                // last two bytes hold a little-endian 16-bit value
                blockOffsets[layer][row] = (rowBytes[rowBytes.length - 2] & 0xff) + ((rowBytes[rowBytes.length - 1] & 0xff) << 8);
            }
        }
    }

    public static void selectSlot(int slot) {
        GameCanvas.selectedSlot = slot;
        cameraReset = true;
        blockFlags[slot] = 0;
        animTick = 28;
        clearInput();
        if (cursorState == null) {
            (cursorState = new int[4])[1] = -1;
        }
        eventsEnabled = false;
        cursorSprite.offsetX = 0;
        cursorSprite.offsetY = 0;
    }

    private static void stopSlot(int slot) {
        cameraReset = false;
        blockFlags[slot] = -2;
        animTick = 0;
        for (int idx = 0; idx < extraCount; idx++) {
            extraEntities[idx] = null;
        }
        extraCount = 0;
    }

    public static int indexOfId(int id) {
        for (int idx = 0; idx < blockIds.length; idx++) {
            if (blockIds[idx] == id) {
                return idx;
            }
        }
        return -1;
    }

    public static boolean isAnySlotActive() {
        if (gameOver) {
            return false;
        }
        if (blockFlags != null) {
            for (int idx = 0; idx < blockFlags.length; idx++) {
                if (blockFlags[idx] >= 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
