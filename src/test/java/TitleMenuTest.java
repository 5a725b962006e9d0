/*
 * Drives the title menu through the test phone: opens help and leaves it, steps the cursor past
 * both ends, then selects the first entry and checks the game reaches the walking map.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TitleMenuTest {
    @Test
    public void arrowsStepAndWrapAndSelectPicks() {
        Phone.toTitleMenu();
        // 0 -> 1 -> 2: help, which stays in the menu.
        Phone.press(Phone.RIGHT, 2);
        Phone.press(Phone.FIRE);
        Phone.waitFor("showHelp");
        // Leaving help keeps the cursor on entry 2, which the wrap presses below start from.
        Phone.press(Phone.SOFT2);
        Phone.waitUntil(() -> !Phone.in("showHelp"));
        // 2 -> 3 -> 0 wraps forward, 0 -> 3 wraps back, 3 -> 2 -> 3 -> 0.
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.RIGHT, 2);
        // Selection lands on entry 0.
        Phone.press(Phone.SOFT1);
        Phone.waitFor("walkMap");
        assertEquals(0, GameCanvas.values[255]);
    }
}
