/*
 * Hides the canvas behind another screen while the map runs, checks that the game thread stays
 * held in waitResume with the player unmoved, then shows the canvas again and checks that a key
 * moves the player.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PauseResumeTest {
    @Test
    public void hiddenGameStopsAtItsNextFrameAndGoesOnWhenShown() {
        Phone.toTitleMenu();
        Phone.newGame();
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        display.setCurrent(new Form("other"));
        Phone.waitUntil(() -> !(Boolean) Phone.get("resumed"));
        // This gives the thread time to leave the wait if it were not held.
        Phone.sleep(500);
        // Still held in the wait of one frame.
        assertTrue(Phone.in("waitResume"));
        assertEquals(2, Phone.x());
        display.setCurrent(BJGame.canvas);
        Phone.waitUntil(() -> (Boolean) Phone.get("resumed"));
        Phone.press(Phone.RIGHT);
        Phone.waitUntil(() -> Phone.x() == 3);
    }
}
