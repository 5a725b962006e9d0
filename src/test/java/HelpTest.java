/*
 * Opens help from the title menu and checks, by the pixel colours of the two scroll arrows, that
 * each arrow is red only while more lines lie beyond its end, as held keys scroll to the bottom
 * and back.
 */
import org.junit.Test;

public class HelpTest {
    static final int RED = 0xFF0000;
    static final int GREY = 0xC0C0C0;

    /**
     * The up arrow's and the down arrow's colour.
     */
    static void arrows(int up, int down) {
        // The up arrow is sampled at (54, 118) and the down arrow at (70, 118).
        Phone.waitUntil(() -> Phone.pixel(54, 118) == up && Phone.pixel(70, 118) == down);
    }

    @Test
    public void scrollsByHeldKeysWithArrowsRedOnlyWhereMoreLinesLie() {
        Phone.toTitleMenu();
        Phone.press(Phone.RIGHT, 2);
        Phone.press(Phone.FIRE);
        Phone.waitFor("showHelp");
        arrows(GREY, RED);
        // Held down, it scrolls to the last lines.
        Phone.hold(Phone.DOWN, 1500);
        arrows(RED, GREY);
        Phone.press(Phone.UP);
        arrows(RED, RED);
        Phone.hold(Phone.UP, 1500);
        arrows(GREY, RED);
        Phone.press(Phone.SOFT2);
        Phone.waitUntil(() -> !Phone.in("showHelp") && Phone.in("titleMenu"));
    }
}
