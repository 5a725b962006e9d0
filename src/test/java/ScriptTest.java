import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The interpreter and the save format, on the running game while it waits in the title menu.
 */
public class ScriptTest {
    @BeforeClass
    public static void start() {
        Phone.toTitleMenu();
    }

    @Test
    public void entriesBranchAndLoopUntilTheirEnd() {
        SoundDecoder s = new SoundDecoder(2, 64);
        // No program: nothing to run.
        assertEquals(0, s.step(0));
        // Entry 0 at 2: add 7 1; if values[7] = 3 go on, else back to 2; end 1.
        byte[] p = {2, 0, 4, 7, 0, 1, 0, 2, 7, 0, '=', 0, 3, 0, 2, 0, 0, 1, 0};
        s.load(p, 0, p.length);
        GameCanvas.values[7] = 0;
        assertEquals(1, s.step(0));
        assertEquals(3, GameCanvas.values[7]);
        // An entry past the table runs nothing.
        assertEquals(0, s.step(5));
    }

    @Test
    public void savedValuesComeBackWithTheirSign() {
        GameCanvas.level = 1;
        GameCanvas.values[5] = -2;
        GameCanvas.values[6] = 1000;
        BJGame.canvas.saveGame();
        GameCanvas.values[5] = 0;
        GameCanvas.values[6] = 0;
        BJGame.canvas.loadGame();
        assertEquals(-2, GameCanvas.values[5]);
        assertEquals(1000, GameCanvas.values[6]);
    }
}
