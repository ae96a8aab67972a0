/*
 * Plays through unit menus of a freshly started game by tapping screen coordinates. It reads
 * GameEngine's private rowCode, rows, boxLines, cols and rowsTop through reflection. tapRow finds
 * a row by its code and taps its centre, assuming a 600-pixel menu area from x 100 with a 10-pixel
 * margin split into cols columns, and 32-pixel rows from rowsTop. Each test then checks resources,
 * unit state, item counts or map counters after the menu action.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The menus a unit opens (6, 7, 11, shop/dialog SMS) and an event resolved through menu 7. */
public class UnitMenuTest {
    /**
     * Row codes as they appear in rowCode, listing only those the tests tap or look for.
     */
    static final int RUSH = 1, UPGRADE = 2, STORE = 5, SELL = 6, PAY_CURRENCY = 7, COLLECT = 9, SMS = 10, SHOP1 = 15;

    @Before
    public void setUp() throws Exception {
        // Each test starts a new game so resources and units begin from the same values.
        GameFixture.start(false);
    }

    private static Object get(String name) throws Exception {
        // Static fields, hence get(null); setAccessible opens the private ones.
        Field f = GameEngine.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static int call(String name) throws Exception {
        Method m = GameEngine.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return (Integer) m.invoke(null);
    }

    /** Index of the menu row with this code, -1 when the open menu has none. */
    static int row(int code) throws Exception {
        int[] codes = (int[]) get("rowCode");
        // Only indices below rows belong to the open menu and are scanned.
        for (int i = 0; i < (Integer) get("rows"); i++) {
            if (codes[i] == code) return i;
        }
        return -1;
    }

    /** Taps the row with this code where the menu draws it. */
    static void tapRow(int code) throws Exception {
        int i = row(code);
        assertTrue("row " + code + " in menu " + GameEngine.menu, i >= 0);
        int cols = call("cols");
        int rw = (600 - 20) / cols;
        GameEngine.tap(100 + 10 + i % cols * rw + rw / 2, call("rowsTop") + i / cols * 32 + 16);
    }

    static String text() throws Exception {
        return String.join("\n", (String[]) get("boxLines"));
    }

    /** HUD "move/sell" button, then the unit: menu 6 for it. */
    private static void openUnitMenu(GameUnit u) {
        // Tapping (650,10) and then the unit opens menu 6.
        GameEngine.tap(650, 10);
        GameFixture.tapWorld(u.posX + 5, u.posY + 5);
        assertEquals(6, GameEngine.menu);
    }

    private static void tap(GameUnit u, int toState) {
        GameFixture.tapWorld(u.posX + 5, u.posY + 5);
        // playUntil returns false if the state never comes, and the message names the awaited
        // state.
        assertTrue("state " + toState, GameFixture.playUntil(() -> u.state == toState));
    }

    @Test
    public void rushIsOfferedOnlyWhileATimerRunsAndChargesItsCashAndFinishesTheProduction() throws Exception {
        GameUnit mill = GameFixture.unit(1, 201, 7, 1);
        GameEngine.usage[3] = 50;
        // In state 0 no timer runs, so RUSH must be missing; state 1 has one running, so RUSH is
        // offered.
        tap(mill, 0);
        openUnitMenu(mill);
        assertEquals(-1, row(RUSH));
        GameEngine.closeMenus();
        tap(mill, 1);
        int cash = GameEngine.getResource(1);
        openUnitMenu(mill);
        tapRow(RUSH);
        // One 40 ms frame is enough for the rush to finish: the mill is in state 2 and cash has
        // dropped by rushCost().
        GameEngine.step(40);
        assertEquals(2, mill.state);
        assertEquals(cash - mill.rushCost(), GameEngine.getResource(1));
    }

    @Test
    public void upgradeChargesEachLevelsCoinsUntilTheTopLevel() throws Exception {
        GameUnit cabin = GameFixture.unit(0, 311, 4, 1);
        int coins = GameEngine.getResource(0);
        // The three upgrades cost 30, 60 and 90 coins, 180 in all; level 3 is the top, so the
        // UPGRADE row is gone afterwards.
        int[] costs = {30, 60, 90};
        for (int level = 0; level < 3; level++) {
            openUnitMenu(cabin);
            tapRow(UPGRADE);
            coins -= costs[level];
            assertEquals(level + 1, cabin.level());
            assertEquals(coins, GameEngine.getResource(0));
        }
        assertTrue(cabin.isMaxLevel());
        openUnitMenu(cabin);
        assertEquals(-1, row(UPGRADE));
    }

    @Test
    public void storePutsTheUnitInTheItemsAndSellPaysItsPriceBothLeaveTheMapCountersBalanced() throws Exception {
        GameUnit statue = GameFixture.unit(3, 94, 11, 5);
        GameUnit bed = GameFixture.unit(3, 331, 11, 1);
        openUnitMenu(statue);
        tapRow(STORE);
        // Storing frees the slot, removes the unit from its tile, clears the tile's flags and puts
        // one 94 in the items.
        assertTrue(statue.slot < 0);
        assertNull(GameFixture.unit(3, 94, 11, 5));
        assertEquals(1, GameEngine.itemCounts[GameEngine.findItem(94)]);
        assertFalse(GameEngine.tileHasFlags(11, 5, 0xff));
        int coins = GameEngine.getResource(0);
        // The price is asserted positive so that the coin balance check after selling proves a
        // payment.
        int price = bed.sellPrice(bed.definition.attr(2));
        assertTrue(price > 0);
        openUnitMenu(bed);
        tapRow(SELL);
        assertEquals(coins + price, GameEngine.getResource(0));
        assertNull(GameFixture.unit(3, 331, 11, 1));
        assertTrue(GameEngine.findItem(331) < 0);
        // Recounts kind 3 and type 6 units over the units array. This must match the static
        // counters that GameUnit keeps, so both store and sell have to decrement them.
        int kind3 = 0, type6 = 0;
        for (GameUnit u : GameEngine.units) {
            kind3 += u != null && u.kind == 3 ? 1 : 0;
            type6 += u != null && u.type == 6 ? 1 : 0;
        }
        assertEquals(kind3, GameUnit.kind3Count);
        assertEquals(type6, GameUnit.typeCounts[6]);
    }

    @Test
    public void anEventIsResolvedByPayingCashInMenu7AndTheUnitRestarts() throws Exception {
        GameUnit house = GameFixture.unit(0, 301, 1, 1);
        // The test treats 13000 to 13007 as this unit's event states; 13000 is the state it starts
        // in.
        assertEquals(13000, house.state);
        int cash = GameEngine.getResource(1);
        GameFixture.tapWorld(house.posX + 5, house.posY + 5);
        assertTrue(GameFixture.playUntil(() -> GameEngine.menu == 7));
        tapRow(PAY_CURRENCY);
        assertTrue(GameFixture.playUntil(() -> house.state != 13000));
        assertFalse(house.state >= 13000 && house.state <= 13007);
        // Resolving the event cost exactly 1 cash; 400 more ms of play show the house still placed
        // and not back in an event.
        assertEquals(cash - 1, GameEngine.getResource(1));
        GameFixture.play(400);
        assertTrue(house.slot >= 0);
        assertFalse(house.state >= 13000 && house.state <= 13007);
    }

    @Test
    public void menu11CollectsTheDropsOfAUnitUnderConstructionThenBuildsTheNextStage() throws Exception {
        GameUnit well = GameFixture.unit(13, 1301, 19, 1);
        // 11000 is the starting state here; collecting costs 2 timber (resource 4), moves the well
        // to 11001 and closes all menus.
        assertEquals(11000, well.state);
        int timber = GameEngine.getResource(4);
        GameFixture.tapWorld(well.posX + 5, well.posY + 5);
        assertTrue(GameFixture.playUntil(() -> GameEngine.menu == 11));
        assertTrue(text().contains(GameEngine.getText(2053)));
        tapRow(COLLECT);
        assertEquals(timber - 2, GameEngine.getResource(4));
        assertTrue(GameFixture.playUntil(() -> well.state == 11001));
        assertEquals(0, GameEngine.menu);
    }

    @Test
    public void smsPurchasesFromTheCashShopAndDialog17AreAnsweredUnpaid() throws Exception {
        int cash = GameEngine.getResource(1);
        // (750,10) opens the cash shop, menu 20. PaySms.buy returns false unless paidForTest is
        // set, so menu 1 reports "not confirmed" and cash stays the same.
        GameEngine.tap(750, 10);
        assertEquals(20, GameEngine.menu);
        tapRow(SHOP1);
        tapRow(SMS);
        assertEquals(1, GameEngine.menu);
        assertTrue(text().contains("not confirmed"));
        assertEquals(cash, GameEngine.getResource(1));
        GameEngine.closeMenus();
        GameEngine.usage[4] = 0;                            // the cabin's input, timber, runs short
        GameUnit cabin = GameFixture.unit(0, 311, 4, 1);
        // The timer deadline is put just in the past so that the cabin is due at once, and the tap
        // then opens menu 17.
        cabin.timer = System.currentTimeMillis() - 1;
        GameFixture.tapWorld(cabin.posX + 5, cabin.posY + 5);
        assertTrue(GameFixture.playUntil(() -> GameEngine.menu == 17));
        tapRow(SMS);
        assertTrue(text().contains("not confirmed"));
        assertEquals(cash, GameEngine.getResource(1));
    }
}
