/*
 * Checks the title menu's second choice: with no save it starts a new game, and after a pause-menu
 * save it brings back the saved column, camera, values and item counts over the ones changed in
 * between.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ContinueTest {
    @Test
    public void continueBringsBackTheSaveOrStartsANewGame() {
        Phone.toTitleMenu();
        // No save yet: a new game.
        Phone.press(Phone.DOWN);
        Phone.newGame();
        assertEquals(1, GameCanvas.level);
        assertEquals(2, Phone.x());
        Phone.press(Phone.RIGHT, 3);
        assertEquals(1, GameCanvas.scrX);
        // These marks are set by hand so that the restored game can be told apart from a fresh
        // one.
        GameCanvas.values[40] = 1234;
        ((byte[]) Phone.get("itemCount"))[2] = 3;
        Phone.press(Phone.SOFT1);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Back to the title, with what was saved changed meanwhile.
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        Phone.waitFor("titleMenu");
        GameCanvas.values[40] = 0;
        GameCanvas.scrX = 0;
        Phone.press(Phone.DOWN);
        Phone.newGame();
        assertEquals(5, Phone.x());
        assertEquals(1, GameCanvas.scrX);
        assertEquals(1234, GameCanvas.values[40]);
        assertEquals(3, ((byte[]) Phone.get("itemCount"))[2]);
        assertEquals(1, Phone.at("unitOn", 1));
        // The player's sprite on view column 4.
        Phone.waitUntil(() -> Phone.pixel(72, 40) == 0xD03030);
    }
}
