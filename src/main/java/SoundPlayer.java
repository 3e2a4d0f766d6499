import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundPlayer implements Runnable {
    static private boolean enabled;
    static private int soundCount;
    static private byte soundTypes[][];
    static private int soundRates[];
    static private Player players[];
    static private int[] currentSound;
    static private int[] currentPriority;
    static private int[] playerState;
    static private int[] currentLoopOffset;
    static private int[] loopCount;
    static private Thread thread;
    static private SoundPlayer instance;
    static private int[] command;
    static private int queue[];
    static private int queueHead[];
    static private int queueCount[];
    private static final int MAX_QUEUE = 7;
    private static final int CMD_PLAY_SOUND = 1;
    private static final int CMD_FLUSH = 2;
    private static final int CMD_QUEUED_SOUND = 3;
    private static final int CMD_STOP = 4;
    private static final int CMD_PAUSE = 5;
    private static final int CMD_RESUME = 6;

    private static final int STATE_NONE = 0;
    private static final int STATE_LOADED = 1;
    private static final int STATE_PLAYING = 2;
    private static final int STATE_PAUSED = 3;

    private static boolean busy;

    protected static boolean isStarted() {
        if (!enabled) {
            return false;
        }

        return players[0] == null ? false : ((players[0].getState() == 400) ? true : false);
    }

    private final static int wrapIndex(int v) {
        while (v >= MAX_QUEUE) {
            v -= MAX_QUEUE;
        }
        while (v < 0) {
            v += MAX_QUEUE;
        }
        return v;
    }

    private static synchronized void enqueue(int cmd, int soundIdx, int priority, int loopOffset, int loopCount) {

        if (!enabled) {
            return;
        }
        if (queueCount[0] == MAX_QUEUE) {
            queueHead[0] = wrapIndex(queueHead[0] + 1);
            queueCount[0]--;
        }
        int readIdx = queueHead[0];
        int inQueueCount = queueCount[0];
        int writeIdx = wrapIndex(readIdx + inQueueCount);

        int qcmIdx;

        // cancel pending commands of the same kind; sound commands only if their priority value is not lower
        for (int i = 0; i < inQueueCount; ++i) {
            qcmIdx = wrapIndex(writeIdx - i - 1) * 5;
            if (queue[qcmIdx] == cmd && (cmd != CMD_QUEUED_SOUND && cmd != CMD_PLAY_SOUND || queue[qcmIdx + 2] >= priority)) {
                queue[qcmIdx] = 0;
            }
        }

        int f = (writeIdx * 5);

        queue[f] = cmd;
        queue[f + 1] = soundIdx;
        queue[f + 2] = priority;
        queue[f + 3] = loopOffset;
        queue[f + 4] = loopCount;

        queueCount[0]++;

    }

    static private synchronized void dequeue(int[] cmd) {

        cmd[5] = queueCount[0];

        if (queueCount[0] > 0) {

            int offset = queueHead[0] * 5;
            System.arraycopy(queue, offset, cmd, 0, 5);

            queueHead[0] = wrapIndex(queueHead[0] + 1);
            queueCount[0]--;

        }

    }

    static void init() {

        players = new Player[1];
        currentSound = new int[1];
        currentPriority = new int[1];
        playerState = new int[1];
        currentLoopOffset = new int[1];
        loopCount = new int[1];

        queueHead = new int[1];
        queueCount = new int[1];

        queue = new int[5 * (MAX_QUEUE)];

        command = new int[6];

        {

            for (int i = 0; i <= 0; ++i) {

                currentSound[i] = -1;
                queueHead[i] = 0;
                queueCount[i] = 0;

            }


        }

        soundCount = 23;
        soundTypes = new byte[23][];
        soundRates = new int[soundCount];

        enabled = true;

        instance = new SoundPlayer();

        thread = new Thread(instance);
        thread.start();
    }

    static void loadSound(String path, int soundID) {


        if (!enabled) {
            return;
        }

        int type = soundID;
        if (type < 0) {
            return;
        }

        //pack path
        GameCanvas.openResource(path);
        byte raw[] = GameCanvas.readBytes(type);
        int soundRate = GameCanvas.entryType;

        if (enabled) {
            if (raw == null || raw.length <= 0) {
                return;
            }
            soundTypes[soundID] = raw;
            soundRates[soundID] = soundRate;
        }

    }

    static boolean isLoaded(int soundID) {
        return (soundTypes != null && soundID < soundTypes.length && soundTypes[soundID] != null) ? true : false;
    }

    static void startSound(int soundID, int loopCount, int loopOffset, int priority) {

        if (soundID < 0) {
            return;
        }

        if (loopOffset == 0) {
            return;
        }

        enqueue(CMD_QUEUED_SOUND, soundID, priority, loopOffset, loopCount);

    }

    final static void stopAll() {

        enqueue(CMD_STOP, -1, -1, -1, -1);

    }

    private static void play(int sound, int priority) throws Exception {

        if (playerState[0] == STATE_PLAYING
                && currentPriority[0] < priority) {
            return;
        }

        if (currentSound[0] == sound
                && playerState[0] != STATE_NONE) {
            return;
        }

        int oldPlayer = currentSound[0];

        releasePlayer();

        if (players[0] == null) {

            if (soundTypes[sound] == null) {
                return;
            }

            players[0] = Manager.createPlayer(
                    new ByteArrayInputStream(soundTypes[sound]),
                    GameCanvas.getString(soundRates[sound]));

        }

        if (players[0] == null) {
            return;
        }

        players[0].realize();
        players[0].prefetch();

        playerState[0] = STATE_LOADED;
        currentSound[0] = sound;

        if (oldPlayer >= 0) {
            int count = soundCount;
        }

    }

    private static void releasePlayer() throws Exception {

        if (!enabled) {
            return;
        }

        if (players[0] != null) {
            players[0].stop();
            players[0].deallocate();
            players[0].close();
            players[0] = null;
        }

        playerState[0] = STATE_NONE;
        currentSound[0] = -1;
    }

    static void flushPlayers() {
        if (!enabled) {
            return;
        }
        try {
            for (int i = 0; i <= 0; ++i) {

                if (!enabled || players[i] == null) {
                    continue;
                }

                try {
                } catch (Exception e) {
                }

            }
        } catch (Exception e) {
        }
    }

    public final void run() {

        int sound, priority,
                loopCount,
                loopOffset;

        while (thread != null) {

            if (enabled && !busy) {

                busy = true;

                for (int i = 0; i <= 0; ++i) {

                    dequeue(command);

                    if (command[5] > 0) {

                        //check if a player with PLAYING state has stopped
                        if (playerState[i] == STATE_PLAYING) {

                            boolean f = false;

                            try {
                                f = isStarted();
                            } catch (Exception e) {
                            }

                            if (!f) {
                                playerState[i] = STATE_LOADED;
                            }

                        }

                        while (command[5] > 0) {

                            try {

                                switch (command[0]) {

                                    case CMD_PLAY_SOUND:
                                        play(command[1], command[2]);
                                        break;

                                    case CMD_QUEUED_SOUND:

                                        sound = command[1];
                                        priority = command[2];
                                        loopOffset = command[3];
                                        loopCount = command[4];

                                        play(sound, priority);

                                        if (playerState[i] != STATE_LOADED
                                                || players[i] == null) {
                                            break;
                                        }

                                        if (loopCount == 0) {
                                            players[i].setLoopCount(-1);
                                        } else {
                                            players[i].setLoopCount(loopCount);
                                        }

                                        players[i].start();
                                        playerState[i] = STATE_PLAYING;
                                        currentLoopOffset[i] = loopOffset;
                                        SoundPlayer.loopCount[i] = loopCount;

                                        currentPriority[i] = priority;
                                        currentSound[i] = sound;

                                        break;

                                    case CMD_FLUSH:
                                        releasePlayer();
                                        break;

                                    case CMD_STOP:


                                        if (players[i] != null) {

                                            players[i].stop();
                                            playerState[i] = STATE_LOADED;

                                            releasePlayer();

                                        }

                                        break;

                                    case CMD_PAUSE:

                                        if (playerState[i] != STATE_PLAYING
                                                || players[i] == null) {
                                            break;
                                        }

                                        players[i].stop();

                                        playerState[i] = STATE_PAUSED;


                                        break;

                                    case CMD_RESUME:

                                        if (playerState[i] != STATE_PAUSED
                                                || players[i] == null) {
                                            break;
                                        }

                                        players[i].start();
                                        playerState[i] = STATE_PLAYING;

                                        break;

                                }


                            } catch (Exception e) {
                            }

                            dequeue(command);

                        }

                    }

                }

                busy = false;

            }

            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }

        }

    }
}
