/*
 * Runs the game loop on one thread and bridges MIDP canvas, key, command and media events to
 * GameView and GameEngine. The loop ticks about every 55 ms and then asks for a repaint, and paint
 * draws through GameView. Bit 1 of flags locks a frame between the two threads: run sets it before
 * ticking, and paint or run clears it, so no new tick starts until the last frame is painted.
 * gameState below 18 takes the scene calls; 18 and up take the frame and level calls. Setting bit
 * 2 of flags together with nextState asks the loop to switch state at the start of its next pass.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements Runnable, CommandListener, PlayerListener {

    public static Graphics graphics = null;

    public static MainApp midlet;

    public static GameCanvas instance = null;

    public static Display display = null;

    /**
     * The loop in run keeps going while this is non-null, so stopThread ends it after the current
     * pass rather than interrupting it.
     */
    public static volatile Thread gameThread = null;

    /**
     * Set to true only once run has left its loop and midlet.exit has returned; stopGame polls it
     * when told to wait.
     */
    public static volatile boolean threadStopped = false;

    public static boolean paused = false;

    public static boolean needsUpdate = false;

    public static long frameStartTime = 0;

    public static long lastTickTime = 0;

    public static int screenWidth;

    public static int screenHeight;

    public static int gameState;

    public static int nextState;

    public static int prevState;

    public static int idleCounter;

    public static int updateCounter;

    public static int tickCounter;

    /**
     * Bits used here: 1 frame in progress, 2 state change pending, 8 key input blocked, 0x100 quit
     * instead of switching state, 0x20000 resumed, cleared after one tick.
     */
    public static int flags;

    public static byte keyMode;

    public static Command okCommand = null;

    public static Command quitCommand = null;

    public GameCanvas(MainApp app) {
        this.setFullScreenMode(true);
        midlet = app;
    }

    /**
     * instance must already be set, because setPlayerListener and addCommands use it. flags = 16
     * overwrites every bit, and state 17 takes the scene branch of setState.
     */
    public static void initGame() {
        GameEngine.collectGarbage();
        screenWidth = 240;
        screenHeight = 320;
        GameEngine.initWithSize(midlet, screenWidth, screenHeight);
        GameEngine.setPlayerListener(instance);
        addCommands("Quit", "Ok");
        GameView.loadSaveData();
        GameView.writeGame();
        GameView.checkSaveChecksum();
        GameView.init();
        GameView.updateHudHeight();
        flags = 16;
        GameView.newGame();
        setState(17);
        startThread(55);
    }

    /**
     * Afterwards instance is null, so addCommands, removeCommands, startThread and mapKey cannot
     * be used until a new canvas is set.
     */
    public static void cleanup() {
        removeCommands();
        GameView.persistState();
        GameView.releaseGame();
        GameView.saveGame();
        GameView.clearActiveSprite();
        GameView.unloadAll();
        GameView.release();
        GameEngine.shutdown();
        paused = true;
        instance = null;
        display = null;
    }

    /**
     * Does nothing if the loop has already finished or was never started.
     */
    public static void stopGame(boolean wait) {
        if (threadStopped || gameThread == null) {
            return;
        }
        stopThread();
        // With wait, cleanup runs only once the game thread has left its loop.
        while (wait && !threadStopped) {
        }
        cleanup();
    }

    public void run() {
        threadStopped = false;
        while (gameThread != null) {
            // While hidden, the loop keeps spinning without ticking or sleeping.
            if (paused) {
                continue;
            }
            // The previous frame has not been painted yet, so this pass does no work.
            if ((flags & 1) != 0) {
                continue;
            }
            flags |= 1;
            long startTime = System.currentTimeMillis();
            needsUpdate = false;
            // A pending state change takes a whole pass of its own: it consumes bit 2 and either
            // shuts down (bit 0x100) or applies nextState, then releases the frame lock.
            if ((flags & 2) != 0) {
                flags &= ~2;
                if ((flags & 0x100) != 0) {
                    stopThread();
                    cleanup();
                    break;
                }
                setState(nextState);
                flags &= ~1;
                continue;
            }
            boolean skipFrame = false;
            boolean resumed = (flags & 0x20000) != 0;
            if (!skipFrame || !resumed) {
                if (!skipFrame) {
                    ++tickCounter;
                    boolean busy;
                    if (gameState < 18) {
                        busy = GameView.tickScene();
                    } else {
                        busy = GameView.tickFrame();
                    }
                    // false means there is something to draw: repaint runs paint, which clears bit
                    // 1. true releases the lock here and skips painting.
                    if (!busy) {
                        instance.repaint();
                    } else {
                        flags &= ~1;
                    }
                    if (resumed) {
                        flags &= ~0x20000;
                    }
                } else {
                    flags &= ~1;
                }
                // Sleeps for the rest of the 55 ms budget; a tick taking 20 ms sleeps 35 ms, and
                // one taking 55 ms or more does not sleep.
                long elapsed = System.currentTimeMillis() - startTime;
                try {
                    if (elapsed < 55L) {
                        Thread.sleep(55L - elapsed);
                    }
                } catch (InterruptedException ignored) {
                }
            } else {
                flags &= ~1;
            }
        }
        // gameThread is already null here, so the stopGame inside destroyApp returns at once
        // instead of waiting on this thread.
        midlet.exit();
        threadStopped = true;
    }

    public void paint(Graphics g) {
        this.setFullScreenMode(true);
        // Draws only a frame that run has claimed, so system repaints outside the loop draw
        // nothing.
        if (paused || (flags & 1) == 0) {
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if (gameState < 18) {
            GameView.drawScene(g);
        } else {
            GameView.paintFrame(g);
        }
        flags &= ~1;
    }

    public void keyPressed(int keyCode) {
        // Input is ignored while bit 8 is set; setState clears it.
        if ((GameCanvas.flags & 8) != 0) {
            return;
        }
        // The held-key state is set from the mapped key, while the handlers below get the raw key
        // code.
        GameView.setFlag(mapKey(keyCode), true);
        // KEY_POUND toggles pause.
        if (keyCode == KEY_POUND) {
            GameEngine.togglePause();
        }
        if (GameCanvas.gameState < 18) {
            GameView.handleKey(keyCode);
        } else {
            GameView.handleInput(keyCode);
        }
    }

    public void keyReleased(int keyCode) {
        if ((GameCanvas.flags & 8) != 0) {
            return;
        }
        GameView.setFlag(mapKey(keyCode), false);
    }

    public void commandAction(Command command, Displayable displayable) {
        // CANCEL (the Quit command) is sent as key -6, and OK as KEY_NUM5.
        if (command.getCommandType() == Command.CANCEL) {
            keyPressed(-6);
        } else if (command.getCommandType() == Command.OK) {
            keyPressed(KEY_NUM5);
        }
    }

    public static void addCommands(String quitLabel, String okLabel) {
        boolean added = false;
        if (quitLabel != null) {
            added = true;
            quitCommand = new Command(quitLabel, Command.CANCEL, 1);
            instance.addCommand(quitCommand);
        }
        if (okLabel != null) {
            added = true;
            okCommand = new Command(okLabel, Command.OK, 1);
            instance.addCommand(okCommand);
        }
        // The listener is set only when at least one command was created; null labels are skipped.
        if (added) {
            GameCanvas.instance.setCommandListener(GameCanvas.instance);
        }
    }

    public static void removeCommands() {
        GameCanvas.instance.removeCommand(quitCommand);
        GameCanvas.instance.removeCommand(okCommand);
        GameCanvas.instance.setCommandListener(null);
        quitCommand = null;
        okCommand = null;
    }

    public static void vibrate() {
        GameEngine.vibrate(display);
    }

    public static void startThread(int interval) {
        stopThread();
        gameThread = new Thread(instance);
        gameThread.start();
    }

    public static void stopThread() {
        gameThread = null;
    }

    public void showNotify() {
        paused = false;
    }

    public void hideNotify() {
        paused = true;
    }

    public static void requestUpdate() {
        // Once the loop has finished, pausing does not touch needsUpdate or the music.
        if (threadStopped) {
            return;
        }
        needsUpdate = true;
        GameView.stopMusic();
    }

    public void playerUpdate(Player player, String event, Object eventData) {
        if (event != END_OF_MEDIA) {
            return;
        }
        if (GameCanvas.gameState >= 18) {
            // Only in level states: when music 10 ends and bit 2048 of gameFlags is clear, bit
            // 16384 is raised for GameView to act on.
            if (GameView.currentMusic == 10 && (GameView.gameFlags & 2048) == 0) {
                GameView.gameFlags |= 16384;
            }
        }
    }

    public static void setState(int state) {
        prevState = gameState;
        gameState = state;
        // Resets the per-state tick count and unblocks input before the new state's setup runs.
        tickCounter = 0;
        flags &= ~8;
        if (gameState < 18) {
            GameView.setupScene();
            GameEngine.resetCache(2);
            GameEngine.collectGarbage();
        } else {
            GameView.startLevel();
        }
    }

    public static int mapKey(int keyCode) {
        // Key -6 is returned as it is, so the Quit command reaches the handlers unmapped.
        if (keyCode == -6) {
            return keyCode;
        }
        // Key -7 is treated as KEY_NUM5 and so maps to that key's game action.
        if (keyCode == -7) {
            keyCode = KEY_NUM5;
        }
        int action = instance.getGameAction(keyCode);
        // The corner digits keep their own key codes, so KEY_NUM1 returns 49 rather than a game
        // action.
        switch (keyCode) {
            case KEY_NUM1:
            case KEY_NUM3:
            case KEY_NUM7:
            case KEY_NUM9:
                action = keyCode;
                break;
        }
        return action;
    }

}
