/*
 * Checks visitors and helpers in a freshly started game. Visitor 901 leaves a note unit on its
 * tile once its check time passes. Helper 902 is assigned to a cabin whose happiness falls to zero
 * and walks towards it. When 902 carries an item, the player serves it through a request instead
 * of queueing it for defence. liveUntil advances game time in 40 ms frames and runs
 * GameFixture.upkeep instead of a plain step on each whole second.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Visitors and helpers: a visitor's note, a helper for an unhappy home, the defence queue. */
public class VisitorTest {
    @Before
    public void setUp() throws Exception {
        GameFixture.start(false);
    }

    static MobileUnit visitor(int entryId) {
        for (MobileUnit m : GameEngine.mobileUnits) {
            // Skips the player; returns the first match, or null once the unit has left the list.
            if (m != null && m != GameEngine.player && m.entry.id == entryId) return m;
        }
        return null;
    }

    /** Frames with the once-a-second upkeep, until done or 30 s of game time. */
    static boolean liveUntil(java.util.function.BooleanSupplier done) throws Exception {
        // Example: upkeep runs at t 0 and 1000 with steps at 40..960 between them. At most 750
        // frames cover 30000 ms, and done is checked once more for the result.
        for (int t = 0; t < 30000 && !done.getAsBoolean(); t += 40) {
            if (t % 1000 == 0) GameFixture.upkeep(); else GameEngine.step(40);
        }
        return done.getAsBoolean();
    }

    @Test
    public void aVisitorWaitsItsMinutesThenLeavesANoteThatShowsMessage29() throws Exception {
        MobileUnit v = visitor(901);
        assertTrue(GameEngine.visitors.contains(v));
        // Pixel position divided by the 32-pixel tile size; the note is expected on this tile.
        int col = v.posX / 32, row = v.posY / 32;
        GameFixture.play(1000);
        assertTrue(v.slot >= 0);
        assertTrue(v.nextCheckTime - GameEngine.currentTime() > 55000);   // target 1401: 1 minute
        // Moves the check time into the past instead of waiting out the minute.
        v.nextCheckTime = GameEngine.currentTime() - 1;
        GameEngine.step(40);
        assertNull(visitor(901));
        assertFalse(GameEngine.visitors.contains(v));
        GameUnit note = GameFixture.unit(3, 1293, col, row);
        assertNotNull(note);
        assertTrue(note.getMessageId() >= 14648 && note.getMessageId() <= 14662);      // 901 writes notices
        // data[1] holds the day number, milliseconds of game time divided by 86400000.
        assertEquals(GameEngine.currentTime() / 86400000L, note.data[1]);
        assertEquals(10, note.getAmount());
        assertTrue(note.getTextId() >= 2156 && note.getTextId() <= 2164);
        GameFixture.tapWorld(note.posX + 5, note.posY + 5);
        assertTrue(GameFixture.playUntil(() -> GameEngine.menu == 1));
        String text = UnitMenuTest.text();
        // Menu 1 must show text 29, the note's own message and "(+10)", which matches getAmount()
        // of 10.
        assertTrue(text, text.contains(GameEngine.getText(29)) && text.contains(GameEngine.getText(note.getMessageId())) && text.contains("(+10)"));
    }

    @Test
    public void anUnhappyHomeGetsAHelperAssignedThatWalksToIt() throws Exception {
        GameUnit cabin = GameFixture.unit(0, 311, 4, 1);
        MobileUnit helper = visitor(902);
        cabin.timer = System.currentTimeMillis() - 1;       // the hourly happiness loss
        GameEngine.step(40);
        assertEquals(0, cabin.happiness());
        // data[1] of the home holds the assigned helper's id.
        assertEquals(helper.id, cabin.data[1]);
        assertSame(cabin, helper.owner);
        assertNotNull(helper.targetEntry);
        // The helper has to come within one tile of (5,3) on each axis within 30 s of game time.
        assertTrue(liveUntil(() -> Math.abs(helper.posX / 32 - 5) <= 1 && Math.abs(helper.posY / 32 - 3) <= 1));
    }

    @Test
    public void aThreateningUnitIsQueuedAndThePlayerServesIt() throws Exception {
        MobileUnit peddler = visitor(902);
        MapEntry shears = GameEngine.getDefinition(12, 1253);
        peddler.carriedItem = shears;
        // A single upkeep is enough for the player to take the peddler on: the request is set and
        // the peddler is not in defenseQueue.
        GameFixture.upkeep();
        assertNotNull("served: the player's command on it", peddler.request);
        assertFalse(GameEngine.defenseQueue.contains(peddler));
        assertTrue(GameFixture.playUntil(() -> peddler.carriedItem == null));
        // The taken item ends up as a single 1253 among the player's items, and the request is
        // then cleared.
        assertEquals(1, GameEngine.itemCounts[GameEngine.findItem(1253)]);
        assertNull(peddler.request);
    }
}
