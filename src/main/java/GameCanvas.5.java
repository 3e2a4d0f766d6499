import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Balance, Runnable
{

    static int[] levelTypes;
    public static int currentLevel;
    private static int[] lockDigits;
    public static boolean cheatEnabled;
    static int lastCode;
    public static int[][] animationTable;
    public static int counter;
    private static int bitsValue;
    private static byte flagBits;
    public static int[] counters;
    private static int[] labelIds;
    private static int[][] rowTypes;
    private static int[][] rowTargets;
    private static final int[] thresholds;
    public static long startTime;
    private static boolean initialized;
    private static int menuCount;
    private static int[] musicTracks;
    private static Actor[] panels;
    public static int floor;
    private static int currentMenu;
    public static int cursor;
    private static int[][] actionTable;
    private static int pressedAction;
    private static boolean pendingLoad;
    public static boolean canContinue;
    public static boolean checkpointReached;
    private static int savedCursor;
    private static int savedCursor2;
    private static Actor buttonLeft;
    private static Actor buttonMid;
    private static Actor buttonRight;
    public static byte facingX;
    public static byte effectsLevel;
    private static byte cursorX;
    private static byte cursorY;
    public static int hover;
    public static boolean bannerDone;
    public static int bestScore;
    private static int cursorStep;
    private static Image offscreenImage;
    private static Graphics offscreenGraphics;
    private static boolean offscreenReady;
    public static Actor cursorSprite;
    public static Actor dialogEntity;
    private static int entityReadIndex;
    static byte[] saveData;
    private static int saveFlags2;
    private static int[] levelOffsets2;
    private static int levelIndex;
    private static boolean audioEnabled;
    private static boolean audioQueued;
    private static boolean audioFiltered;
    private static int queuedTrack;

    private static boolean isCellSet(int group, int slot)
    {
        if ((bitsValue & 1 << group * 3 + slot) != 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    private static boolean isGroupSolved(int group)
    {
        for (int slot = 0; slot < 6; slot++)
        {
            if (!isCellSet(slot, group))
            {
                return false;
            }
        }

        return true;
    }

    private static void setCell(int group, int slot)
    {
        bitsValue |= 1 << group * 3 + slot & 0xfffff;
    }

    private static void setFlag(byte flag, boolean on)
    {
        if (on)
        {
            flagBits |= 1 << flag & 0xff;
        } else
        {
            flagBits &= ~(1 << flag & 0xff);
        }
    }

    public static boolean isFlagSet(int flag)
    {
        if ((flagBits & 1 << flag) != 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public static void incrementCounter(int index)
    {
        counters[index]++;
    }

    private static void resetCounters()
    {
        for (int index = 0; index < 6; index++)
        {
            counters[index] = 0;
        }

    }

    private static void updateScreen()
    {
        int threshold = thresholds[floor];
        int counterList[] = counters;
        if (!initialized)
        {
            resetLevel();
            waitForAudio();
            initialized = true;
            writeInt(saveData, 63, coins);
            savedCoins = coins;
            if (threshold > readShort(saveData, 55 + floor * 12 + (currentLevel << 1)))
            {
                writeShort(saveData, 55 + floor * 12 + (currentLevel << 1), (short)threshold);
            }
            for (int slot = 0; slot < 3; slot++)
            {
                int unusedSlot = 0;
                if (rowTypes[currentLevel][slot] == 96)
                {
                    int coinsNow = coins;
                    int targetMasked = rowTargets[currentLevel][slot] & coinsNow;
                    int unusedMask = 0;
                    if (targetMasked == rowTargets[currentLevel][slot])
                    {
                        setCell(currentLevel, slot);
                    }
                } else
                if (rowTypes[currentLevel][slot] == 98)
                {
                    if (counters[2] / 1000 <= rowTargets[currentLevel][slot])
                    {
                        setCell(currentLevel, slot);
                    }
                } else
                if (rowTypes[currentLevel][slot] == 100 && counters[3] < rowTargets[currentLevel][slot])
                {
                    setCell(currentLevel, slot);
                }
            }

            currentLevel++;
            menuCount = 0;
            if (isGroupSolved(0) && hasSaveFlag(64))
            {
                menuCount++;
            }
            if (isGroupSolved(2) && hasSaveFlag(128))
            {
                menuCount++;
            }
            if (isGroupSolved(1) && hasSaveFlag(256))
            {
                menuCount++;
            }
            cursorX = facingX;
            cursorY = effectsLevel;
            cursorStep = bestScore;
            writeByte(saveData, 8, floor);
            writeInt(saveData, 15, saveFlags2);
            writeInt(saveData, 10, bitsValue);
            putByte(saveData, 14, flagBits);
            byte[] saveBytes = saveData;
            int lockIndex = 19 + floor;
            Object unusedObj = null;
            if ((saveBytes[lockIndex] & 0xf) < currentLevel)
            {
                (new StringBuffer()).append("SAVE WITH LOCK: ").append(currentLevel).toString();
                if (currentLevel != 6)
                {
                    writeByte(saveData, 19 + floor, currentLevel << 4 | currentLevel);
                } else
                {
                    writeByte(saveData, 19 + floor, currentLevel - 1 << 4 | currentLevel);
                }
            } else
            if (currentLevel != 6)
            {
                writeByte(saveData, 19 + floor, currentLevel << 4 | saveData[19 + floor] & 0xf);
            } else
            {
                writeByte(saveData, 19 + floor, currentLevel - 1 << 4 | saveData[19 + floor] & 0xf);
            }
            writeShort(saveData, 47, (short)facingX);
            writeShort(saveData, 49, (short)effectsLevel);
            writeShort(saveData, 51, (short)bestScore);
            writeShort(saveData, 39, (short)0);
            syncSaveData(true);
            int unusedSlot2 = 0;
            playTrack(1, false);
        }
        if (isKeyDown(327712))
        {
            menuDirty = true;
        }
        if (!transitioning)
        {
            if (menuDirty)
            {
                menuDirty = false;
                if (actionCounter == 1)
                {
                    cursorStep = bestScore;
                    writeShort(saveData, 51, (short)cursorStep);
                    resetLevel();
                }
                actionCounter = 25;
                graphics.setClip(0, 0, 128, 160);
                drawBackground(-1);
                font.setAnchor(3);
                font.drawTextCentered(graphics, readAssetString(0, 51), 64, 2, 17);
                font.setAnchor(4);
                int row = 0;
                int slot = 0;
                do
                {
                    if (slot >= 3)
                    {
                        break;
                    }
                    if (slot != 2 || currentLevel != 2)
                    {
                        font.setAnchor(1);
                        font.drawTextCentered(graphics, readAssetString(0, labelIds[slot]), 40, 30 + row * 14, 6);
                        if (isCellSet(currentLevel - 1, slot))
                        {
                            sprites[25].drawIcon(graphics, slot + 11, 10, 32 + row * 14, 6);
                        } else
                        {
                            sprites[25].drawIcon(graphics, slot + 14, 10, 32 + row * 14, 6);
                        }
                        row++;
                        int valueA = 0;
                        int valueB = 0;
                        String rowText = " ";
                        if (rowTypes[currentLevel - 1][slot] == 96)
                        {
                            int[][] targets = rowTargets;
                            int unusedLevel = currentLevel;
                        } else
                        if (rowTypes[currentLevel - 1][slot] == 98)
                        {
                            int elapsed = counters[2] / 1000;
                            int goal = rowTargets[currentLevel - 1][slot];
                            rowText = (new StringBuffer()).append(formatTime(elapsed)).append(" ( ").append(formatTime(goal)).append(" )").toString();
                        } else
                        if (rowTypes[currentLevel - 1][slot] == 100)
                        {
                            int count = counters[3];
                            int goal = rowTargets[currentLevel - 1][slot];
                            rowText = (new StringBuffer()).append(count).append(" ( ").append(goal).append(" )").toString();
                        }
                        font.setAnchor(3);
                        if (slot < 2)
                        {
                            font.drawTextRight(graphics, readAssetString(0, rowTypes[currentLevel - 1][slot] + 1), 0, 30 + row * 14 + 7, 6);
                        }
                        font.setAnchor(1);
                        font.drawTextRight(graphics, rowText, 127, 38 + row * 14 + 7, 10);
                        row++;
                        row++;
                    }
                    slot++;
                } while (true);
                for (int step = 1; step < 4; step++)
                {
                    if (currentLevel != 2)
                    {
                        int group = currentLevel > 2 ? currentLevel - 2 : currentLevel - 1;
                        int bitMask = coins & 1 << step - 1 + group * 3;
                        int unusedBit = 0;
                        if (bitMask == 0)
                        {
                            sprites[25].drawIcon(graphics, 17, step * 30, 134, 3);
                        } else
                        {
                            sprites[25].drawIcon(graphics, 18, step * 30, 134, 3);
                        }
                    }
                }

                drawBanner("", readAssetString(0, 16));
            }
        } else
        {
            waitForAudio();
            menuDirty = true;
            handleMenuInput();
        }
        if (isKeyDown(0x40000))
        {
            if (isPlaying())
            {
                waitForAudio();
            }
            playTrack(9, false);
            if (menuCount > 0)
            {
                setScreen(41);
                return;
            }
            if (currentLevel < 6)
            {
                setScreen(9);
                return;
            }
            currentLevel = 0;
            cursor = 0;
            setScreen(24);
        }
    }

    private static void drawProgressBarLocal(int value)
    {
        graphics.setColor(0xffffff);
        fillRect(graphics, 0, 140, 127, 7);
        graphics.setColor(0);
        fillRect(graphics, 2, 141, 123, 5);
        if (value > 0)
        {
            graphics.setColor(0xff0000);
            fillRect(graphics, 1, 141, (value * 125) / 45, 5);
            font.setAnchor(3);
        }
    }

    private static void layoutSpritesLocal(int index)
    {
        Actor.flagI = 0;
        if (index >= 0)
        {
            Actor.setReadyFlag();
        }
        Actor.counterG = 0;
        Actor.bestScore = 0;
        for (int step = 0; step <= index; step++)
        {
            Actor.setGlobalState(musicTracks[index]);
        }

        if (currentLevel == 8)
        {
            Actor.bestScore = (Actor.bestScore &= ~1) & ~4;
        }
        Actor.bestScore |= 2;
    }

    private static void drawScreenLocal()
    {
        coins = savedCoins;
        writeInt(saveData, 63, coins);
        setClipRect(graphics, 0, 0, 128, 160);
        graphics.setColor(0xe8b048);
        fillRect(graphics, 0, 0, 128, 160);
        font.setAnchor(3);
        font.drawTextCentered(graphics, readAssetString(0, 24), 64, 10, 17);
        graphics.setColor(0xff0000);
        if (actionCounter <= 45)
        {
            panels[2].posX = 64;
            panels[2].posY = 45;
            panels[2].setState(1);
            panels[2].draw(0, 0);
            panels[2].advanceFrame();
            drawProgressBarLocal(actionCounter);
        } else
        {
            setScreen(2);
        }
        try
        {
            if (actionCounter == 2)
            {
                resetLevel();
            }
            if (actionCounter == 4 && helpImage == null)
            {
                loadMapSprite();
            }
        }
        catch (Exception ex)
        {
        }
        return;
    }

    private static void createPanelsLocal()
    {
        try
        {
            for (int index = 0; index < 4; index++)
            {
                panels[index] = new Actor();
                panels[index].sprite = sprites[25];
                if (index == 1)
                {
                    panels[1].setState(0);
                }
            }

        }
        catch (Exception ex)
        {
            ex.toString();
        }
    }

    private static void handleInputLocal(int key)
    {
        if (transitioning)
        {
            if (isKeyDown(0x20000))
            {
                if (confirmPending)
                {
                    return;
                }
                transitioning = false;
                actionCounter = 0;
                cursor = savedCursor;
                cameraPos = savedCursor2;
                playTrack(10, false);
                return;
            }
            if (isKeyDown(0x40000))
            {
                transitioning = false;
                if (pressedAction == 7)
                {
                    gameState2 = 11;
                    playTrack(9, false);
                    return;
                }
                if (actionTable[key][cursor] == 11)
                {
                    playTrack(9, false);
                    changeLevel(false);
                    return;
                }
                if (actionTable[key][cursor] == 0)
                {
                    resetLevel();
                    setScreen(2);
                    return;
                }
            }
        } else
        {
            if (isKeyDown(0x20000))
            {
                pendingLoad = false;
                if (key == 0 || key == 3)
                {
                    transitioning = true;
                    cursor = 1;
                    pressedAction = 7;
                    playTrack(9, false);
                } else
                if (key == 2)
                {
                    setScreen(2);
                    cursor = 0;
                    currentMenu = 9;
                } else
                if (key == 4)
                {
                    setScreen(2);
                    cursor = 0;
                    currentMenu = 9;
                } else
                if (key == 9)
                {
                    setScreen(2);
                } else
                if (key == 1)
                {
                    if (audioQueued && isInList(queuedTrack))
                    {
                        waitForAudio();
                    }
                    playTrack(10, false);
                    clearInput();
                    setScreen(8);
                    bannerDone = true;
                    graphics.setColor(0);
                    fillRect(graphics, 0, 0, 128, 30);
                    graphics.setColor(0x4dd3ea);
                    sprites[16].drawIconAt(graphics, 9, 64, 30, 0);
                } else
                if (key == 8)
                {
                    setScreen(2);
                }
                if (key != 0 && key != 3 && key != 6 && key != 7)
                {
                    playTrack(10, false);
                }
                return;
            }
            if (isKeyDown(0x50020))
            {
                savedCursor = cursor;
                savedCursor2 = cameraPos;
                if (key == 2)
                {
                    System.gc();
                    currentLevel = cursor + levelOffsets2[levelIndex];
                    writeShort(saveData, 22, (short)0);
                    cursor = 0;
                    playTrack(9, false);
                    setScreen(9);
                    return;
                }
                if (key == 4)
                {
                    floor = cursor;
                    putByte(saveData, 22, (byte)floor);
                    writeShort(saveData, 22, (short)0);
                    if (pendingLoad && lockDigits[floor] != 0)
                    {
                        pendingLoad = false;
                        cursor = 0;
                        currentMenu = 2;
                        return;
                    }
                    pendingLoad = false;
                    currentLevel = 0;
                    cursorX = 60;
                    cursorY = 44;
                    cursorStep = 0;
                    setScreen(9);
                    cursor = 1;
                    currentMenu = 1;
                    return;
                }
                if (actionTable[key][cursor] != 63 && actionTable[key][cursor] != 62 && actionTable[key][cursor] != 10)
                {
                    playTrack(9, false);
                }
                switch (actionTable[key][cursor])
                {
                case 0: // '\0'
                    transitioning = true;
                    cursor = 1;
                    pressedAction = 0;
                    return;

                case 7: // '\007'
                    transitioning = true;
                    cursor = 1;
                    pressedAction = 7;
                    return;

                case 6: // '\006'
                    setScreen(6);
                    return;

                case 5: // '\005'
                    cursor = 0;
                    setScreen(5);
                    return;

                case 1: // '\001'
                {
                    byte[] saveBytes = saveData;
                    int unusedIdx = 0;
                    if ((saveBytes[19] & 0xf) <= 0 && (saveData[20] & 0xf) <= 0 && (saveData[21] & 0xf) <= 0 && saveData[6] == 0)
                    {
                        if ((saveFlags2 & 0x200) != 0)
                        {
                            saveFlags2 = 512;
                        } else
                        {
                            saveFlags2 = 0;
                        }
                        currentLevel = 0;
                        floor = saveData[8];
                        lockDigits[0] = 0;
                        lockDigits[1] = 0;
                        lockDigits[2] = 0;
                        writeByte(saveData, 19, lockDigits[0]);
                        if (saveData[20] >= 16)
                        {
                            writeByte(saveData, 20, 16);
                        } else
                        {
                            writeByte(saveData, 20, lockDigits[1]);
                        }
                        writeByte(saveData, 21, lockDigits[2]);
                        syncSaveData(true);
                        saveFlags2 = 0;
                        writeInt(saveData, 15, saveFlags2);
                        bitsValue = 0;
                        writeInt(saveData, 10, bitsValue);
                        flagBits = 0;
                        putByte(saveData, 14, flagBits);
                        cursorX = 60;
                        cursorY = 44;
                        cursorStep = 0;
                        setScreen(9);
                        cursor = 1;
                        currentMenu = 1;
                    } else
                    {
                        setScreen(30);
                    }
                    canContinue = false;
                    checkpointReached = false;
                    return;
                }

                case 2: // '\002'
                {
                    byte[] saveBytes = saveData;
                    int lockIndex = 19 + floor;
                    int unusedIdx = 0;
                    currentLevel = (saveBytes[lockIndex] & 0xf0) >> 4;
                    if ((cursorX = (byte)readShort(saveData, 47)) == 0)
                    {
                        cursorX = 60;
                    }
                    if ((cursorY = (byte)readShort(saveData, 49)) == 0)
                    {
                        cursorY = 44;
                    }
                    cursorStep = readShort(saveData, 51);
                    floor = saveData[8];
                    saveFlags2 = readInt(saveData, 15);
                    bitsValue = readInt(saveData, 10);
                    cursor = 0;
                    setScreen(9);
                    canContinue = false;
                    checkpointReached = false;
                    return;
                }

                case 4: // '\004'
                    if (gameState2 == 14)
                    {
                        menuDirty = true;
                        cursor = 0;
                        cameraPos = 0;
                        setScreen(42);
                    } else
                    {
                        setScreen(2);
                    }
                    currentMenu = 8;
                    return;

                case 3: // '\003'
                {
                    cursorStep = 0;
                    cursor = 0;
                    int[] lockArr = lockDigits;
                    byte[] saveBytes = saveData;
                    int unusedIdx = 0;
                    lockArr[0] = (saveBytes[19] & 0xf) + 1;
                    lockDigits[1] = (saveData[20] & 0xf) + 1;
                    lockDigits[2] = (saveData[21] & 0xf) + 1;
                    pendingLoad = true;
                    currentMenu = 2;
                    return;
                }

                case 10: // '\n'
                {
                    graphics.setColor(0);
                    Graphics localGraphics = graphics;
                    Object unusedObj = null;
                    fillRect(localGraphics, 0, 0, 128, 30);
                    graphics.setColor(0x4dd3ea);
                    sprites[16].drawIconAt(graphics, 9, 64, 30, 0);
                    clearInput();
                    if (audioQueued && isInList(queuedTrack))
                    {
                        waitForAudio();
                    }
                    playTrack(10, false);
                    setScreen(8);
                    cursor = 0;
                    pressedAction = 10;
                    bannerDone = true;
                    return;
                }

                case 62: // '>'
                    if (audioQueued)
                    {
                        waitForAudio();
                        audioQueued = false;
                    } else
                    {
                        audioQueued = true;
                        audioEnabled = true;
                        if (key == 1)
                        {
                            startMusic();
                        } else
                        {
                            playTrack(0, false);
                        }
                    }
                    actionCounter = 0;
                    if (!audioQueued && !audioFiltered)
                    {
                        audioEnabled = false;
                        waitForAudio();
                        try
                        {
                            Thread.sleep(700L);
                        }
                        catch (Exception ex) { }
                        queuedTrack = 0;
                    }
                    return;

                case 63: // '?'
                    if (audioFiltered)
                    {
                        audioFiltered = false;
                    } else
                    {
                        waitForAudio();
                        audioFiltered = true;
                        audioEnabled = true;
                        if (isPlaying())
                        {
                            waitForAudio();
                        }
                        try
                        {
                            Thread.sleep(700L);
                        }
                        catch (Exception ex) { }
                        playTrack(9, false);
                    }
                    actionCounter = 0;
                    if (!audioQueued && !audioFiltered)
                    {
                        audioEnabled = false;
                        waitForAudio();
                        queuedTrack = 0;
                    }
                    return;

                case 64: // '@'
                {
                    byte[] saveBytes = saveData;
                    int unusedIdx = 0;
                    if (saveBytes[19] == 0 && saveData[20] == 0 && saveData[21] == 0)
                    {
                        int sum = 0;
                        for (int idx = 0; idx < 3; idx++)
                        {
                            sum += readShort(saveData, 55 + idx * 12);
                        }

                        if ((sum != 0 ? 1 : 0) == 0 && saveData[6] == 0)
                        {
                            setScreen(301);
                            return;
                        }
                    }
                    confirmPending = true;
                    pressedAction = 64;
                    transitioning = true;
                    cursor = 1;
                    return;
                }

                case 28: // '\034'
                    if (Notifier.isReady())
                    {
                        setSaveFlag(512);
                        writeInt(saveData, 15, saveFlags2);
                        syncSaveData(true);
                        setScreen(7);
                        Notifier.show((new StringBuffer()).append(readAssetString(0, 24)).append("...").toString());
                    }
                    break;

                case 65: // 'A'
                    if (Notifier.isAvailable())
                    {
                        setScreen(7);
                        waitForAudio();
                        Notifier.dismiss();
                    }
                    break;

                case 92: // '\\'
                    cursor = 0;
                    currentMenu = 9;
                    return;

                case 104: // 'h'
                {
                    if (key == 1)
                    {
                        setScreen(38);
                        return;
                    }
                    int[] lockArr = lockDigits;
                    byte[] saveBytes = saveData;
                    int unusedIdx = 0;
                    lockArr[0] = (saveBytes[19] & 0xf) + 1;
                    lockDigits[1] = (saveData[20] & 0xf) + 1;
                    lockDigits[2] = (saveData[21] & 0xf) + 1;
                    cursor = 0;
                    setScreen(37);
                    return;
                }

                case 11: // '\013'
                    if (Actor.levelCleared || currentLevel == 6)
                    {
                        cursor = 0;
                    }
                    setScreen(33);
                    menuDirty = true;
                    return;

                case 68: // 'D'
                    canContinue = true;
                    checkpointReached = true;
                    currentLevel = 0;
                    cursorX = 60;
                    cursorY = 44;
                    cursorStep = 0;
                    setScreen(9);
                    cursor = 1;
                    currentMenu = 1;
                    return;

                case 112: // 'p'
                    cursor = 0;
                    cameraPos = 0;
                    setScreen(39);
                    return;

                case 111: // 'o'
                    Thread thread = new Thread(new UrlChecker());
                    Object unusedObj = null;
                    thread.start();
                    try
                    {
                        Thread.sleep(1000L);
                    }
                    catch (InterruptedException exception) { }
                    return;

                default:
                    return;
                }
            }
        }
    }

    private static void setupButtons()
    {
        buttonLeft = null;
        buttonLeft = new Actor();
        buttonLeft.sprite = sprites[16];
        buttonMid = null;
        buttonMid = new Actor();
        buttonMid.sprite = sprites[16];
        buttonRight = null;
        buttonRight = new Actor();
        buttonRight.sprite = sprites[16];
        byte oldFacing = facingX;
        facingX = 60;
        Actor playerLocal = cursorSprite;
        int[] statsArr = Actor.stats;
        Actor playerLocal2 = cursorSprite;
        statsArr[1] = (Actor.stats[1] * facingX) / oldFacing;
        if (facingX == 60)
        {
            if (currentLevel == 4)
            {
                buttonLeft.setState(19);
            } else
            if (currentLevel == 1)
            {
                buttonLeft.setState(20);
            } else
            {
                buttonLeft.setState(1);
            }
            buttonMid.setState(17);
            if (currentLevel != 1)
            {
                buttonRight.setState(18);
            } else
            {
                buttonRight.setState(21);
            }
        } else
        {
            buttonLeft.setState(3);
        }
        Actor midLocal = buttonMid;
        buttonLeft.posX = 0;
        midLocal.posX = 0;
        Actor midLocal2 = buttonMid;
        buttonLeft.posY = 0;
        midLocal2.posY = 0;
        hover = 0;
        Actor buttonBar = new Actor();
        buttonBar.sprite = sprites[16];
    }

    public static void requestRepaint()
    {
        bannerDone = true;
    }

    private static void drawTiles(int startCol, int startRow, int endCol, int endRow)
    {
        for (int row = startRow; row <= endRow; row++)
        {
            int rowPx = row % 15;
            for (int col = startCol; col <= endCol; col++)
            {
                int colPx = col % 14;
                if (levelTypes[currentLevel] != 5)
                {
                    Graphics offGraphics = offscreenGraphics;
                    int idxA = col % gridBase + row * gridBase;
                    int yA = rowPx * 10;
                    int xA = colPx * 10;
                    Graphics graphicsA = offGraphics;
                    if ((collisionA[idxA] & 0xff) != 255)
                    {
                        int flipA = 0;
                        int tileA = collisionA[idxA] & 0xff;
                        int bitsA;
                        // Each flag byte packs four 2-bit flip values, highest bits first
                        if ((bitsA = (collisionB[idxA >> 2] & 0xff) >> (3 - (idxA & 3) << 1) & 3) != 0)
                        {
                            if ((bitsA & 1) != 0)
                            {
                                flipA = 1;
                            }
                            if ((bitsA & 2) != 0)
                            {
                                flipA |= 2;
                            }
                        }
                        if ((flipA & 1) != 0)
                        {
                            xA += 10;
                        }
                        if ((flipA & 2) != 0)
                        {
                            yA += 10;
                        }
                        foreLayer.drawIconAt(graphicsA, tileA, xA, yA, flipA);
                    }
                }
                Graphics offGraphics = offscreenGraphics;
                int idx = col + row * gridCols;
                int y = rowPx * 10;
                int x = colPx * 10;
                Graphics graphics = offGraphics;
                if (idx < 0 || idx >= tileIdsB.length || (tileIdsB[idx] & 0xff) == 255)
                {
                    continue;
                }
                int flip = 0;
                int tile = tileIdsB[idx] & 0xff;
                int bits;
                if ((bits = (tileFlagsB[idx >> 2] & 0xff) >> (3 - (idx & 3) << 1) & 3) != 0)
                {
                    if ((bits & 1) != 0)
                    {
                        flip = 1;
                    }
                    if ((bits & 2) != 0)
                    {
                        flip |= 2;
                    }
                }
                if ((flip & 1) != 0)
                {
                    x += 10;
                }
                if ((flip & 2) != 0)
                {
                    y += 10;
                }
                audioPlayer.drawIconAt(graphics, tile, x, y, flip);
            }
        }
    }

    private static void blitOffscreen(int srcX, int srcY, int width, int height, int destX, int destY)
    {
        if (offscreenReady)
        {
            clipScreen(destX, destY, width, height);
            graphics.drawImage(offscreenImage, destX - srcX, destY - srcY, 0);
        }
    }

    public static void addSprite(Actor sprite)
    {
        sprite.cooldown2 = -98;
        if (entityReadIndex > 0)
        {
            entities[freeSlots[--entityReadIndex]] = sprite;
            return;
        }
        if (entityCount >= entityLimit)
        {
            return;
        } else
        {
            entities[entityCount++] = sprite;
            return;
        }
    }

    public static void removeSprite(Actor sprite)
    {
        if (sprite == null)
        {
            return;
        }
        int index;
        for (index = 0; index < entityCount && entities[index] != sprite; index++) { }
        if (index >= entityCount)
        {
            return;
        }
        if (sprite.cooldown2 != -98)
        {
            saveFlags[sprite.cooldown2] = -99;
        }
        entities[index].clearRefs();
        entities[index] = null;
        freeSlots[entityReadIndex++] = index;
    }

    private static TextFont font;
    private static TextFont audioPlayer;
    private static TextFont foreLayer;
    public static TextFont sprites[];
    public static int coins;
    private static int savedCoins;
    private static Graphics graphics;
    public static int gameState2;
    public static int actionCounter;
    public static long frameDelta;
    public static int cameraX;
    public static int frameCounter2;
    public static int cursorX2;
    public static int cursorY2;
    public static int frameTick;
    public static int cellTypes[];
    public static int cellFlags[];
    public static int flags;
    private static boolean transitioning;
    private static boolean confirmPending;
    private static boolean menuDirty;
    private static TextFont helpImage;
    public static int entityLimit;
    public static Actor entities[];
    public static int entityCount;
    private static int[] freeSlots;
    public static byte saveFlags[];
    private static byte tileIdsB[];
    private static byte tileFlagsB[];
    private static byte collisionA[];
    private static byte collisionB[];
    private static int gridCols;
    private static int gridBase;
    private static int cameraPos;
}
