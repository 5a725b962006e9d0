import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FightTest {
    static int hp(int slot) {
        return ((int[]) Phone.get("fighterHp"))[slot];
    }

    /**
     * Each choice starts on attack (0); right steps on from where it stands.
     */
    static void command(int moves) {
        Phone.waitUntil(() -> Phone.in("chooseCommand") && !Phone.in("showMsg") && !Phone.in("itemMenu"));
        Phone.press(Phone.RIGHT, moves);
        Phone.press(Phone.FIRE);
    }

    /**
     * Select when the hero has run five frames: the blow lands.
     */
    static void strikeOnTime() {
        Phone.waitUntil(() -> Phone.at("fighterTick", 2) == 5);
        Phone.press(Phone.FIRE);
    }

    /**
     * Select until the messages shown end.
     */
    static void readMessages() {
        Phone.waitFor("showMsg");
        while (Phone.in("showMsg")) {
            Phone.press(Phone.FIRE);
        }
    }

    @Test
    public void firstFightPlaysByKeysToAWin() {
        Phone.toTitleMenu();
        Phone.newGame();
        // To the fighter on (10, 6), facing it.
        Phone.press(Phone.RIGHT, 8);
        Phone.press(Phone.DOWN, 4);
        Phone.press(Phone.FIRE);
        readMessages();
        // Attack enemy 0: the first fight explains the timing and strikes by itself.
        command(0);
        Phone.waitFor("chooseTarget");
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        readMessages();
        Phone.waitFor("enemyTurn");
        Phone.waitUntil(() -> Phone.in("chooseCommand"));
        assertEquals(10, hp(0));
        // The enemies struck back.
        assertEquals(50, Phone.num("life"));
        assertEquals(90, Phone.num("power"));
        // Too early, then too late: each says so and misses enemy 1.
        command(0);
        Phone.press(Phone.FIRE);
        Phone.waitFor("playerAttack");
        Phone.press(Phone.FIRE);
        readMessages();
        command(0);
        Phone.press(Phone.FIRE);
        readMessages();
        Phone.waitUntil(() -> Phone.in("chooseCommand"));
        assertEquals(30, hp(1));
        command(0);
        Phone.press(Phone.FIRE);
        strikeOnTime();
        Phone.waitUntil(() -> hp(1) == 10);
        // Defend: power back by 10, enemy 0's blow halved (2 and 5 instead of 5 and 5).
        Phone.waitUntil(() -> Phone.in("chooseCommand") && !Phone.in("battleRound"));
        int life = Phone.num("life");
        command(1);
        Phone.waitUntil(() -> Phone.in("chooseCommand") && !Phone.in("battleRound"));
        assertEquals(70, Phone.num("power"));
        assertEquals(life - 7, Phone.num("life"));
        // An item: the first one, 10 life.
        command(2);
        Phone.waitFor("itemMenu");
        Phone.press(Phone.FIRE);
        Phone.waitFor("showHeal");
        assertEquals(life + 3, Phone.num("life"));
        assertEquals(0, Phone.at("itemCount", 0));
        // The same choice goes on after an item: 2 -> 3, escape, which is refused.
        command(1);
        Phone.sleep(200);
        assertTrue(Phone.in("chooseCommand") && !Phone.in("battleRound"));
        // 3 -> 0 wraps to attack: enemy 1, then enemy 0 alone with no target to choose.
        command(1);
        Phone.press(Phone.FIRE);
        strikeOnTime();
        Phone.waitUntil(() -> Phone.at("fighterOn", 1) == 0);
        command(0);
        strikeOnTime();
        // Won: the story goes on, life and power refilled.
        readMessages();
        assertEquals(8, GameCanvas.values[10]);
        assertEquals(60, Phone.num("life"));
        assertEquals(100, Phone.num("power"));
        Phone.waitUntil(() -> Phone.in("walkMap") && !Phone.in("showMsg"));
    }
}
