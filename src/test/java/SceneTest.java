import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SceneTest {
    @Test
    public void triggerTileChangesLevelAndTheSceneRuns() {
        Phone.toTitleMenu();
        Phone.newGame();
        Phone.hold(Phone.RIGHT, 2000);
        Phone.press(Phone.DOWN, 8);
        // The trigger tile on (14, 10) loads level 2, whose start moves the camera.
        Phone.waitUntil(() -> GameCanvas.level == 2 && GameCanvas.scrX == 6);
        Phone.waitFor("showMsg");
        // The gate opened, the player was walked to (5, 4) and grew stronger.
        assertEquals(0, GameCanvas.map_M[5][7]);
        assertEquals(5, Phone.x());
        assertEquals(4, Phone.y());
        assertEquals(120, Phone.num("life"));
        assertEquals(40, Phone.num("attack"));
        Phone.press(Phone.FIRE);
        // Through the gate to the master, whose script leaves the map.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT, 6);
        assertEquals(10, Phone.x());
        Phone.press(Phone.FIRE);
        Phone.waitFor("showMsg");
        Phone.press(Phone.FIRE);
        Phone.waitFor("titleMenu");
    }
}
