import java.nio.charset.StandardCharsets;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TalkTest {
    /**
     * Faces the wanderer, which walks in row 4 below the player, and selects it.
     */
    static void talk() {
        while (!Phone.in("showMsg")) {
            Phone.waitUntil(() -> Phone.at("unitCol", 1) == Phone.x());
            Phone.press(Phone.DOWN);
            if (Phone.y() == 4) {
                Phone.press(Phone.UP);
                continue;
            }
            Phone.press(Phone.FIRE);
        }
    }

    @Test
    public void selectRunsTheFacedUnitsScriptInPages() {
        Phone.toTitleMenu();
        Phone.newGame();
        Phone.press(Phone.RIGHT, 4);
        Phone.press(Phone.DOWN);
        assertEquals(3, Phone.y());
        talk();
        // Two pages: down turns the first, select ends the second.
        Phone.press(Phone.DOWN);
        assertTrue(Phone.in("showMsg"));
        Phone.press(Phone.FIRE);
        Phone.waitUntil(() -> !Phone.in("showMsg"));
        // The script set the unit's next script.
        assertEquals(2, Phone.at("unitScript", 1));
        talk();
        Phone.press(Phone.SOFT1);
        Phone.waitUntil(() -> !Phone.in("showMsg"));
        assertEquals(3, Phone.y());
        // 155 characters: sixteen lines, the last page one line alone.
        byte[] text = ("一二三四五六七八九十".repeat(15) + "一二三四五").getBytes(StandardCharsets.UTF_8);
        byte[] p = new byte[11 + text.length];
        // Entries 0 to 2 at 6: msg 0 text.
        p[0] = p[2] = p[4] = 6;
        p[6] = 9;
        p[9] = (byte) text.length;
        p[10] = (byte) (text.length >> 8);
        System.arraycopy(text, 0, p, 11, text.length);
        GameCanvas.gameScript.load(p, 0, p.length);
        talk();
        Phone.press(Phone.FIRE, 8);
        Phone.waitUntil(() -> !Phone.in("showMsg"));
        assertTrue(Phone.gameThread().isAlive());
    }
}
