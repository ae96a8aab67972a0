/*
 * Tests GameEngine through GameFixture's screenless game: the midlet life cycle, with its
 * frame-loop thread read through reflection, taps that walk the player and run the tapped unit's
 * command, resource caps, walking from between two tiles, and saving and restoring progress. Each
 * test starts from a fresh layout with empty RMS, and time moves only by 40 ms steps, apart from
 * the life-cycle test, where the real loop thread runs.
 */
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Start/pause/resume/exit, the map and the walk, a tap that acts, saved progress, resource caps. */
public class GameEngineTest {
    @Before
    public void setUp() throws Exception {
        // start(false) gives each test a fresh layout without a save.
        GameFixture.start(false);
    }

    private static Thread loop() throws Exception {
        // The private static field loop holds the frame-loop thread; it is read through reflection
        // because there is no accessor.
        Field f = GameEngine.class.getDeclaredField("loop");
        f.setAccessible(true);
        return (Thread) f.get(null);
    }

    @Test
    public void midletStartsOneEngineResumesAfterPauseAndSavesOnExit() throws Exception {
        // reset alone leaves no engine, so startApp has to build it.
        GameFixture.reset(false);
        GloftOTSP midlet = GameFixture.midlet();
        midlet.startApp();
        GameEngine engine = GloftOTSP.engine;
        assertNotNull(engine);
        assertEquals(16, GameEngine.state);
        assertTrue(GameEngine.running);
        assertNotNull(GameEngine.player);
        Thread first = loop();
        assertTrue(first.isAlive());
        midlet.pauseApp();
        // Pausing clears the loop field at once, and the old thread must end within 2 s.
        assertNull(loop());
        first.join(2000);
        assertFalse(first.isAlive());
        midlet.startApp();
        // Resuming reuses the same engine and starts a new loop thread.
        assertSame(engine, GloftOTSP.engine);
        Thread second = loop();
        assertTrue(second.isAlive());
        midlet.destroyApp(true);
        second.join(2000);
        // destroyApp stops the engine and ends the thread.
        assertFalse(GameEngine.running);
        assertFalse(second.isAlive());
        RecordStore save = RecordStore.openRecordStore("otsp-save", false);
        // Exit writes exactly one record to the otsp-save store.
        assertEquals(1, save.getNumRecords());
        save.closeRecordStore();
    }

    @Test
    public void tapOnAReadyProducerWalksThePlayerThereAndHarvestsWithReward() {
        // The mill is table 1, id 201, at tile (7, 1), and starts in state 2, the state it must
        // leave when harvested.
        GameUnit mill = GameFixture.unit(1, 201, 7, 1);
        assertEquals(2, mill.state);
        int coins = GameEngine.getResource(0);
        GameFixture.tapWorld(mill.posX + 5, mill.posY + 5);
        assertTrue(GameFixture.playUntil(() -> mill.state == 0));
        assertTrue(GameEngine.getResource(0) > coins);
        // Resource 2 reaches exactly 1 after one harvest from a fresh game.
        assertEquals(1, GameEngine.getResource(2));
        int dc = GameEngine.player.posX / 32 - 7, dr = GameEngine.player.posY / 32 - 1;
        // The player must end on a tile in columns 6 to 10 and rows 0 to 3, from the offsets dc
        // -1..3 and dr -1..2 around column 7, row 1.
        assertTrue("player next to the mill", dc >= -1 && dc <= 3 && dr >= -1 && dr <= 2);
    }

    @Test
    public void rewardIsCappedByTheResourceLimit() {
        // A cap of 510 on resource 0 limits the harvest reward.
        GameEngine.capacity[0] = 510;
        GameUnit mill = GameFixture.unit(1, 201, 7, 1);
        GameFixture.tapWorld(mill.posX + 5, mill.posY + 5);
        assertTrue(GameFixture.playUntil(() -> mill.state == 0));
        assertEquals(510, GameEngine.getResource(0));
        // Taking away 600 from 510 stops at 0.
        GameEngine.changeResource(0, -600);
        assertEquals(0, GameEngine.getResource(0));
    }

    @Test
    public void tapOnAFreeTileWalksThePlayerThereButBlockedOrOffMapTapsMoveNobody() {
        MobileUnit p = GameEngine.player;
        int x = p.posX, y = p.posY;
        // Flag 4 is set on tile (12, 10), so the tap there must not move the player.
        GameEngine.setTileFlags(12, 10, 1, 1, 4);
        GameFixture.tapWorld(12 * 32 + 5, 10 * 32 + 5);
        GameFixture.play(2000);
        // Screen y 32 + 14 * 32 + 5 is the world point in row 14, because tapWorld adds the same
        // 32 to y.
        p.moveToScreenPoint(100, 32 + 14 * 32 + 5);
        GameFixture.play(2000);
        // After both attempts the player has not moved at all.
        assertEquals(x, p.posX);
        assertEquals(y, p.posY);
        GameFixture.tapWorld(18 * 32 + 5, 5 * 32 + 5);
        // The walk ends exactly on tile (18, 5), in pixels, with no route left.
        assertTrue(GameFixture.playUntil(() -> p.posX == 18 * 32 && p.posY == 5 * 32 && !p.isRouting()));
        // Tile (18, 5) must report flags 8 | 64 once the player stands on it, and tile (12, 7)
        // must not.
        assertTrue(GameEngine.tileHasFlags(18, 5, 8 | 64));
        assertFalse(GameEngine.tileHasFlags(12, 7, 8 | 64));
    }

    @Test
    public void aRouteStartedBetweenTwoTilesIsWalkedToItsEndAndItsCommandRuns() {
        MobileUnit p = GameEngine.player;
        GameFixture.tapWorld(2 * 32 + 5, 7 * 32 + 5);
        // Three 40 ms frames leave the player between two columns.
        GameFixture.play(120);
        assertTrue("between two tiles", p.posX % 32 != 0);
        GameFixture.tapWorld(p.posX / 32 * 32 + 5, 10 * 32 + 5);   // first step at right angles to the offset
        // The new route must still end exactly on row 10 with no route left.
        assertTrue(GameFixture.playUntil(() -> p.posY == 10 * 32 && !p.isRouting()));
        GameUnit mill = GameFixture.unit(1, 201, 7, 1);
        GameFixture.tapWorld(18 * 32 + 5, 5 * 32 + 5);
        // The walk to (18, 5) is again cut short partway before the mill is tapped.
        GameFixture.play(120);
        GameFixture.tapWorld(mill.posX + 5, mill.posY + 5);
        // Even after the redirect the mill's command runs once the player arrives.
        assertTrue(GameFixture.playUntil(() -> mill.state == 0));
    }

    @Test
    public void savedUnitsResourcesAndItemsComeBackAndTheirTimersKeptRunning() throws Exception {
        GameUnit mill = GameFixture.unit(1, 201, 7, 1);
        GameFixture.tapWorld(mill.posX + 5, mill.posY + 5);
        assertTrue(GameFixture.playUntil(() -> mill.state == 0));
        // Resource use 3 is set to 50 before the second tap.
        GameEngine.usage[3] = 50;
        GameFixture.tapWorld(mill.posX + 5, mill.posY + 5);
        // The second tap starts production, state 1, which uses up some of resource 3.
        assertTrue(GameFixture.playUntil(() -> mill.state == 1));
        assertTrue(GameEngine.getResource(3) < 50);
        mill.timer = System.currentTimeMillis() + 50;   // production ends while the game is closed
        GameEngine.addItem(GameEngine.getDefinition(12, 1053), 2);
        int coins = GameEngine.getResource(0);
        int count = 0;
        // Non-null unit slots are counted before the save.
        for (GameUnit u : GameEngine.units) count += u != null ? 1 : 0;
        GameUnit pen = GameFixture.unit(5, 168, 1, 9);
        // State 16 is set before saving, the state the other tests use for play.
        GameEngine.state = 16;
        GameEngine.saveProgress();
        // Sleeping 60 ms lets the mill's timer, set 50 ms ahead, pass while the game is closed.
        Thread.sleep(60);

        // keepSave keeps RMS, so this start loads the save.
        GameFixture.start(true);
        int restored = 0;
        for (GameUnit u : GameEngine.units) restored += u != null ? 1 : 0;
        assertEquals(count, restored);
        assertEquals(coins, GameEngine.getResource(0));
        assertEquals(2, GameEngine.itemCounts[GameEngine.findItem(1053)]);
        GameUnit back = GameFixture.unit(1, 201, 7, 1);
        // The mill comes back still producing, and a single step is enough to see that its timer
        // ran out.
        assertEquals(1, back.state);
        GameEngine.step(40);
        assertEquals(2, back.state);
        GameUnit pen2 = GameFixture.unit(5, 168, 1, 9);
        assertEquals(pen.state, pen2.state);
        // After loading, the pen's partner must be the same object as the calf unit at its tile,
        // (1, 9).
        assertSame(GameFixture.unit(2, 221, 1, 9), pen2.partner);
        // The mill's tile (7, 1) must have flag 2 again after loading.
        assertTrue(GameEngine.tileHasFlags(7, 1, 2));
    }
}
