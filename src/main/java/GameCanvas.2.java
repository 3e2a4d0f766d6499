import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends Canvas implements Balance, Runnable {

    private static TextFont font;
    public static TextFont[] sprites;
    public static int pendingStatus;
    public static int coins;
    private static Graphics graphics;
    private long startTime2;
    private static int frameDelay;
    public static int gameState2;
    private static int menuId;
    public static int stateTicks;
    public static long keyMask;
    public static boolean inputPending;
    public static int cameraX;
    public static int lastMode;
    public static int pageIndex;
    public static int cursor2;
    public static int sleepCounter;
    public static int actionCounter;
    public static int stackDepth;
    public static int[] keyStack;
    public static int[] cellFlags;
    public static int entityId;
    public static int flags;
    public static Actor player;
    public static Actor activeRegion;
    private static boolean transitioning;
    private static TextFont titleImage;
    private static boolean needsRedraw;
    private static int[] touchArea;
    private static long stateStartTime;
    private static TextFont logoImage;
    private static long pressStartTime;
    static int[] levelTypes;
    public static int currentLevel;
    private static int[] levelCounts;
    public static boolean cheatEnabled;
    static int lastCode;
    public static int[][] animationTable;
    public static int counter;
    private static int bestScore;
    private static byte flagBits;
    public static int[] counters;
    public static boolean timerActive;
    public static long timerMark;
    private static int menuCount;
    private static int menuVariant;
    private static Actor[] panels;
    public static int levelIndex;
    private static int curState;
    public static int selectedItem;
    private static int[][] menuTableMain;
    private static int[][] menuTable;
    private static int[][] menuTableAlt;
    public static boolean painted;
    private static int savedSelection;
    private static int savedScroll;
    public static boolean bloodEnabled;
    public static int scrollPosX;
    public static int scrollTarget;
    private static Actor playerSprite;
    private static Actor enemySprite;
    public static byte colorA;
    public static byte colorB;
    private static byte colorC;
    private static byte colorD;
    public static boolean redrawFlag;
    public static int statusFlag;
    private static int colorE;
    public static Actor playerRef;
    public static boolean hasMenu;
    public static Actor sprite2;
    public static int saveCount;
    public static Actor[] spriteList;
    private static int[] randomTable;
    private static int cursorPos;
    private static boolean waitingFlag;
    private static boolean exitFlag;
    public static Actor activeSprite;
    static byte[] saveData;
    private static int saveSlot;
    private static int pendingAction;
    private static int nextAction;
    private static int currentAction;
    static int frameCounterA;
    static int frameCounterB;
    private static int prevActionA;
    private static int prevActionB;
    private static int lastAction;
    private static int actionRepeat;
    private static int[] levelLimits;
    private static int worldIndex;
    private static int scrollY;
    private static String titleText;
    private static int scrollStep;
    private static int scrollHeight;
    private static int scrollReset;
    private static boolean soundStateChanged;
    private static boolean soundToggleA;
    private static boolean soundToggleB;
    private static int resetCounter;
    private static Actor introSprite;
    private static boolean restorePending;
    public static int subState;
    private static int messageIndex;
    private static int messageCount;
    private static String[] messages;
    public static int pendingMenu;
    static int lockedKey;
    private static int textScrollX;
    private static int lastScrollX;
    private static Graphics cachedGraphics = null;
    static MIDlet midlet;

    public final void paint(Graphics graphics) {
        try {
            GameCanvas.graphics = graphics;
            Actor.graphics = graphics;
            stateTicks++;
            switch (gameState2) {
            case 0:
                GameCanvas.graphics.setClip(0, 0, 128, 160);
                GameCanvas.graphics.setColor(0);
                fillRect(GameCanvas.graphics, 0, 0, 128, 160);
                try {
                    if (titleImage == null) {
                        openResource("/5");
                    }
                    titleImage = loadSprite(29);
                    titleImage.setOrigin(0, -1, -1);
                    titleImage.prepare();
                    closeAndCollect();
                } catch (Exception e) {
                }

                if (inputPending) {
                    GameCanvas.graphics.setColor(0);
                    fillRect(GameCanvas.graphics, 0, 0, 128, 160);
                }

                titleImage.drawFrame(GameCanvas.graphics, 0, 64, 82, 0);
                if (stateStartTime == 0L) {
                    stateStartTime = System.currentTimeMillis();
                }

                setScreen(1);
                break;
            case 1:
                GameCanvas.graphics.setClip(0, 0, 128, 160);
                selectedItem = 0;
                if (inputPending) {
                    stateStartTime = System.currentTimeMillis() - 2000L;
                    setScreen(1);
                }

                GameCanvas.graphics.setColor(0);
                fillRect(GameCanvas.graphics, 0, 0, 128, 160);
                titleImage.drawFrame(GameCanvas.graphics, 0, 64, 82, 0);
                if (needsRedraw) {
                    needsRedraw = false;
                }

                cachedGraphics = GameCanvas.graphics;
                if (stateTicks == 1) {
                    sprites = new TextFont[30];
                    loadMapData();
                } else if (stateTicks == 2) {
                    loadAssetTable(0);
                } else if (stateTicks != 3 && stateTicks >= 4 && !inputPending && System.currentTimeMillis() - stateStartTime > 3000L) {
                    setScreen(26);
                }

                System.gc();
                break;
            case 2:
                if (gameState2 == 2 && menuId == 7 && System.currentTimeMillis() - pressStartTime >= 1000L) {
                    if (soundToggleA) {
                        playTrack(0, false);
                    }

                    pressStartTime = 0L;
                }

                if (inputPending) {
                    needsRedraw = true;
                }

                if (!transitioning) {
                    if (needsRedraw) {
                        touchArea[0] = -1;
                        touchArea[1] = 0;
                        touchArea[2] = 0;
                        if (menuId != 35) {
                            drawBackground(1);
                        } else {
                            logoImage.drawFrame(GameCanvas.graphics, 0, 64, 80, 0);
                        }

                        GameCanvas.font.setStyle(0);
                        int menuIndex;
                        int posX;
                        int posY;
                        if (curState == 9 || curState == 8) {
                            menuIndex = curState;
                            posX = 64;
                            posY = 80;
                        } else {
                            menuIndex = curState;
                            posX = 64;
                            if (curState == 2) {
                                posY = 50;
                            } else if (curState == 4) {
                                posY = 80;
                            } else if (curState == 0 || curState == 3 || curState == 6 || curState == 7) {
                                posY = 65;
                            } else if (curState == 8) {
                                posY = 60;
                            } else {
                                posY = 70;
                            }
                        }

                        prepareLevelTiles(menuIndex, posX, posY);
                        GameCanvas.font.setStyle(0);
                        needsRedraw = false;
                    }

                    if (isKeyDown(16388) || isKeyDown(33024) || isKeyDown(32) || isKeyDown(131072) || isKeyDown(262144) || isKeyDown(65536)) {
                        needsRedraw = true;
                    }
                }

                if (!transitioning) {
                    int levelEnd = levelCounts[levelIndex] - 1 < levelLimits[worldIndex + 1] ? levelCounts[levelIndex] : levelLimits[worldIndex + 1];
                    moveCursor(curState == 2 ? levelEnd - levelLimits[worldIndex] : menuTable[curState].length);
                } else {
                    handleMenuInput();
                }

                handleInput(curState);
                break;
            case 5: {
                if (needsRedraw) {
                    needsRedraw = false;
                    drawBackground(menuId == 14 ? -1 : 1);
                    updateLevelFlags(999);
                    GameCanvas.font.setStyle(3);
                    GameCanvas.font.drawText(GameCanvas.graphics, readAssetString(0, 5), 64, 15, 17);
                    GameCanvas.font.setStyle(3);
                    GameCanvas.font.drawString(GameCanvas.graphics, readAssetString(0, 32 + selectedItem), 64, 88, 3);
                    GameCanvas.font.drawString(GameCanvas.graphics, (new StringBuffer()).append(selectedItem + 1).append(" / ").append(11).toString(), 64, 155, 33);
                    GameCanvas.font.setStyle(0);
                    drawBanner(readAssetString(0, 17), null);
                }

                if (isKeyDown(8256) || isKeyDown(4112) || isKeyDown(131072)) {
                    needsRedraw = true;
                }

                int index;
                if (isKeyDown(8256)) {
                    index = ++selectedItem % 11;
                    selectedItem = index;
                    play(8);
                } else if (isKeyDown(4112)) {
                    if (selectedItem <= 0) {
                        index = 10;
                    } else {
                        index = selectedItem - 1;
                        selectedItem = index;
                    }

                    selectedItem = index;
                    play(8);
                }

                if (isKeyDown(131072)) {
                    setScreen(menuId);
                    play(10);
                    selectedItem = savedSelection;
                    cursorPos = savedScroll;
                }
                break;
            }
            case 6:
            case 20:
                drawMenu();
                break;
            case 7: {
                Notifier.draw(GameCanvas.graphics);
                int key = 0;
                if (isKeyDown(16388)) {
                    key = 21;
                } else if (isKeyDown(33024)) {
                    key = 32;
                } else if (isKeyDown(4112)) {
                    key = 23;
                } else if (isKeyDown(8256)) {
                    key = 24;
                } else if (isKeyDown(131072)) {
                    key = 26;
                } else if (isKeyDown(327712)) {
                    key = 25;
                }

                if (Notifier.handleKey(key)) {
                    if (pressStartTime == 0L) {
                        pressStartTime = System.currentTimeMillis();
                    }

                    setScreen(2);
                }
                break;
            }
            case 8:
                updateGame();
                break;
            case 9: {
                drawProgressBarFrame(GameCanvas.graphics, 0, 0, 128, 160);
                GameCanvas.graphics.setColor(0);
                fillRect(GameCanvas.graphics, 0, 0, 128, 160);
                GameCanvas.graphics.setColor(16711680);
                GameCanvas.font.setStyle(3);
                GameCanvas.font.setStyle(3);
                if (stateTicks <= 45) {
                    GameCanvas.font.drawText(GameCanvas.graphics, readAssetString(0, 24), 64, 10, 17);
                }

                panels[2].posX = 64;
                panels[2].posY = 45;
                panels[2].setState(1);
                panels[2].draw(0, 0);
                panels[2].advanceFrame();
                if (stateTicks <= 45) {
                    drawProgressBar(stateTicks);
                } else if (stateTicks % 10 < 5) {
                    GameCanvas.font.drawText(GameCanvas.graphics, readAssetString(0, 8), 64, 140, 17);
                }

                drawProgressBarFrame(GameCanvas.graphics, 0, 32, 128, scrollHeight - 10);
                if (titleText == null) {
                    titleText = readAssetString(0, 79 + currentLevel);
                }

                boolean scrolledOut = drawScrollText(GameCanvas.graphics, titleText, scrollY, scrollHeight);
                scrollY -= scrollStep;
                if (scrolledOut) {
                    scrollY = scrollReset;
                }

                FontBase.selectionStart = -1;
                FontBase.selectionEnd = -1;
                if (isFinishedCheck(stateTicks) && isKeyDown(65568)) {
                    play(9);
                    writeByte(saveData, 6, 1);
                    writeByte(saveData, 19 + levelIndex, currentLevel << 4 | saveData[19 + levelIndex] & 15);
                    syncSaveData(true);
                    writeShort(saveData, 22, (short) 0);
                    colorA = colorC;
                    colorB = colorD;
                    statusFlag = colorE;
                    Actor.stats[1] = colorA;
                    resetCamera();
                    setupButtons();
                    scrollTarget = 80;
                    scrollPosX = 0;
                    lastScrollX = 0;
                    setScreen(8);
                    layoutSprites(currentLevel);
                    if (currentLevel == 5) {
                        Actor.spawnRate = 3;
                        Actor.spawnCount = 3;
                    } else {
                        Actor.spawnRate = Actor.frameTableA[levelIndex];
                        Actor.spawnCount = Actor.frameTableB[levelIndex];
                    }

                    releaseImages();
                    titleText = null;
                }

                System.gc();
                break;
            }
            case 12:
            case 13:
                drawPauseScreen();
                break;
            case 14:
                restorePending = true;
                if (!transitioning) {
                    if (inputPending) {
                        needsRedraw = true;
                    }

                    if (needsRedraw) {
                        drawBackground(-1);
                        font.setStyle(0);
                        prepareLevelTiles(1, 64, 15);
                        needsRedraw = false;
                    }

                    if (isKeyDown(16388) || isKeyDown(33024) || isKeyDown(32) || isKeyDown(131072) || isKeyDown(262144) || isKeyDown(65536)) {
                        needsRedraw = true;
                    }
                }

                if (transitioning) {
                    handleMenuInput();
                }

                if (pendingAction != 0) {
                    stateTicks = 0;
                }

                if (!transitioning) {
                    moveCursor(menuTable[1].length);
                }

                handleInput(1);
                break;
            case 15:
                updateScreen();
                break;
            case 18:
                if (inputPending) {
                    needsRedraw = true;
                }

                if (needsRedraw) {
                    GameCanvas.graphics.setClip(0, 0, 128, 160);
                    needsRedraw = false;
                } else {
                    GameCanvas.graphics.setClip(0, 132, 128, 10);
                }

                try {
                    if (logoImage == null) {
                        openResource("/4");
                        logoImage = loadSprite(0);
                        logoImage.setOrigin(0, -1, -1);
                        logoImage.prepare();
                        closeAndCollect();
                    }
                } catch (Exception e) {
                    e.toString();
                }

                logoImage.drawFrame(GameCanvas.graphics, 2, 64, 80, 0);
                GameCanvas.font.drawText(GameCanvas.graphics, "\u00A9 2013 Acme Studio", 64, 149, 17);
                GameCanvas.font.setStyle(3);
                if (stateTicks % 10 > 5) {
                    GameCanvas.font.drawText(GameCanvas.graphics, readAssetString(0, 8), 64, 132, 17);
                }

                if (isKeyDown(65568)) {
                    playTrack(9, false);
                    setScreen(2);
                }
                break;
            case 19:
                GameCanvas.font.setStyle(0);
                if (stateTicks % 10 < 5) {
                    GameCanvas.font.drawString(GameCanvas.graphics, readAssetString(0, 56), 64, 120, 17);
                }

                drawBanner(readAssetString(0, 17), readAssetString(0, 16));
                if (isKeyDown(327712)) {
                    if (levelLimits[selectedItem] < levelCounts[levelIndex]) {
                        worldIndex = selectedItem;
                        selectedItem = 0;
                        setScreen(2);
                        curState = 2;
                    }
                } else if (isKeyDown(131072)) {
                    setScreen(2);
                } else if (isKeyDown(4112) && selectedItem > 0) {
                    --selectedItem;
                } else if (isKeyDown(8256) && selectedItem < 2 && levelCounts[levelIndex] > levelLimits[selectedItem + 1]) {
                    ++selectedItem;
                }
                break;
            case 21:
                if (isKeyDown(131072) || isKeyDown(327712) || isKeyDown(lockedKey) && lockedKey != -1) {
                    needsRedraw = true;
                }

                if (needsRedraw) {
                    needsRedraw = false;
                    GameCanvas.graphics.setClip(0, 0, 128, 160);
                    if (restorePending) {
                        drawGame();
                        if (activeSprite != null) {
                            activeSprite.update();
                        }

                        restorePending = false;
                    }

                    switch (subState) {
                    case 0:
                    case 4:
                    case 5: {
                        GameCanvas.graphics.setColor(0);
                        fillRect(GameCanvas.graphics, 0, 0, 128, 30);
                        GameCanvas.graphics.setColor(5100522);
                        sprites[16].drawFrame(GameCanvas.graphics, 9, 64, 30, 0);
                        int textHeight = GameCanvas.font.measureWidth(messages[0]);
                        int boxY = 160 - textHeight - 13 - 5;
                        GameCanvas.graphics.setColor(0);
                        fillRect(GameCanvas.graphics, 0, boxY - 3, 128, 160 - textHeight);
                        drawBar(boxY - 1, textHeight + 5);
                        GameCanvas.font.setStyle(3);
                        String message = messages[0];
                        short[] lines = GameCanvas.font.wrapText(message, 124);
                        GameCanvas.font.drawWrapped(GameCanvas.graphics, message, lines, 64, boxY + (textHeight >> 1), textScrollX, 3, 3);
                        if (stateTicks % 10 < 5 && lockedKey == -1) {
                            int style = GameCanvas.font.getStyle();
                            GameCanvas.font.setStyle(0);
                            GameCanvas.font.drawText(GameCanvas.graphics, readAssetString(0, 8), 64, 145, 17);
                            GameCanvas.font.setStyle(style);
                        }

                        if (isKeyDown(65568) && lockedKey == -1 || isKeyDown(lockedKey) && lockedKey != -1) {
                            if (isKeyDown(lockedKey) && lockedKey != -1 && activeSprite != null) {
                                activeSprite = null;
                            }

                            if (textScrollX >= lines[0] - 3) {
                                textScrollX = 0;
                                subState = -1;
                                setScreen(8);
                            } else {
                                short lineCount = lines[0];
                                if (textScrollX < lineCount - 3) {
                                    textScrollX += 3;
                                }

                                playTrack(8, false);
                            }

                            needsRedraw = true;
                        }
                        break;
                    }
                    case 1:
                    case 2:
                    case 3: {
                        drawProgressBarFrame(GameCanvas.graphics, 0, 0, 128, 160);
                        int textHeight = GameCanvas.font.measureWidth(messages[messageIndex]);
                        introSprite.setState(22);
                        GameCanvas.graphics.setColor(0);
                        fillRect(GameCanvas.graphics, 0, 160 - textHeight, 128, textHeight);
                        drawBar(0, textHeight + 5);
                        introSprite.draw(0, 0);
                        GameCanvas.font.setStyle(3);
                        String message = messages[messageIndex];
                        short[] lines = GameCanvas.font.wrapText(message, 88);
                        GameCanvas.font.drawWrapped(GameCanvas.graphics, message, lines, 30, 0, textScrollX, 3, 20);
                        if (stateTicks % 10 < 5) {
                            int style = GameCanvas.font.getStyle();
                            GameCanvas.font.setStyle(0);
                            GameCanvas.font.setStyle(style);
                        }

                        if (isKeyDown(65568)) {
                            playTrack(8, false);
                            if (messageIndex < messageCount && textScrollX >= lines[0] - 3) {
                                ++messageIndex;
                                textScrollX = 0;
                            } else {
                                short lineCount = lines[0];
                                if (textScrollX < lineCount - 3) {
                                    textScrollX += 3;
                                }
                            }

                            needsRedraw = true;
                        }

                        if (waitingFlag && isKeyDown(131072)) {
                            exitFlag = true;
                            messageIndex = messageCount;
                            waitingFlag = false;
                            resetSound();
                            setScreen(8);
                            playTrack(9, false);
                            break;
                        }

                        if (waitingFlag) {
                            drawBanner(readAssetString(0, 19), "");
                        }

                        if (messageIndex == messageCount) {
                            if (subState == 1) {
                                if (currentLevel == 6) {
                                    currentLevel = 0;
                                    resetLevel();
                                    setScreen(2);
                                    break;
                                }

                                setScreen(8);
                                break;
                            }

                            if (subState == 3) {
                                setScreen(15);
                                break;
                            }

                            if (waitingFlag) {
                                waitingFlag = false;
                            } else if (pendingMenu >= 0) {
                                selectSlot(pendingMenu);
                            } else if (Actor.target != null && Actor.target.kind2 == 21 && Actor.target.state == 0) {
                                Actor.target.setState(0);
                            }

                            setScreen(8);
                        }
                        break;
                    }
                    default:
                        break;
                    }

                    redrawFlag = true;
                }

                if (lockedKey == -1) {
                    GameCanvas.graphics.setColor(0);
                    fillRect(GameCanvas.graphics, 119, 2, 8, 8);
                    if (stateTicks % 10 > 5) {
                        sprites[16].drawFrameEx(GameCanvas.graphics, 14, 0, 120, 3, 0, 0, 0);
                    }
                } else {
                    GameCanvas.graphics.setColor(0);
                    fillRect(GameCanvas.graphics, 119, 2, 8, 8);
                }

                if (isKeyDown(262144)) {
                    selectedItem = 0;
                    setScreen(14);
                }

                GameCanvas.graphics.setClip(0, 153, 11, 7);
                sprites[16].drawFrame(GameCanvas.graphics, 13, 11, 158, 0);
                sprites[16].drawFrame(GameCanvas.graphics, 13, 11, 158, 0);
                GameCanvas.graphics.setClip(0, 0, 128, 160);
                break;
            case 23:
                if (titleImage != null) {
                    titleImage = null;
                }

                if (isKeyDown(16388) || isKeyDown(33024)) {
                    needsRedraw = true;
                }

                if (needsRedraw) {
                    drawBackground(1);
                    moveCursor(menuTable[5].length);
                    prepareLevelTiles(5, 64, 90);
                    GameCanvas.graphics.setClip(0, 0, 128, 160);
                    GameCanvas.font.setStyle(3);
                    GameCanvas.font.drawString(GameCanvas.graphics, readAssetString(0, 20), 64, 66, 3);
                    needsRedraw = false;
                }

                if (isKeyDown(327712)) {
                    if (selectedItem == 0) {
                        soundStateChanged = true;
                        soundToggleA = true;
                        soundToggleB = true;
                        playTrack(9, false);
                    } else {
                        soundStateChanged = false;
                        soundToggleA = false;
                        soundToggleB = false;
                    }

                    setScreen(32);
                    stateTicks = 0;
                }
                break;
            case 24:
            case 25:
                drawMenu();
                break;
            case 26:
                GameCanvas.graphics.setClip(0, 0, 128, 160);
                GameCanvas.graphics.setColor(0);
                font.setStyle(3);
                if (stateTicks == 1 || stateTicks == 16 || stateTicks == 24) {
                    GameCanvas.graphics.setColor(0);
                    fillRect(GameCanvas.graphics, 0, 0, 128, 160);
                    stateStartTime = System.currentTimeMillis();
                }

                if (inputPending) {
                    needsRedraw = true;
                    GameCanvas.graphics.setColor(0);
                    stateStartTime = System.currentTimeMillis() - 1000L;
                    fillRect(GameCanvas.graphics, 0, 0, 128, 160);
                    if (stateTicks == 1 || stateTicks == 16) {
                        --stateTicks;
                    }

                    if (stateTicks < 16) {
                        titleImage.drawFrame(GameCanvas.graphics, 1, 64, 80, 0);
                        font.setStyle(4);
                        font.drawString(GameCanvas.graphics, readAssetString(0, 126), 64, 115, 3);
                    }
                }

                if (stateTicks < 16) {
                    if (stateTicks == 1 || needsRedraw) {
                        fillRect(GameCanvas.graphics, 0, 0, 128, 160);

                        try {
                            if (titleImage == null) {
                                openResource("/5");
                                titleImage = loadSprite(29);
                                titleImage.setOrigin(0, -1, -1);
                                titleImage.prepare();
                                closeAndCollect();
                            }
                        } catch (Exception e) {
                            e.toString();
                        }

                        titleImage.drawFrame(GameCanvas.graphics, 1, 64, 80, 0);
                        font.setStyle(4);
                        font.drawString(GameCanvas.graphics, readAssetString(0, 126), 64, 115, 3);
                        needsRedraw = false;
                        loadData();
                    }

                    if (stateTicks == 2) {
                        try {
                            loadAndReset(9);
                            openResource("/6");
                            sprites[25] = loadSprite(25);
                            sprites[25].initLayers(2);
                            closeAndCollect();
                            TextFont.allocateSlot(2, 10);
                            createPanels();
                        } catch (Exception e) {
                            e.toString();
                        }
                    }

                    // Hold the splash for at least three seconds
                    if (stateTicks == 15 && System.currentTimeMillis() - stateStartTime < 3000L) {
                        --stateTicks;
                    }
                } else {
                    setScreen(23);
                }
                break;
            case 27:
                GameCanvas.graphics.setClip(0, 0, 128, 160);
                GameCanvas.graphics.setColor(0);
                fillRect(GameCanvas.graphics, 0, 0, 128, 160);
                font.setStyle(3);
                font.drawString(GameCanvas.graphics, readAssetString(0, 55), 64, 80, 3);
                drawBanner("", readAssetString(0, 16));
                if (isKeyDown(262144)) {
                    if (Notifier.isReady()) {
                        setFlag(512);
                        writeInt(saveData, 15, saveSlot);
                        syncSaveData(true);
                        setScreen(7);
                        Notifier.show((new StringBuffer()).append(readAssetString(0, 24)).append("...").toString());
                    } else {
                        setScreen(2);
                    }
                }
                break;
            case 30:
            case 301:
            case 302:
                drawMenuScreen();
                break;
            case 32:
                try {
                    if (stateTicks == 2) {
                        saveData[8] = 1;
                        syncSaveData(false);
                        levelIndex = saveData[8];
                        saveSlot = readInt(saveData, 15);
                        bestScore = readInt(saveData, 10);
                        coins = readInt(saveData, 63);
                        flagBits = saveData[14];
                        levelCounts[0] = (saveData[19] & 15) + 1;
                        levelCounts[1] = (saveData[20] & 15) + 1;
                        levelCounts[2] = (saveData[21] & 15) + 1;
                    } else if (stateTicks == 3) {
                        if (levelCounts[1] >= 6 && isFlagClear(256)) {
                            setFlag(256);
                        }

                        if (isGroupSolved(0) && isFlagClear(64)) {
                            setFlag(64);
                        }

                        if (isGroupSolved(1) && isFlagClear(128)) {
                            setFlag(128);
                        }

                        if (isGroupSolved(2) && isFlagClear(32)) {
                            setFlag(32);
                        }

                        writeInt(saveData, 15, saveSlot);
                        loadAssetTable(8);
                    } else if (stateTicks == 4) {
                        openResource("/1");
                        seekTo(0);
                        randomTable = new int[256];

                        for (int i = 0; i < 256; ++i) {
                            randomTable[i] = readStreamInt();
                        }

                        closeAndCollect();
                        String bloodProperty;
                        bloodEnabled = (bloodProperty = ((MIDlet) GloftDIH5.instance).getAppProperty("HAS-BLOOD")) == null ? false
                                : bloodProperty.equals("1");

                        Notifier.init(GloftDIH5.instance, GloftDIH5.gameCanvas);
                        if (!Notifier.isReady()) {
                            menuTable = menuTableAlt;
                        } else {
                            menuTable = menuTableMain;
                        }

                        // Without URL support the main menu loses its first entry
                        String urlSupport;
                        if ((urlSupport = midlet.getAppProperty("URL-SUPPORT")) == null || urlSupport.equals("0")) {
                            boolean hasUrlItem = false;

                            for (int i = 0; i < menuTable[1].length; ++i) {
                                if (menuTable[1][i] == 111) {
                                    hasUrlItem = true;
                                }
                            }

                            if (hasUrlItem) {
                                int[] items = new int[menuTable[1].length - 1];

                                for (int i = 0; i < menuTable[1].length; ++i) {
                                    if (i < menuTable[1].length - 1) {
                                        items[i] = menuTable[1][i + 1];
                                    }
                                }

                                menuTable[1] = items;
                            }
                        }
                    } else if (stateTicks == 6) {
                        loadData();
                    } else if (stateTicks == 8) {
                        openResource("/6");
                        sprites[16] = loadSprite(16);
                        sprites[16].initLayers(2);
                        TextFont.allocateSlot(2, 10);
                        closeAndCollect();
                    } else if (stateTicks == 10) {
                        introSprite = new Actor();
                        introSprite.sprite = sprites[16];
                        introSprite.posX = 10;
                    } else if (stateTicks > 10 && stateTicks < 34) {
                        (new StringBuffer()).append("Load sound: ").append(stateTicks - 11).toString();
                        if (stateTicks == 11) {
                            loadTrack(stateTicks - 11, true, false);
                        } else if (stateTicks == 33) {
                            loadTrack(stateTicks - 11, false, true);
                        } else {
                            loadTrack(stateTicks - 11, false, false);
                        }
                    } else if (stateTicks > 34) {
                        stateTicks = 0;
                        setScreen(18);
                        if (soundToggleA) {
                            playTrack(0, false);
                        }
                    }
                } catch (Exception e) {
                    e.toString();
                }

                if (stateTicks > 0) {
                    GameCanvas.graphics.setColor(0);
                    fillRect(GameCanvas.graphics, 0, 0, 128, 160);
                    GameCanvas.graphics.setColor(16777215);
                    drawRect(GameCanvas.graphics, 0, 138, 127, 6);
                    GameCanvas.graphics.setColor(0);
                    fillRect(GameCanvas.graphics, 1, 139, 125, 5);
                    GameCanvas.graphics.setColor(16711680);
                    fillRect(GameCanvas.graphics, 1, 139, 126 * stateTicks / 34, 5);
                    font.setStyle(3);
                    font.setStyle(3);
                    font.drawText(GameCanvas.graphics, readAssetString(0, 24), 64, 10, 17);
                }
                break;
            case 33:
                updateStatus();
                break;
            case 34:
                drawPauseMenu();
                break;
            case 35:
                drawScreen();
                break;
            case 37:
            case 38:
                if (gameState2 == 38) {
                    if (needsRedraw) {
                        needsRedraw = false;
                        drawBackground(-1);
                        drawStatsTable(currentLevel);
                        drawBanner(readAssetString(0, 17), null);
                    }

                    if (isKeyDown(131072)) {
                        setScreen(menuId);
                        playTrack(10, false);
                    }
                } else {
                    if (needsRedraw) {
                        needsRedraw = false;
                        drawBackground(-1);
                        drawStatsTable(selectedItem);
                        GameCanvas.font.drawString(GameCanvas.graphics, readAssetString(0, 105 + selectedItem), 64, 155, 33);
                        if (levelCounts[levelIndex] > 1) {
                            sprites[25].drawFrameEx(GameCanvas.graphics, 2, 0, 24, 153, 0, 0, 0);
                            sprites[25].drawFrameEx(GameCanvas.graphics, 3, 0, 104, 153, 0, 0, 0);
                        }

                        drawBanner(readAssetString(0, 17), null);
                    }

                    if (isKeyDown(8256) || isKeyDown(4112) || isKeyDown(131072)) {
                        needsRedraw = true;
                    }

                    int index;
                    if (isKeyDown(8256) && levelCounts[levelIndex] > 0) {
                        index = ++selectedItem % levelCounts[levelIndex];
                        selectedItem = index;
                        index = selectedItem < 6 ? selectedItem : 0;
                        selectedItem = index;
                        playTrack(8, false);
                    } else if (isKeyDown(4112) && levelCounts[levelIndex] > 0) {
                        if (selectedItem <= 0) {
                            index = levelCounts[levelIndex] - 1;
                        } else {
                            index = selectedItem - 1;
                            selectedItem = index;
                        }

                        selectedItem = index;
                        index = index < 6 ? selectedItem : 5;
                        selectedItem = index;
                        playTrack(8, false);
                    }

                    if (isKeyDown(131072)) {
                        setScreen(menuId);
                        playTrack(10, false);
                        selectedItem = 0;
                        cursorPos = 0;
                        curState = 9;
                    }
                }
                break;
            case 39:
            case 40:
                if (gameState2 == 40) {
                    if (needsRedraw) {
                        needsRedraw = false;
                        drawBackground(-1);
                        font.setStyle(3);
                        font.drawText(GameCanvas.graphics, readAssetString(0, 113 + selectedItem), 64, 20, 17);
                        short[] lines = font.wrapText(readAssetString(0, 117 + selectedItem), 112);
                        font.drawWrapped(GameCanvas.graphics, readAssetString(0, 117 + selectedItem), lines, 64, 80, 0, 999, 3);
                        drawBanner(readAssetString(0, 17), null);
                    }

                    if (isKeyDown(131072)) {
                        setScreen(menuId);
                        playTrack(10, false);
                    }
                } else {
                    if (needsRedraw) {
                        needsRedraw = false;
                        drawBackground(-1);
                        font.setStyle(3);
                        font.drawText(GameCanvas.graphics, readAssetString(0, 112), 64, 20, 17);
                        prepareLevelTiles(10, 79, 55);
                        drawBanner(readAssetString(0, 17), readAssetString(0, 16));
                    }

                    if (isKeyDown(16388) || isKeyDown(33024) || isKeyDown(32) || isKeyDown(131072) || isKeyDown(262144) || isKeyDown(65536)) {
                        needsRedraw = true;
                    }

                    moveCursor(menuTable[10].length);
                    if (isKeyDown(327712)) {
                        if (!isGroupSolved(selectedItem)) {
                            setScreen(40);
                        } else {
                            if (isFlagSet(selectedItem)) {
                                setOptionFlag((byte) selectedItem, false);
                            } else {
                                setOptionFlag((byte) selectedItem, true);
                            }

                            if (selectedItem == 2) {
                                byte previous = colorA;
                                colorA = 60;
                                Actor.stats[1] = Actor.stats[1] * colorA / previous;
                                if (colorA == 60) {
                                    if (pendingStatus == 0 && currentLevel == 4) {
                                        playerSprite.setState(19);
                                    } else if (currentLevel == 1) {
                                        playerSprite.setState(20);
                                    } else {
                                        playerSprite.setState(1);
                                    }

                                    if (isFlagSet(2)) {
                                        enemySprite.setState(15);
                                    } else {
                                        enemySprite.setState(17);
                                    }
                                } else {
                                    playerSprite.setState(3);
                                    if (isFlagSet(2)) {
                                        enemySprite.setState(16);
                                    } else {
                                        enemySprite.setState(10);
                                    }
                                }
                            }
                        }

                        playTrack(9, false);
                    } else if (isKeyDown(131072)) {
                        setScreen(14);
                        selectedItem = savedSelection;
                        cursorPos = savedScroll;
                        play(10);
                    }
                }
                break;
            case 41:
                font.setStyle(3);
                if (needsRedraw) {
                    needsRedraw = false;
                    drawBackground(-1);
                    menuVariant = 0;
                    if (isGroupSolved(0) && isFlagClear(256)) {
                        setFlag(256);
                        menuVariant = 0;
                    } else if (isGroupSolved(2) && isFlagClear(128)) {
                        setFlag(128);
                        menuVariant = 2;
                    } else if (isGroupSolved(1) && isFlagClear(64)) {
                        setFlag(64);
                        menuVariant = 1;
                    }

                    writeInt(saveData, 15, saveSlot);
                    drawBanner(null, readAssetString(0, 61));
                }

                drawBackground(-1);
                font.drawString(GameCanvas.graphics, readAssetString(0, 125), 64, 13, 3);
                font.drawString(GameCanvas.graphics, readAssetString(0, 121 + menuVariant), 64, 42, 3);
                font.drawString(GameCanvas.graphics, readAssetString(0, 117 + menuVariant), 64, 107, 3);
                drawBanner(null, readAssetString(0, 61));
                if (isKeyDown(327712)) {
                    playTrack(9, false);

                    try {
                        Thread.sleep(700L);
                    } catch (Exception e) {
                    }

                    if (menuCount > 1) {
                        needsRedraw = true;
                        --menuCount;
                    } else {
                        menuCount = 0;
                        if (currentLevel < 6) {
                            setScreen(9);
                        } else {
                            currentLevel = 0;
                            selectedItem = 0;
                            setScreen(24);
                        }
                    }
                }
                break;
            case 42:
                if (needsRedraw) {
                    needsRedraw = false;
                    drawBackground(-1);
                    font.drawText(GameCanvas.graphics, readAssetString(0, 4), 64, 20, 17);
                    prepareLevelTiles(11, 64, 90);
                    drawBanner(readAssetString(0, 17), readAssetString(0, 16));
                }

                if (isKeyDown(16388) || isKeyDown(33024) || isKeyDown(32) || isKeyDown(131072) || isKeyDown(262144) || isKeyDown(65536)) {
                    needsRedraw = true;
                }

                moveCursor(menuTable[11].length);
                if (isKeyDown(131072)) {
                    setScreen(14);
                    selectedItem = savedSelection;
                    curState = 3;
                    cursorPos = savedScroll;
                    play(10);
                }

                if (isKeyDown(327712)) {
                    if (selectedItem == 0) {
                        if (soundToggleB) {
                            soundToggleB = false;
                        } else {
                            resetSound();
                            soundToggleB = true;
                            soundStateChanged = true;
                            if (isPlaying()) {
                                resetSound();
                            }

                            try {
                                Thread.sleep(700L);
                            } catch (Exception e) {
                            }

                            play(9);
                        }

                        stateTicks = 0;
                        if (!soundToggleA && !soundToggleB) {
                            soundStateChanged = false;
                            resetSound();
                            resetCounter = 0;
                        }
                    } else {
                        if (soundToggleA) {
                            resetSound();
                            soundToggleA = false;
                        } else {
                            soundToggleA = true;
                            soundStateChanged = true;
                            playAll();
                        }

                        stateTicks = 0;
                        if (!soundToggleA && !soundToggleB) {
                            soundStateChanged = false;
                            resetSound();

                            try {
                                Thread.sleep(700L);
                            } catch (Exception e) {
                            }

                            resetCounter = 0;
                        }
                    }
                }
                break;
            default:
                break;
            }

            GameCanvas.graphics = null;
            inputPending = false;
            if (pendingAction != 0) {
                lastAction = pendingAction;
                actionRepeat = 0;
            }

            ++actionRepeat;
            if (frameCounterA != currentAction) {
                frameCounterB = -1;
            }

            if (frameCounterA != 0) {
                ++frameCounterB;
            }

            frameCounterA = currentAction;
            pendingAction = nextAction;
            prevActionA = prevActionB;
            nextAction = 0;
            prevActionB = 0;
        } catch (Exception e) {
            e.toString();
        }

        // Sleep for the rest of the frame
        try {
            long now = System.currentTimeMillis();
            startTime2 = Math.min(startTime2, now);
            Thread.sleep(Math.max(1L, frameDelay - (now - startTime2)));
            startTime2 = System.currentTimeMillis();
        } catch (Exception e) {
        }
    }
}
