import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest {
    @Test
    public void logoThenTitleScreensThenMenuAndAKeySkipsTheSecondScreen() {
        long t0 = System.currentTimeMillis();
        Phone.start();
        Phone.waitFor("mainLoop");
        // The startup program held the logo for 25 steps of 50 ms.
        assertEquals(25, GameCanvas.values[90]);
        assertTrue(System.currentTimeMillis() - t0 >= 1250);
        Phone.waitFor("waitMs");
        Phone.press(Phone.FIRE);
        // The first screen's wait ended early, so the second screen is not shown.
        assertFalse(Phone.in("showTitle"));
        Phone.waitFor("titleMenu");
    }
}
