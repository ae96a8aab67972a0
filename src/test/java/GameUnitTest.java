/*
 * Tests GameUnit timers and commands in GameFixture's screenless game. tap() taps a unit and plays
 * until it reaches a state, and expire() moves a unit's timer 1 ms into the past and runs one
 * frame so the timer fires. The tests cover a producer pausing on an energy shortage, hourly
 * happiness loss and an event running out, repeated use and removal of a kind 4 unit, the calf and
 * pen pair, bonusLevel read through reflection, and moving a linked fence.
 */
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Timers of the kinds and energy pauses, kind-4 uses, move/link/canPlace, events, the pairing and the bonus level. */
public class GameUnitTest {
    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh layout without a save.
        GameFixture.start(false);
    }

    private static void tap(GameUnit u, int toState) {
        GameFixture.tapWorld(u.posX + 5, u.posY + 5);
        assertTrue("state " + toState, GameFixture.playUntil(() -> u.state == toState));
    }

    private static void expire(GameUnit u) {
        u.timer = System.currentTimeMillis() - 1;
        // One frame is enough, since the timer is already 1 ms in the past.
        GameEngine.step(40);
    }

    @Test
    public void producerRunsItsTimerAndAnEnergyShortagePausesAndShiftsIt() throws Exception {
        GameUnit mill = GameFixture.unit(1, 201, 7, 1);
        // Resource use 3 is set to 50 before the producer is started.
        GameEngine.usage[3] = 50;
        tap(mill, 0);
        tap(mill, 1);
        long left = mill.timer - System.currentTimeMillis();
        assertTrue(left > 55000 && left <= 60000);          // attr(25) = 1 minute
        // A negative deficit[1] makes the next upkeep pause the producer and record pauseStart.
        GameEngine.deficit[1] = -1;
        GameFixture.upkeep();
        assertTrue(mill.pauseStart != 0);
        long timer = mill.timer;
        // 30 ms pass while paused.
        Thread.sleep(30);
        GameEngine.deficit[1] = 100;
        // A positive deficit[1] resumes it, and the timer is pushed back by at least the 30 ms
        // that were spent paused.
        GameFixture.upkeep();
        assertEquals(0, mill.pauseStart);
        assertTrue(mill.timer >= timer + 30);
        expire(mill);
        assertEquals(2, mill.state);
    }

    @Test
    public void kind0LosesHappinessEveryHourAndAnEventRunsOutIntoItsRemains() {
        GameUnit house = GameFixture.unit(0, 311, 4, 1);
        int happy = house.happiness();
        expire(house);
        // Each expiry of the house takes exactly one from its happiness.
        assertEquals(happy - 1, house.happiness());
        // The next timer is more than 3,500,000 ms ahead, close to an hour's 3,600,000.
        assertTrue(house.timer - System.currentTimeMillis() > 3500000);
        GameUnit hit = GameFixture.unit(0, 301, 1, 1);
        // Unit 301 at tile (1, 1) starts in state 13000.
        assertEquals(13000, hit.state);
        expire(hit);
        assertFalse(hit.state == 13000);
        GameEngine.step(40);
        // A further frame must not put it back into 13000.
        assertFalse(hit.state == 13000);
    }

    @Test
    public void kind4UseRewardsRegrowsAndTheLastUseRemovesTheUnit() {
        GameUnit bush = GameFixture.unit(4, 114, 22, 1);
        // data[0] holds the remaining uses.
        int uses = bush.data[0];
        int kinds = GameUnit.kind4Count;
        tap(bush, 1);
        assertEquals(uses - 1, bush.data[0]);
        // Resource 3 is 2 after one use.
        assertEquals(2, GameEngine.getResource(3));         // attr(22) goods, attr(23) 2
        expire(bush);
        assertEquals(0, bush.state);
        // With one use left, the next tap removes the unit.
        bush.data[0] = 1;
        GameFixture.tapWorld(bush.posX + 5, bush.posY + 5);
        assertTrue(GameFixture.playUntil(() -> bush.slot < 0));
        assertNull(GameFixture.unit(4, 114, 22, 1));
        GameUnit regrowing = GameFixture.unit(4, 146, 22, 1);   // type 13 is replaced where it stood
        assertEquals(1, regrowing.state);
        // kind4Count is unchanged, because the removed unit is replaced at the same tile by id 146
        // in state 1.
        assertEquals(kinds, GameUnit.kind4Count);
    }

    @Test
    public void theCalfsTimeUpPutsThePenInItsPairState2() {
        GameUnit pen = GameFixture.unit(5, 168, 1, 9);
        GameUnit calf = GameFixture.unit(2, 221, 1, 9);
        // The pen starts in state 1.
        assertEquals(1, pen.state);
        expire(calf);
        // The calf needs two expiries, the first taking it to state 1 and the second to state 2,
        // and the second also moves the pen to state 2.
        assertEquals(1, calf.state);
        expire(calf);
        assertEquals(2, calf.state);
        assertEquals(2, pen.state);
    }

    @Test
    public void bonusLevelReadsTheProductionTimeInMinutes() throws Exception {
        // bonusLevel is private and static, so it is invoked with a null receiver.
        Method level = GameUnit.class.getDeclaredMethod("bonusLevel", MapEntry.class);
        level.setAccessible(true);
        int[] expected = {3, 5, 7};
        // Attribute 25 at 59, 60 and 720 minutes must give levels 3, 5 and 7.
        int[] minutes = {59, 60, 720};
        for (int i = 0; i < 3; i++) {
            int[] first = new int[34];
            first[25] = minutes[i];
            MapEntry e = new MapEntry();
            // The entry is set up with a null second array, so bonusLevel is expected to need only
            // the first.
            e.setup(1, 9999, first, null, -1);
            assertEquals(expected[i], level.invoke(null, e));
        }
    }

    @Test
    public void movingAFenceUnlinksItRefusesAnOccupiedSpotAndLinksItWhereItLands() {
        GameUnit end = GameFixture.unit(5, 167, 7, 12);
        GameUnit next = GameFixture.unit(5, 167, 6, 12);
        // The low four bits of data[1] are fence links; these positions read them as bit 0 up, bit
        // 1 right, bit 2 down and bit 3 left.
        assertEquals(1 << 3, end.data[1]);
        assertEquals(1 << 1 | 1 << 3, next.data[1] & 0xf);
        GameEngine.beginMove(end);                          // menu 6: move
        assertTrue(GameEngine.isPlacing());
        // Picking the fence up clears its neighbour's link to it, bit 1, and frees its tile.
        assertEquals(1 << 3, next.data[1] & 0xf);
        assertFalse(GameEngine.tileHasFlags(7, 12, 0xff));
        // Each spot is tapped twice; on tile (5, 12), which holds another fence, the move is still
        // in progress afterwards.
        GameFixture.tapWorld(5 * 32 + 5, 12 * 32 + 5);    // onto another fence
        GameFixture.tapWorld(5 * 32 + 5, 12 * 32 + 5);
        assertTrue(GameEngine.isPlacing());
        GameFixture.tapWorld(6 * 32 + 5, 11 * 32 + 5);    // above its old neighbour
        GameFixture.tapWorld(6 * 32 + 5, 11 * 32 + 5);
        assertFalse(GameEngine.isPlacing());
        assertEquals(6 * 32, end.posX);
        assertEquals(11 * 32, end.posY);
        assertTrue(GameEngine.tileHasFlags(6, 11, 1));
        // Dropped at (6, 11), above its old neighbour, it links down with bit 2, and the neighbour
        // gains bit 0 and keeps its left link.
        assertEquals(1 << 2, end.data[1]);
        assertEquals(1 << 0 | 1 << 3, next.data[1] & 0xf);
        // The neighbour's animation takes the same link bits.
        assertEquals(1 << 0 | 1 << 3, next.animation);
    }
}
