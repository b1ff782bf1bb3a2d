import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.rules.ExternalResource;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

/**
 * Runs MainApp on MicroEmulator's Headless phone in this JVM, with a memory record store that
 * lasts as long as the JVM, and presses its keys.
 */
public class Phone {

    /**
     * Starts MainApp, the first time on a new phone, then again on the same one, and waits for
     * the title.
     */
    public static void start() {
        if (MIDletBridge.getMicroEmulator() == null) {
            // In MicroEmulator 2.0.4, a repaint asked for just as the event thread takes a paint
            // off its queue can throw in the asking thread: the game thread, when cleanup's
            // removeCommands asks for two back to back. At 10 paints a second, cleanup comes right
            // after a paint, so its first repaint waits on the queue and the second joins it.
            EventDispatcher.maxFps = 10;
            // The memory record store lasts as long as the JVM, so a later start finds the save.
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--quiet", "MainApp"});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        // tickCounter > 0 means the title has ticked at least once.
        waitFor(() -> GameCanvas.instance != null && GameCanvas.gameState == 17 && GameCanvas.tickCounter > 0);
    }

    /**
     * For a test class: the game started and waiting on its title, then quit.
     */
    public static ExternalResource onTitle() {
        return new ExternalResource() {
            protected void before() {
                start();
            }

            protected void after() {
                stop();
            }
        };
    }

    /**
     * From the title, 5 starts a level; waits for its first tick.
     */
    public static void startLevel() {
        // 53 is the key code of 5, Canvas.KEY_NUM5.
        press(53);
        waitFor(() -> GameCanvas.gameState == 18 && GameCanvas.tickCounter > 0);
    }

    /**
     * In level 1, walks down from the start to the goal, straight below it, and waits for the
     * level reached to go up.
     */
    public static void walkToGoal() {
        hold(Canvas.DOWN, true);
        // The goal is straight below the start, so holding DOWN alone reaches it.
        waitFor(() -> GameView.levelReached == 2);
        hold(Canvas.DOWN, false);
    }

    /**
     * Quits to the title, then quits the MIDlet, which saves on its way out.
     */
    public static void stop() {
        if (GameCanvas.instance == null) {
            return;
        }
        // In a level, Quit only goes back to the title; a second Quit ends the MIDlet.
        if (GameCanvas.gameState == 18) {
            press(-6);
            waitFor(() -> GameCanvas.gameState == 17 && GameView.layer == null);
        }
        press(-6);
        waitFor(() -> GameCanvas.instance == null && GameCanvas.threadStopped);
    }

    public static void deleteSave() {
        try {
            RecordStore.deleteRecordStore("sav");
        } catch (Exception noPhoneOrNoSave) {
        }
    }

    public static void press(int keyCode) {
        // Pressed and released at once; use hold for keys that must stay down across ticks.
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
    }

    /**
     * Presses or releases the phone's key for a game action, such as Canvas.RIGHT.
     */
    public static void hold(int gameAction, boolean down) {
        int keyCode = GameCanvas.instance.getKeyCode(gameAction);
        if (down) {
            display().keyPressed(keyCode);
        } else {
            display().keyReleased(keyCode);
        }
    }

    /**
     * Waits up to 20 s for the condition; one that throws while the game changes state counts
     * as false.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.getAsBoolean()) {
                    return;
                }
            } catch (RuntimeException changing) {
            }
            sleep(20);
        }
        assertTrue("timed out", false);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

}
