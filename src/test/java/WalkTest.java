import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class WalkTest {
    @Test
    public void stepsScrollAndAreBlockedByWallsUnitsAndTheEdge() {
        Phone.toTitleMenu();
        Phone.newGame();
        Phone.press(Phone.RIGHT);
        assertEquals(3, Phone.x());
        // A held key keeps stepping up to the wall in column 15; the view stops at the map's end.
        Phone.hold(Phone.RIGHT, 2000);
        assertEquals(14, Phone.x());
        assertEquals(8, GameCanvas.scrX);
        // Back west the player is held at view column 4 while the view scrolls.
        Phone.press(Phone.LEFT, 3);
        assertEquals(11, Phone.x());
        assertEquals(7, GameCanvas.scrX);
        // The tree top on (11, 2) is drawn over the player, the flowers on (4, 3) under it.
        Phone.waitUntil(() -> Phone.pixel(72, 40) == 0x1E5A1E);
        Phone.press(Phone.LEFT, 7);
        Phone.press(Phone.DOWN);
        assertEquals(0, GameCanvas.scrX);
        Phone.waitUntil(() -> Phone.pixel(72, 56) == 0xD03030 && Phone.pixel(56, 56) == 0xE080A0);
        // The fighter on (10, 6) blocks.
        Phone.press(Phone.RIGHT, 6);
        Phone.press(Phone.DOWN, 3);
        assertEquals(10, Phone.x());
        assertEquals(5, Phone.y());
        // So does the map's west edge.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.DOWN, 4);
        Phone.hold(Phone.LEFT, 1500);
        Phone.press(Phone.LEFT);
        assertEquals(0, Phone.x());
        assertEquals(9, Phone.y());
        // The wanderer steps away from its column 6 and animates.
        Phone.waitUntil(() -> Phone.at("unitCol", 1) != 6);
        Phone.waitUntil(() -> Phone.at("unitDir", 1) == 2);
        // The wide fighter on the last two columns of a row open to the east may not step out.
        BJGame.canvas.setMapMask(15, 9, 0);
        BJGame.canvas.setUnitPos(3, 14, 9);
        assertFalse(BJGame.canvas.canMove(3, 3));
    }
}
