/*
 * Plays the game through Phone on the headless emulator. Each test starts the game with no save
 * and quits it afterwards. The tests cover the title, level start, walking into a wall, reaching
 * the goal, both quit paths and saving when the host ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The game as a player meets it, on level 1: 18x22 cells, start (2, 2), a wall at column 12 of
 * row 2, the goal at (2, 19).
 */
public class GameViewTest {

    /**
     * Deleting the store first makes each test start at level 1.
     */
    @Before
    public void startWithoutSave() {
        Phone.deleteSave();
        Phone.start();
    }

    @After
    public void quit() {
        Phone.stop();
    }

    @Test
    public void startShowsTitle() {
        assertSame(GameCanvas.instance, MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
        assertEquals(17, GameCanvas.gameState);
        assertEquals("Quit", GameCanvas.quitCommand.getLabel());
        assertEquals("Ok", GameCanvas.okCommand.getLabel());
        assertEquals(1, GameView.levelReached);
    }

    @Test
    public void okStartsLevelAtStartCell() {
        // Sends Ok the way a soft-key press on the canvas would.
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(GameCanvas.okCommand, GameCanvas.instance);
        // Waiting for tickCounter > 0 makes sure startLevel has finished and at least one tick has
        // run.
        Phone.waitFor(() -> GameCanvas.gameState == 18 && GameCanvas.tickCounter > 0);
        assertEquals(18, GameView.layer.params[0]);
        // (2 × 16 + 8) << 8 is the centre of start cell (2, 2) in 24.8 units.
        assertEquals(40 << 8, GameView.player.posX);
        assertEquals(40 << 8, GameView.player.posY);
        assertEquals(GameView.ANIM_IDLE, GameView.player.getFrameIndex());
    }

    @Test
    public void playerWalksScrollsAndStopsAtWall() {
        Phone.startLevel();
        Phone.hold(Canvas.RIGHT, true);
        // The box reaches 6 px right of the player, so the wall at x 192 stops it at 184.
        Phone.waitFor(() -> GameView.player.posX == 184 << 8);
        assertEquals(GameView.ANIM_WALK, GameView.player.getFrameIndex());
        Phone.sleep(200);
        Phone.hold(Canvas.RIGHT, false);
        assertEquals(184 << 8, GameView.player.posX);
        // The view follows, clamped to the map's 288 px.
        assertEquals(48, GameView.layer.params[4]);
        // 48 is the view x: 184 - 120 = 64, clamped to 288 - 240. offsetX is its negation.
        assertEquals(-48, GameView.offsetX);
        Phone.waitFor(() -> GameView.player.getFrameIndex() == GameView.ANIM_IDLE);
        Phone.hold(Canvas.LEFT, true);
        Phone.waitFor(() -> GameView.player.posX < 184 << 8);
        Phone.hold(Canvas.LEFT, false);
        // After moving left, the sprite carries flip 2.
        assertEquals(2, GameView.player.flipFlags);
    }

    @Test
    public void goalStartsNextLevel() {
        Phone.startLevel();
        Phone.walkToGoal();
        // Level 2's map is 24 columns wide.
        Phone.waitFor(() -> GameView.layer.params[0] == 24 && GameCanvas.tickCounter > 0);
        assertEquals(18, GameCanvas.gameState);
        // startLevel clears the goal bit that was set on reaching the goal.
        assertEquals(0, GameView.gameFlags & 2048);
    }

    @Test
    public void quitInLevelReturnsToTitle() {
        Phone.startLevel();
        Phone.press(-6);
        Phone.waitFor(() -> GameCanvas.gameState == 17 && GameCanvas.tickCounter > 0);
        // The title's setupScene released the level's layer.
        assertNull(GameView.layer);
    }

    @Test
    public void quitOnTitleEndsMidlet() {
        Phone.press(-6);
        Phone.waitFor(() -> GameCanvas.threadStopped);
        assertNull(GameCanvas.instance);
        assertNull(GameView.images);
        assertNull(GameView.saveData);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MainApp);
    }

    @Test(timeout = 60000)
    public void hostEndingMidletSavesLevelReached() throws Exception {
        Phone.startLevel();
        Phone.walkToGoal();
        // The host ends the MIDlet directly instead of going through Quit, yet the restart still
        // finds level 2.
        MIDletBridge.getMIDletAccess().destroyApp(true);
        assertNull(GameCanvas.instance);
        Phone.start();
        assertEquals(2, GameView.levelReached);
    }

}
