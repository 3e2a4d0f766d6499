/*
 * Plays sounds through one MIDP media player, driven by a background thread that drains a small
 * command ring buffer. Callers run init once, then loadSound to keep raw bytes and a type id per
 * sound slot, and startSound or stopAll to enqueue commands, which return without waiting for
 * playback. Every 100 ms the run loop takes queued commands oldest first, marks a player that has
 * finished as loaded, and carries out each command, building and prefetching a player from the
 * stored bytes when the sound changes. Player state lives in one-element arrays indexed by player
 * number, and only player 0 exists.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundPlayer implements Runnable {
    /**
     * False until init runs, so enqueue and loadSound do nothing before then.
     */
    static private boolean enabled;
    static private int soundCount;
    static private byte soundData[][];
    /**
     * Ids passed to GameCanvas.getString to get the content type for Manager.createPlayer.
     */
    static private int mimeTypeIds[];
    static private Player players[];
    static private int[] currentSound;
    static private int[] currentPriority;
    /**
     * Holds one of the STATE_ constants for each player.
     */
    static private int[] playerState;
    static private int[] currentVolume;
    static private int[] currentLoopCount;
    static private Thread thread;
    static private SoundPlayer instance;
    /**
     * Filled by dequeue: entries 0 to 4 are a queue entry's fields, and entry 5 is the count
     * before removal.
     */
    static private int[] command;
    /**
     * Ring of MAX_QUEUE entries of five ints each (command, sound, priority, volume, loop count);
     * a command of 0 marks a cancelled entry.
     */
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

        return players[0] == null ? false : players[0].getState() == Player.STARTED;
    }

    /**
     * Folds an index into 0..MAX_QUEUE-1, for example -1 becomes 6 and 8 becomes 1.
     */
    private final static int wrapIndex(int v) {
        while (v >= MAX_QUEUE) {
            v -= MAX_QUEUE;
        }
        while (v < 0) {
            v += MAX_QUEUE;
        }
        return v;
    }

    private static synchronized void enqueue(int cmd, int soundIdx, int priority, int volume, int loopCount) {

        if (!enabled) {
            return;
        }
        // A full queue drops its oldest entry by moving the head, so the new command always gets a
        // slot.
        if (queueCount[0] == MAX_QUEUE) {
            queueHead[0] = wrapIndex(queueHead[0] + 1);
            queueCount[0]--;
        }
        int readIdx = queueHead[0];
        int inQueueCount = queueCount[0];
        int writeIdx = wrapIndex(readIdx + inQueueCount);

        int entry;

        // cancel pending commands of the same kind; sound commands only if their priority value is not lower
        for (int i = 0; i < inQueueCount; ++i) {
            // Walks pending entries newest first; with head 5 and count 3, writeIdx is 1 and i =
            // 0, 1, 2 visit slots 0, 6 and 5.
            entry = wrapIndex(writeIdx - i - 1) * 5;
            if (queue[entry] == cmd && (cmd != CMD_QUEUED_SOUND && cmd != CMD_PLAY_SOUND || queue[entry + 2] >= priority)) {
                // The zeroed entry stays in the ring; dequeue still returns it, but no case in run
                // matches command 0.
                queue[entry] = 0;
            }
        }

        entry = writeIdx * 5;

        queue[entry] = cmd;
        queue[entry + 1] = soundIdx;
        queue[entry + 2] = priority;
        queue[entry + 3] = volume;
        queue[entry + 4] = loopCount;

        queueCount[0]++;

    }

    static private synchronized void dequeue(int[] cmd) {

        // The count is stored before removal, so a value above zero means entries 0 to 4 are
        // fresh; at zero they keep their old contents.
        cmd[5] = queueCount[0];

        if (queueCount[0] > 0) {

            int offset = queueHead[0] * 5;
            System.arraycopy(queue, offset, cmd, 0, 5);

            queueHead[0] = wrapIndex(queueHead[0] + 1);
            queueCount[0]--;

        }

    }

    /**
     * Must run before the other calls: it allocates the player and queue arrays and 23 sound
     * slots, sets enabled, and starts the worker thread.
     */
    static void init() {

        players = new Player[1];
        currentSound = new int[1];
        currentPriority = new int[1];
        playerState = new int[1];
        currentVolume = new int[1];
        currentLoopCount = new int[1];

        queueHead = new int[1];
        queueCount = new int[1];

        queue = new int[5 * (MAX_QUEUE)];

        command = new int[6];

        {

            for (int i = 0; i <= 0; ++i) {

                // -1 means no sound is loaded into the player.
                currentSound[i] = -1;
                queueHead[i] = 0;
                queueCount[i] = 0;

            }


        }

        soundCount = 23;
        soundData = new byte[soundCount][];
        mimeTypeIds = new int[soundCount];

        enabled = true;

        instance = new SoundPlayer();

        thread = new Thread(instance);
        thread.start();
    }

    /**
     * Reads entry soundID from the resource pack at path through GameCanvas and keeps its bytes
     * and GameCanvas.entryType; a null or empty read leaves the slot unchanged.
     */
    static void loadSound(String path, int soundID) {


        if (!enabled) {
            return;
        }

        if (soundID < 0) {
            return;
        }

        //pack path
        GameCanvas.openResource(path);
        byte raw[] = GameCanvas.readBytes(soundID);
        int mimeTypeId = GameCanvas.entryType;

        if (enabled) {
            if (raw == null || raw.length <= 0) {
                return;
            }
            soundData[soundID] = raw;
            mimeTypeIds[soundID] = mimeTypeId;
        }

    }

    static boolean isLoaded(int soundID) {
        return soundData != null && soundID < soundData.length && soundData[soundID] != null;
    }

    /**
     * Negative ids and zero volume are dropped before queuing; the start itself happens later on
     * the worker thread.
     */
    static void startSound(int soundID, int loopCount, int volume, int priority) {

        if (soundID < 0) {
            return;
        }

        if (volume == 0) {
            return;
        }

        enqueue(CMD_QUEUED_SOUND, soundID, priority, volume, loopCount);

    }

    final static void stopAll() {

        // Enqueuing a stop also cancels any earlier stop still pending.
        enqueue(CMD_STOP, -1, -1, -1, -1);

    }

    /**
     * A lower priority value wins: with priority 1 playing, a request at 2 returns here and leaves
     * it alone, while a request at 0 replaces it.
     */
    private static void preparePlayer(int sound, int priority) throws Exception {

        if (playerState[0] == STATE_PLAYING
                && currentPriority[0] < priority) {
            return;
        }

        // A player that already holds this sound is kept, so repeated requests don't rebuild it.
        if (currentSound[0] == sound
                && playerState[0] != STATE_NONE) {
            return;
        }

        releasePlayer();

        if (players[0] == null) {

            if (soundData[sound] == null) {
                return;
            }

            players[0] = Manager.createPlayer(
                    new ByteArrayInputStream(soundData[sound]),
                    GameCanvas.getString(mimeTypeIds[sound]));

        }

        if (players[0] == null) {
            return;
        }

        // Realizing and prefetching here means the later start only has to begin playback.
        players[0].realize();
        players[0].prefetch();

        playerState[0] = STATE_LOADED;
        currentSound[0] = sound;


    }

    /**
     * Resetting state to NONE and the sound to -1 makes the next preparePlayer build a new player.
     */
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
                volume;

        // The loop runs until thread is null, sleeping 100 ms between passes.
        while (thread != null) {

            if (enabled && !busy) {

                // The flag is set for the whole drain, so a pass is skipped while busy is already
                // true.
                busy = true;

                for (int i = 0; i <= 0; ++i) {

                    dequeue(command);

                    if (command[5] > 0) {

                        //check if a player with PLAYING state has stopped
                        if (playerState[i] == STATE_PLAYING) {

                            boolean started = false;

                            try {
                                started = isStarted();
                            } catch (Exception e) {
                            }

                            if (!started) {
                                // A finished player goes back to LOADED so a later request for the
                                // same sound can restart it without rebuilding, since
                                // preparePlayer keeps a loaded player for its own sound.
                                playerState[i] = STATE_LOADED;
                            }

                        }

                        while (command[5] > 0) {

                            try {

                                switch (command[0]) {

                                    case CMD_PLAY_SOUND:
                                        preparePlayer(command[1], command[2]);
                                        break;

                                    case CMD_QUEUED_SOUND:

                                        sound = command[1];
                                        priority = command[2];
                                        volume = command[3];
                                        loopCount = command[4];

                                        preparePlayer(sound, priority);

                                        // preparePlayer can return without loading, when a sound
                                        // with a lower priority value plays or this sound already
                                        // plays; this check then skips the start.
                                        if (playerState[i] != STATE_LOADED
                                                || players[i] == null) {
                                            break;
                                        }

                                        if (loopCount == 0) {
                                            // A loop count of 0 from the caller becomes -1, which
                                            // MIDP players treat as looping indefinitely.
                                            players[i].setLoopCount(-1);
                                        } else {
                                            players[i].setLoopCount(loopCount);
                                        }

                                        players[i].start();
                                        playerState[i] = STATE_PLAYING;
                                        currentVolume[i] = volume;
                                        SoundPlayer.currentLoopCount[i] = loopCount;

                                        currentPriority[i] = priority;
                                        currentSound[i] = sound;

                                        break;

                                    case CMD_FLUSH:
                                        releasePlayer();
                                        break;

                                    case CMD_STOP:


                                        if (players[i] != null) {

                                            players[i].stop();
                                            // The player is stopped and then fully released, so
                                            // the next sound builds a fresh player.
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

                            // Runs after every command, including one whose exception the catch
                            // absorbed, so one failing command doesn't stall the drain.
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
