/*
 * Checks that the level reached in store "sav" survives a restart and that a record whose byte no
 * longer matches its CRC-32 brings the game back to level 1.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The level reached, kept in record 1 of store "sav" across starts of the game on one phone.
 */
public class SaveTest {

    @Test
    public void levelReachedSurvivesRestart() {
        Phone.start();
        Phone.startLevel();
        Phone.walkToGoal();
        Phone.stop();
        Phone.start();
        assertEquals(2, GameView.levelReached);
        Phone.stop();
    }

    @Test
    public void damagedRecordStartsAtLevelOne() throws Exception {
        Phone.start();
        Phone.stop();
        RecordStore store = RecordStore.openRecordStore("sav", false);
        byte[] record = store.getRecord(1);
        // A fresh game quits with level 1 stored in byte 0.
        assertEquals(1, record[0]);
        // Changing the byte without updating its CRC makes the checksum check fail on the next
        // start.
        record[0] = 2;
        store.setRecord(1, record, 0, record.length);
        store.closeRecordStore();
        Phone.start();
        assertEquals(1, GameView.levelReached);
        Phone.stop();
    }

}
