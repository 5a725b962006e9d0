import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FightLostTest {
    @Test
    public void tooLittlePowerIsRefusedAndALostFightShowsTheDefeatThenTheTitle() {
        Phone.toTitleMenu();
        Phone.newGame();
        // Above the wide unit on (12, 4), facing it.
        Phone.press(Phone.RIGHT, 10);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        FightTest.readMessages();
        // The second item, 20 life, then ten blows that all come too late: the first from the
        // item cell, which wraps to attack.
        FightTest.command(2);
        Phone.waitFor("itemMenu");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitUntil(() -> Phone.num("life") == 80);
        FightTest.command(2);
        for (int i = 0; i < 9; i++) {
            FightTest.command(0);
        }
        // One enemy of attack 6 struck ten times; no power is left for another blow.
        FightTest.command(0);
        Phone.sleep(200);
        assertTrue(Phone.in("chooseCommand") && !Phone.in("battleRound"));
        assertEquals(0, Phone.num("power"));
        assertEquals(20, Phone.num("life"));
        // Defending until the life runs out.
        while (!Phone.in("showDefeat")) {
            FightTest.command(1);
            Phone.waitUntil(() -> Phone.in("showDefeat") || Phone.in("chooseCommand") && !Phone.in("battleRound"));
        }
        assertEquals(7, GameCanvas.values[10]);
        FightTest.readMessages();
        Phone.waitFor("titleMenu");
    }
}
