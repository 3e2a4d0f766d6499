import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends Canvas implements Balance, Runnable {
    private static final int LINE_BUFFER = 400;
    private static TextFont font;
    public static TextFont[] sprites;
    public static int coins;
    private static Graphics graphics;
    public static int gameState2;
    public static int cameraY;
    public static int pageIndex;
    public static int cursor2;
    public static int frameCounter2;
    public static int sleepCounter;
    public static int cursorY2;
    public static int[] cellFlags;
    public static boolean cheatEnabled;
    static int lastCode;
    public static int[][] animationTable;
    public static int counter;
    public static int[] counters;
    public static boolean timerActive;
    public static long startTime;
    public static long countdownMs;
    public static int floor;
    public static int cursor;
    private static int[][] actionTable;
    public static boolean canContinue;
    public static Actor cursorSprite;
    public static Actor activeEntity;
    private static int textColorIndex;
    private static int bannerWidth;
    private static int bannerBufferHeight;
    private static Image arrowImage;
    private static Graphics bannerGraphics;
    private static boolean bannerDirty;
    private static int[] lineStarts;
    private static int lineCount;
    private static final boolean[] trackLoaded;
    private static int[] trackIds;
    private static int[] queuedIds;
    private static boolean audioEnabled;
    private static boolean audioQueued;
    private static boolean audioFiltered;
    private static int currentMenu;
    private static int volume;
    private static final byte[] trackPriority;
    public static int gameState;
    private static int currentStage;
    private static int menuCount2;
    private static String[] menuLabels;
    private static int[] menuTypes;
    static int lastHit;
    private static int menuTick;
    static int screenWidth = 128;
    private static GameCanvas instance;

    private static boolean drawTextPage(Graphics g, String str, int y, int clipBottom) {
        int cellHeight = (bannerWidth / 14 + 1) * 14;
        // Word-wrap the text into line start offsets once after it changes
        if (bannerDirty) {
            String source = str;
            int breakCount = 0;
            int lineWidth = 0;
            int charsOnLine = 0;
            int length = source.length();
            int[] breaks = new int[LINE_BUFFER];
            for (int k = 0; k < lineStarts.length; k++) {
                lineStarts[k] = 0;
            }
            lineStarts[0] = -1;
            lineCount = 0;
            for (int k = 0; k < length; k++) {
                if (textColorIndex == -1 && source.charAt(k) == '\\' && source.charAt(k + 1) >= '0' && source.charAt(k + 1) <= '9') {
                    textColorIndex = source.charAt(k + 1) - 48;
                }
                if (source.charAt(k) == '\n' && lineWidth <= 126) {
                    breaks[breakCount++] = k;
                    lineStarts[breakCount] = k;
                    charsOnLine = 0;
                    lineWidth = 0;
                } else if ((source.charAt(k) == '\n' || source.charAt(k) == ' ' || k == length - 1) && lineWidth > 126) {
                    while (true) {
                        k--;
                        if (source.charAt(k) == ' ' || k <= (breakCount > 0 ? breaks[breakCount - 1] : 0)) {
                            break;
                        }
                    }
                    if (k == (breakCount > 0 ? breaks[breakCount - 1] : 0)) {
                        k = (breakCount > 0 ? breaks[breakCount - 1] : 0) + charsOnLine;
                    }
                    breaks[breakCount++] = k;
                    lineStarts[breakCount] = k;
                    charsOnLine = 0;
                    lineWidth = 0;
                } else {
                    lineWidth += font.charWidth(source.charAt(k));
                    charsOnLine++;
                }
            }
            if (textColorIndex == -1) {
                textColorIndex = 0;
            }
            breaks[breakCount++] = length;
            lineStarts[breakCount] = source.length();
            lineCount = breakCount;
            bannerDirty = false;
        }
        int firstVisibleLine;
        if ((firstVisibleLine = (bannerBufferHeight - y) / 14) >= lineCount + bannerBufferHeight / 14) {
            return true;
        }
        int rowY = firstVisibleLine * 14 % cellHeight;
        bannerGraphics.setColor(0);
        fillRect(bannerGraphics, 0, rowY, 128, 14);
        if (gameState2 == 6 || gameState2 == 25) {
            font.setColorIndex(textColorIndex);
        } else {
            font.setColorIndex(3);
        }
        // Range of str that drawString renders
        if (lineStarts[firstVisibleLine] >= 0 && lineStarts[firstVisibleLine] < str.length() && str.charAt(lineStarts[firstVisibleLine]) == '\\') {
            Animation.textStart = lineStarts[firstVisibleLine] + ((firstVisibleLine > 0) ? 2 : 0);
            Animation.textEnd = lineStarts[firstVisibleLine + 1];
        } else {
            Animation.textStart = lineStarts[firstVisibleLine] + ((firstVisibleLine > 0) ? 1 : 0);
            Animation.textEnd = lineStarts[firstVisibleLine + 1];
        }
        font.drawString(bannerGraphics, str, 64, rowY + 2, 17, false);
        if (gameState2 == 6 || gameState2 == 25) {
            textColorIndex = font.getColorIndex();
        }
        int rowOffset = (y - 22) % cellHeight;
        g.drawImage(arrowImage, 0, rowOffset + 22, 20);
        if (rowOffset + cellHeight < clipBottom) {
            g.drawImage(arrowImage, 0, rowOffset + 22 + cellHeight, 20);
        }
        return false;
    }

    private static boolean isInList(int id) {
        for (int k = 0; k < queuedIds.length; k++) {
            if (id == queuedIds[k]) {
                return true;
            }
        }
        return false;
    }

    private static void loadTrack(int id, boolean reopen, boolean release) {
        try {
            if (!trackLoaded[id]) {
                if (reopen) {
                    openResource("/3");
                }
                if (release) {
                    closeAndCollect();
                }
                return;
            }
            if (reopen && release) {
                loadAndReset(id);
                return;
            }
            if (!SoundPlayer.isLoaded(id)) {
                if (reopen) {
                    openResource("/3");
                    SoundPlayer.loadSound("/3", id);
                    return;
                } else if (release) {
                    SoundPlayer.loadSound("/3", id);
                    closeAndCollect();
                    return;
                } else {
                    SoundPlayer.loadSound("/3", id);
                }
            }
            return;
        } catch (Exception localException) {
            localException.toString();
        }
    }

    private static void loadAndReset(int id) {
        try {
            if (!SoundPlayer.isLoaded(id)) {
                openResource("/3");
                SoundPlayer.loadSound("/3", id);
                closeAndCollect();
            }
            return;
        } catch (Exception localException) {
            localException.toString();
        }
    }

    private static boolean isPlaying() {
        try {
            if (!audioEnabled) {
                return false;
            }
            return SoundPlayer.isStarted();
        } catch (Exception localException) {
        }
        return false;
    }

    public static void play(int trackId) {
        playTrack(trackId, false);
    }

    private static void playTrack(int trackId2, boolean loop) {
        if (trackId2 != -1 && (audioEnabled || audioQueued)) {
            boolean bool;
            if (audioFiltered) {
                bool = false;
                for (int k = 0; k < trackIds.length; k++) {
                    if (trackId2 == trackIds[k]) {
                        bool = true;
                        break;
                    }
                }
                if (!bool && (!audioQueued || !isInList(trackId2))) {
                    return;
                }
            } else if (!audioQueued || !isInList(trackId2)) {
                return;
            }
            if (isPlaying() && (trackPriority[currentMenu] < trackPriority[trackId2] || trackId2 == currentMenu)) {
                return;
            }
            if (!trackLoaded[trackId2]) {
                loadAndReset(trackId2);
            }
            try {
                SoundPlayer.play(trackId2, loop ? 0 : 1, GameCanvas.volume, trackPriority[trackId2]);
                currentMenu = trackId2;
            } catch (Exception localException) {
            }
        }
    }

    private static void waitForAudio() {
        try {
            Thread.sleep(100L);
            SoundPlayer.stopAll();
            return;
        } catch (Exception localException) {
        }
    }

    private static void loadData() {
        try {
            String infoPath = "/0";
            if (strings2 == null) {
                InputStream savedStream = resourceStream;
                resourceStream = openStream(infoPath);
                strings2 = new byte[readByte()][];
                for (int k = 0; k < strings2.length; k++) {
                    int len = readByte();
                    strings2[k] = new byte[len];
                    readInto(strings2[k], len);
                }
                try {
                    resourceStream.close();
                    resourceStream = savedStream;
                } catch (Exception localException1) {
                    resourceStream = savedStream;
                }
            }
            SoundPlayer.init();
            SoundPlayer.flushPlayers();
            return;
        } catch (Exception localException) {
        }
    }

    public static boolean setText(int viewType, int stringId, int firstLine, int lastLine) {
        menuTick = 0;
        if (firstLine == -1) {
            return false;
        }
        gameState = viewType;
        if (viewType == 0 || viewType == 4 || viewType == 5 || viewType == 7) {
            String line;
            if ((line = readAssetString(stringId, firstLine)).charAt(0) >= '0' && line.charAt(0) <= '9') {
                line = line.substring(2, line.length());
            }
            menuLabels[0] = line;
            lastHit = -1;
            if (viewType == 0 && stringId == 1 && firstLine == 24) {
                lastHit = 1;
                if (activeEntity == null) {
                    cursorSprite.spawnChild(12, 12, 39, 302);
                    Actor.instance.posX -= 5;
                    Actor.instance.posY -= 60;
                    (activeEntity = Actor.instance).facingLeft = false;
                }
            }
        } else {
            if (lastLine < firstLine) {
                lastLine = firstLine;
            }
            menuCount2 = lastLine - firstLine + 1;
            for (int k = 0; k < menuCount2; k++) {
                String line;
                if ((line = readAssetString(stringId, firstLine + k)).charAt(0) >= '0' && line.charAt(0) <= '9') {
                    menuTypes[k] = line.charAt(0) - 48;
                    menuLabels[k] = line.substring(2, line.length());
                } else {
                    menuTypes[k] = 4;
                    menuLabels[k] = line.substring(0, line.length());
                }
            }
            currentStage = 0;
            lastHit = -1;
        }
        return true;
    }

    private static void drawBar(int accentColor, int y) {
        graphics.setColor(0);
        fillRect(graphics, 0, accentColor, 128, y);
        graphics.setColor(5100522);
        sprites[16].drawFrame(graphics, 9, 64, accentColor - 2, 0);
        graphics.setColor(3306690);
        sprites[16].drawFrame(graphics, 9, 64, accentColor + y, 0);
    }

    private static String formatTime(int totalSeconds) {
        String text;
        for (text = new StringBuffer().append(totalSeconds / 60).append(":").toString(),
                       totalSeconds %= 60; totalSeconds < 0; totalSeconds = -totalSeconds) {
        }
        if (totalSeconds < 10) {
            text = new StringBuffer().append(text).append("0").toString();
        }
        return text + "" + totalSeconds;
    }

    public final void sizeChanged(int width, int height) {
        screenWidth = width;
    }

    private static String appText;
    private static InputStream resourceStream;
    private static int resourceMode;
    private static int loadOffset;
    private static short headerSize;
    private static int[] offsets;
    private static short chunkCount;
    private static short[] chunkStarts;
    private static int chunkIndex;

    private static void readOffsets() {
        int count;
        if (chunkIndex == chunkCount - 1) {
            count = headerSize - chunkStarts[chunkIndex];
        } else {
            count = chunkStarts[chunkIndex + 1] - chunkStarts[chunkIndex];
        }
        offsets = new int[count + 1];
        for (int k = 0; k < count + 1; k++) {
            offsets[k] = readInt();
        }
    }

    static final void openResource(String path) {
        resourceMode = 1;
        if (appText == null || path == null || path.compareTo(appText) != 0) {
            closeAndCollect();
            appText = path;
            resourceStream = openStream(path);
            headerSize = (short) readShort();
            chunkCount = (short) readShort();
            chunkStarts = new short[chunkCount];
            for (int k = 0; k < chunkStarts.length; k++) {
                chunkStarts[k] = (short) readShort();
            }
            chunkIndex = 0;
            readOffsets();
        }
    }

    private static InputStream openStream(String key) {
        InputStream stream = null;
        if (resourceMode == 3) {
            stream = new ByteArrayInputStream(null, 0, ((byte[]) null).length);
        } else if (resourceMode != 2) {
            if (resourceMode == 1) {
                stream = "".getClass().getResourceAsStream(key);
            }
        }

        return stream;
    }

    private static void closeAndCollect() {
        closeStream();
        System.gc();
    }

    private static final void closeStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception localException) {
            }
            resourceStream = null;
        }
        loadOffset = 0;
    }

    private static int seekTo(int resIndex) {
        int k;
        for (k = chunkCount - 1; k >= 0 && chunkStarts[k] > resIndex; k--) {
        }
        String fileName;
        if (chunkIndex != k) {
            chunkIndex = k;
            closeAndCollect();
            if (chunkIndex == 0) {
                fileName = appText;
                appText = null;
                openResource(fileName);
            } else {
                resourceStream = openStream(new StringBuffer().append(appText).append(".").append(chunkIndex).toString());
                readOffsets();
            }
        } else if (resourceStream == null) {
            if (chunkIndex == 0) {
                fileName = appText;
                appText = null;
                openResource(fileName);

            } else {
                resourceStream = openStream(new StringBuffer().append(appText).append(".").append(chunkIndex).toString());
            }

        }
        resIndex -= chunkStarts[chunkIndex];
        k = offsets[resIndex];
        int resLength = offsets[resIndex + 1] - offsets[resIndex];
        if (loadOffset != k) {
            if (loadOffset > k) {
                closeStream();
                if (chunkIndex == 0) {
                    resourceStream = openStream(appText);

                } else {
                    resourceStream = openStream(new StringBuffer().append(appText).append(".").append(chunkIndex).toString());
                }

            } else {
                k -= loadOffset;
            }

            skipBytes(k);
        }
        if (resLength > 0) {
            lastByte = readByte() & 0xFF;
            resLength--;
        }

        return resLength;
    }

    static final byte[] readBytes(int resIndex) {
        byte[] b = new byte[seekTo(resIndex)];
        readInto(b, b.length);
        return b;
    }

    static int lastByte;
    private static byte[] skipBuffer;

    private static void skipBytes(int numBytes) {
        if (numBytes == 0) {
            return;
        }

        if (resourceMode == 3) {
            loadOffset += numBytes;
            try {
                while (numBytes > 0) {
                    numBytes = (int) (numBytes - resourceStream.skip(numBytes));
                }
            } catch (Exception localException) {
            }
        } else {
            if (skipBuffer == null) {
                skipBuffer = new byte[256];
            }

            while (numBytes > 256) {
                readInto(skipBuffer, 256);
                numBytes -= 256;
            }

            if (numBytes > 0) {
                readInto(skipBuffer, numBytes);
            }

        }

    }

    private static int readByte() {
        int b = 0;
        try {
            b = resourceStream.read();
        } catch (Exception localException) {
        }

        loadOffset++;
        return b;

    }

    private static int readShort() {
        return readByte() & 0xFF | (readByte() & 0xFF) << 8;
    }

    private static int readInt() {
        return readByte() & 0xFF | (readByte() & 0xFF) << 8 | (readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 24;
    }

    private static int readInto(byte[] b, int numBytes) {
        int startOffset = 0;
        int bytesLeft = numBytes;
        int bytesRead = 0;
        try {
            while (bytesLeft > 0) {
                bytesRead = resourceStream.read(b, startOffset, bytesLeft);
                bytesLeft -= bytesRead;
                startOffset += bytesRead;
            }
        } catch (Exception localException) {
        }

        loadOffset += numBytes;
        return numBytes;
    }

    private static byte[][] strings2;

    static String getString(int stringIndex) {
        if (stringIndex >= strings2.length) {
            return "";
        } else {
            try {
                return new String(strings2[stringIndex], "UTF-8");
            } catch (Exception localException) {
                return "";
            }

        }
    }

    private static void setRgb(Graphics g, int r, int b, int g2) {
        g.setColor(r << 16 | b << 8 | g2);
    }

    static final int clipLeft(Graphics g) {
        return g.getClipX();
    }

    static final int clipTop(Graphics g) {
        return g.getClipY();
    }

    static final int clipWidth(Graphics g) {
        return g.getClipWidth();
    }

    static final int clipHeight(Graphics g) {
        return g.getClipHeight();
    }

    private static void setClipRect(Graphics g, int x, int y, int width, int b) {
        g.setClip(x, y, width, b);
    }

    static final boolean isNotNull(Graphics g) {
        return g != null;
    }

    static final void drawLine(Graphics g, int x1, int y1, int offset2, int y2) {
        g.drawLine(x1, y1, offset2, y2);
    }

    static final void fillRect(Graphics g, int clip, int offset, int g2, int width) {
        g.fillRect(clip, offset, g2, width);
    }

    static final void drawRect(Graphics g, int y, int offset, int g2, int width) {
        g.drawRect(y, offset, g2, width);
    }

    static final void fillArc(Graphics g, int y, int g2, int y2, int width, int offset2, int m) {
        g.fillArc(y, g2, y2, width, offset2, m);
    }

    static final void drawArc(Graphics g, int y, int g2, int y2, int width, int offset2, int m) {
        g.drawArc(y, g2, y2, width, offset2, m);
    }

    static final void drawTriangle(Graphics g, int x1, int y1, int x2, int offset, int y2, int translateX) {
        drawLine(g, x1, y1, x2, offset);
        drawLine(g, x1, y1, y2, translateX);
        drawLine(g, y2, translateX, x2, offset);
        g.fillTriangle(x1, y1, x2, offset, y2, translateX);
    }

    static final Image createRgbImage(int[] b, int newImage, int height, boolean processAlpha) {
        return Image.createRGBImage(b, newImage, height, processAlpha);
    }

    static final void drawRgb(Graphics g, int[] w, int b, int loadOffset, int resLength, int offset2, int global, boolean m, int translateX) {
        if (translateX != 0) {
            int temp = 0;
            if ((translateX & 4) != 0) {
                temp = offset2;
                offset2 = global;
                global = b;
                b = offset2;
            }
            w = Animation.transformPixels(w, offset2, global, translateX);
            if ((translateX & 4) != 0) {
                global = temp;
            }
        }
        translateX = g.getTranslateX();
        int translateY = g.getTranslateY();
        g.translate(-translateX, -translateY);
        g.drawRGB(w, 0, b, loadOffset + translateX, resLength + translateY, offset2, global, m);
        g.translate(translateX, translateY);
    }

    static MIDlet midlet;

    static final boolean openUrl(String s) {
        try {
            return midlet.platformRequest(s);
        } catch (Exception e) {
            return false;
        }
    }

    static final Image createImage(byte[] b, int newImage) {
        return Image.createImage(b, 0, newImage);
    }

    private static int putByte(byte[] b, int pos, byte value) {
        b[pos++] = value;
        return pos;
    }

    private static int bytesRead = 0;

    private static Object readObject(InputStream s) {
        Object data = null;
        try {
            // Header: high nibble element size, bit 3 selects a 16-bit length, low bits the array kind
            int header = readByteFrom(s);
            int type = header >> 4;
            int bits = header & 7;
            int length;
            if ((header & 8) != 0) {
                length = readShortFrom(s);
            } else {
                length = readByteFrom(s);
            }

            switch (bits) {
                case 0: {
                    data = new byte[length];
                    for (int y = 0; y < ((byte[]) data).length; y++) {
                        ((byte[]) data)[y] = (byte) readByteFrom(s);
                    }

                    break;
                }
                case 1: {
                    data = new short[length];
                    if (type == 0) {
                        for (int y = 0; y < ((short[]) data).length; y++) {
                            ((short[]) data)[y] = (byte) readByteFrom(s);
                        }

                    } else {
                        for (int y = 0; y < ((short[]) data).length; y++) {
                            ((short[]) data)[y] = (short) readShortFrom(s);
                        }

                    }
                    break;
                }
                case 2: {
                    data = new int[length];
                    if (type == 0) {
                        for (int y = 0; y < ((int[]) data).length; y++) {
                            ((int[]) data)[y] = (byte) readByteFrom(s);
                        }

                    } else if (type == 1) {
                        for (int y = 0; y < ((int[]) data).length; y++) {
                            ((int[]) data)[y] = (short) readShortFrom(s);
                        }

                    } else {
                        for (int y = 0; y < ((int[]) data).length; y++) {
                            ((int[]) data)[y] = readByteFrom(s) & 0xFF | (readByteFrom(s) & 0xFF) << 8 | (readByteFrom(s) & 0xFF) << 16 | (readByteFrom(s) & 0xFF) << 24;
                        }
                    }
                    break;
                }
                default: {
                    switch (bits & 3) {
                        case 0:
                            if (type == 2) {
                                data = new byte[length][];
                            } else {
                                data = new byte[length][][];
                            }
                            break;
                        case 1:
                            if (type == 2) {
                                data = new short[length][];
                            } else {
                                data = new short[length][][];
                            }
                            break;
                        default:
                            if (type == 2) {
                                data = new int[length][];
                            } else {
                                data = new int[length][][];
                            }
                            break;
                    }
                    for (int y = 0; y < ((Object[]) data).length; y++) {
                        ((Object[]) data)[y] = readObject(s);
                    }
                }
            }
        } catch (Exception localException1) {
        }

        return data;


    }

    private static int readByteFrom(InputStream s) throws IOException {
        int b;
        if ((b = s.read()) >= 0) {
            bytesRead++;
        }

        return b;

    }

    private static int readShortFrom(InputStream s) throws IOException {
        return readByteFrom(s) & 0xFF | (readByteFrom(s) & 0xFF) << 8;


    }

    private static int cacheIndex;
    private static int[] cacheKeys;
    private static int[][] cacheData;

    static void selectCache(int key) {
        if (cacheKeys == null) {
            cacheKeys = new int[1];
            cacheData = new int[1][];
        }


        int i;
        for (i = 0; i < cacheKeys.length; i++) {
            if (cacheKeys[i] == key) {
                break;
            }
        }
        if (i == cacheKeys.length) {
            i = -1;
        }

        if (i == -1 || cacheData == null) {
            cacheIndex++;
            i = 0;
            cacheKeys[0] = key;
            if (cacheData[0] == null) {
                cacheData[0] = new int[256];
            }

            for (int y = 256; y > 0;) {
                int key1 = --y;
                cacheData[0][key1] = key;
            }

        }

        cacheIndex = i;
    }

    static void fillTiled(Graphics g, int x, int y, int width, int b) {
        int clipX;
        int clipY;
        int clipW;
        int clipH;
        int left;
        int top;
        int areaWidth;
        int areaHeight;
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipW = g.getClipWidth();
        clipH = g.getClipHeight();
        left = x > clipX ? x : clipX;
        top = y > clipY ? y : clipY;
        areaWidth = (x + width < clipX + clipW ? x + width : clipX + clipW) - left;
        areaHeight = (y + b < clipY + clipH ? y + b : clipY + clipH) - top;
        if (areaWidth > 0 && areaHeight > 0) {
            setClipRect(g, left, top, areaWidth, areaHeight);
            if (areaWidth * areaHeight < 256) {
                drawRgb(g, cacheData[cacheIndex], areaWidth, left, top, areaWidth, areaHeight, true, 0);
            } else {
                // Cover the area with 16x16 tiles
                areaWidth += left;
                areaHeight += top;

                for (x = left; x < areaWidth; x += 16) {
                    for (y = top; y < areaHeight; y += 16) {
                        drawRgb(g, cacheData[cacheIndex], 16, x, y, 16, 16, true, 0);
                    }
                }
            }

            setClipRect(g, clipX, clipY, clipW, clipH);
        }

    }
}
