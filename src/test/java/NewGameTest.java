/*
 * Starts a new game from the title menu and checks that values are cleared, level 1 with its
 * 16-column map is loaded and units 0 to 3 are on.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class NewGameTest {
    @Test
    public void clearsValuesAndStartsLevelOneWithItsUnits() {
        Phone.toTitleMenu();
        GameCanvas.values[33] = 9;
        Phone.newGame();
        assertEquals(0, GameCanvas.values[33]);
        assertEquals(1, GameCanvas.level);
        assertEquals(16, GameCanvas.mapW);
        for (int i = 0; i < 4; i++) {
            assertEquals(1, Phone.at("unitOn", i));
        }
        // The player's sprite on its tile (2, 2), the wall above it.
        Phone.waitUntil(() -> Phone.pixel(40, 40) == 0xD03030);
        assertEquals(0x707070, Phone.pixel(40, 8));
    }
}
