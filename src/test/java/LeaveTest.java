/*
 * Picks the title menu's last choice, reached by wrapping left from the first, and checks that the
 * game thread ends, the stored choice is 3 and the MIDlet is gone.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class LeaveTest {
    @Test
    public void lastChoiceFadesThroughWhiteAndEndsTheMidlet() {
        Phone.toTitleMenu();
        Thread game = Phone.gameThread();
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitUntil(() -> !game.isAlive());
        assertEquals(3, GameCanvas.values[255]);
        // The last shade row drawn: full alpha over white.
        assertEquals((short) 0xFFFF, ((short[]) Phone.get("shadeRow"))[0]);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof BJGame);
    }
}
