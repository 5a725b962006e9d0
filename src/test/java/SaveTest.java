import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SaveTest {
    /**
     * True when some pixel of the message line at the top has the message colour.
     */
    static boolean messageShown() {
        for (int x = 22; x < 100; x++) {
            for (int y = 4; y < 16; y++) {
                if (Phone.pixel(x, y) == 0x663300) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void pauseMenuSaveWritesRecordOneAndSaysSo() throws Exception {
        Phone.toTitleMenu();
        Phone.newGame();
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SOFT1);
        Phone.waitFor("pauseMenu");
        Phone.waitUntil(() -> !messageShown());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitUntil(SaveTest::messageShown);
        RecordStore rs = RecordStore.openRecordStore("game", false);
        byte[] b = rs.getRecord(1);
        rs.closeRecordStore();
        assertEquals(623, b.length);
        // Level, then the player's column in the first unit record.
        assertEquals(1, b[1]);
        assertEquals(3, b[7]);
    }
}
