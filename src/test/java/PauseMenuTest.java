/*
 * Walks the pause menu through its choices by keys: help opens over the menu and returns to it,
 * down past the last choice wraps to continue, and up from the first wraps to the title.
 */
import org.junit.Test;

public class PauseMenuTest {
    @Test
    public void choicesWrapAndEachDoesItsPart() {
        Phone.toTitleMenu();
        Phone.newGame();
        // The right soft key closes it.
        Phone.press(Phone.SOFT1);
        Phone.waitFor("pauseMenu");
        Phone.press(Phone.SOFT2);
        Phone.waitUntil(() -> !Phone.in("pauseMenu"));
        // 0 -> 2: help, scrolled and left.
        Phone.press(Phone.SOFT1);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        Phone.waitFor("showHelp");
        Phone.hold(Phone.DOWN, 500);
        // The up arrow turning red shows that the held key scrolled the help.
        Phone.waitUntil(() -> Phone.pixel(54, 118) == 0xFF0000);
        Phone.press(Phone.SOFT2);
        Phone.waitUntil(() -> !Phone.in("showHelp"));
        // 2 -> 3 -> 0 wraps: continue.
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        Phone.waitUntil(() -> !Phone.in("pauseMenu") && Phone.in("walkMap"));
        // 0 -> 3 wraps back: the title.
        Phone.press(Phone.SOFT1);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor("titleMenu");
    }
}
