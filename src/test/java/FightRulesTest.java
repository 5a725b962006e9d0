/*
 * Calls the fight rule methods directly on the running canvas, with its private fields set through
 * Phone, so each rule is checked without playing a fight.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The fight's rules, called on the running game's canvas while it waits in the title menu.
 */
public class FightRulesTest {
    static GameCanvas c;

    @BeforeClass
    public static void start() {
        Phone.toTitleMenu();
        c = BJGame.canvas;
    }

    @Test
    public void aLossCountsBeforeAWinAndLifeStopsAtZero() {
        // Slot 2 is the hero's and the others are enemies. Life below zero counts as a loss (1)
        // even though no enemy is left: values[10] becomes 7 and life is raised to 0.
        Phone.set("fighterOn", new byte[] {0, 0, 1, 0});
        Phone.set("life", (byte) -3);
        assertEquals(1, c.checkBattleEnd(10));
        assertEquals(7, GameCanvas.values[10]);
        assertEquals(0, Phone.num("life"));
        Phone.set("life", (byte) 5);
        // With life back and still no enemy on, the fight is a win (2) and values[10] becomes 8.
        assertEquals(2, c.checkBattleEnd(10));
        assertEquals(8, GameCanvas.values[10]);
        Phone.set("fighterOn", new byte[] {0, 1, 1, 0});
        assertEquals(0, c.checkBattleEnd(10));
    }

    @Test
    public void itemsListOnlyOwnedOnesAndCapLifeAndPower() {
        // Counts {0,2,0,1,0} mean items 1 and 3 are owned, so itemAt lists those two and gives 5,
        // the array length, past them.
        Phone.set("itemCount", new byte[] {0, 2, 0, 1, 0});
        assertEquals(1, c.itemAt(0));
        assertEquals(3, c.itemAt(1));
        assertEquals(5, c.itemAt(2));
        Phone.set("life", (byte) 115);
        // Using an item raises life to at most 120, or power to at most 100, and takes one from
        // the item's count.
        c.useItem(1, 0);
        assertEquals(120, Phone.num("life"));
        assertEquals(1, Phone.at("itemCount", 1));
        Phone.set("power", (byte) 95);
        c.useItem(3, 0);
        assertEquals(100, Phone.num("power"));
        assertEquals(0, Phone.at("itemCount", 3));
    }

    @Test
    public void attackNeedsPowerItemsNeedOneAndEscapeIsRefused() {
        Phone.set("power", (byte) 10);
        assertEquals(0, c.checkCommand(0));
        Phone.set("power", (byte) 5);
        assertEquals(1, c.checkCommand(0));
        assertEquals(0, c.checkCommand(1));
        c.spendPower(0);
        assertEquals(0, Phone.num("power"));
        Phone.set("itemCount", new byte[5]);
        assertEquals(3, c.checkCommand(2));
        assertEquals(4, c.checkCommand(3));
    }

    @Test
    public void oneEnemyLeftIsTheTargetWithoutAChoice() {
        Phone.set("fighterOn", new byte[] {1, 0, 1, 0});
        assertEquals(1, c.countAlive(0));
        assertEquals(0, c.loneEnemy());
        Phone.set("fighterOn", new byte[] {0, 1, 1, 0});
        assertEquals(1, c.loneEnemy());
    }
}
