/*
 * Tests the animal, a Projectile, in GameFixture's screenless game. Each test starts a fresh
 * layout and takes the animal from the first non-null projectile slot, then drives it with 40 ms
 * GameEngine.step frames or with taps through GameFixture. One test follows its walk along a
 * route, one fights fresh animals with two weapons in turn and checks the resource rewards and the
 * removal, and one runs the catch command by tapping twice. All tests share the engine statics, so
 * setUp resets them before every test.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The animal: walks free tiles facing its way, weapon damage and rewards to its end, the catch command. */
public class AnimalTest {
    @Before
    public void setUp() throws Exception {
        // With keepSave false, start also clears RMS, so a save left by an earlier test is never
        // restored here.
        GameFixture.start(false);
    }

    /**
     * Returns the first non-null projectile, or null when there is none; the tests use the result
     * directly, so they rely on the layout spawning an animal.
     */
    static Projectile animal() {
        for (Projectile p : GameEngine.projectiles) {
            if (p != null) return p;
        }
        return null;
    }

    @Test
    public void itWalksAPathOverFreeTilesFacingItsWay() {
        Projectile fox = animal();
        // The animal starts in state 2, the state that holds the idle wait cleared below.
        assertEquals(2, fox.state);
        int c0 = fox.posX / 32, r0 = fox.posY / 32;
        fox.timer = 0;                                       // the idle wait is over
        GameEngine.step(40);
        // The one frame after the wait ends is expected to switch it to walking, state 3.
        assertEquals(3, fox.state);
        java.util.Set<Integer> waypoints = new java.util.HashSet<>();   // each one after the start tile is stood on
        // Index 0 of the route is skipped as the start tile; each later point is stored as its
        // pixel position x << 16 | y, so tile (3, 4) becomes 96 << 16 | 128, matching the key
        // built from posX and posY below.
        for (short[] p; (p = GameEngine.routePoint(fox.pathIndex, waypoints.size() + 1)) != null; ) {
            waypoints.add(p[0] * 32 << 16 | p[1] * 32);
        }
        int dx = 0, dy = 0;
        // The walk is bounded by 30 s of game time, so a walk that never ends fails the test
        // instead of hanging it.
        for (int t = 0; t < 30000 && fox.state == 3; t += 40) {
            // 94 & ~(8 | 16 | 64) leaves 6, so this checks only bits 2 and 4 of the tile under the
            // animal in every frame.
            assertFalse("on a blocked tile", GameEngine.tileHasFlags(fox.posX / 32, fox.posY / 32, 94 & ~(8 | 16 | 64)));
            int x = fox.posX, y = fox.posY;
            GameEngine.step(40);
            // A waypoint is crossed off only on a frame that ends exactly on its pixel position,
            // so a walk that cuts past a point leaves it in the set.
            waypoints.remove(fox.posX << 16 | fox.posY);
            // Direction is updated only on frames that moved, so after the loop dx and dy hold the
            // last step's way even if the final frames stood still.
            if (fox.posX != x || fox.posY != y) {
                dx = Integer.signum(fox.posX - x);
                dy = Integer.signum(fox.posY - y);
            }
        }
        // The end of the walk must bring it back to state 2.
        assertEquals(2, fox.state);
        assertTrue("waypoints missed: " + waypoints.size(), waypoints.isEmpty());
        int c1 = fox.posX / 32, r1 = fox.posY / 32;
        assertTrue(c1 != c0 || r1 != r0);
        // Flag 16 must be set at the end tile and not at the start tile, so it is expected to
        // follow the animal.
        assertTrue(GameEngine.tileHasFlags(c1, r1, 16));
        assertFalse(GameEngine.tileHasFlags(c0, r0, 16));
        assertEquals((32 + GameEngine.angle(dx << 8, dy << 8)) & 0xff, fox.facing);   // its last step's way
    }

    @Test
    public void weaponHitsMultiplyTheRewardAndTheDyingAnimalEndsTheLevel() {
        int[][] weapons = {{1054, 3}, {1051, 2}};
        GameEngine.unregisterEntity(animal().slot);          // the home animal stays out of the fight
        // Both weapons run in the same game, so goods and xp are read again on each pass and the
        // checks use differences.
        for (int[] w : weapons) {
            GameEngine.features = 1;                        // flag 0: life with a health bar
            MapEntry weapon = new MapEntry();
            // The weapon entry gets all-zero attribute arrays; only its id, w[0], differs between
            // the two passes.
            weapon.setup(12, w[0], new int[34], new int[8], -1);
            GameEngine.addItem(weapon, 2);
            // A fresh animal is placed at tile (12, 9) in pixels, from definition 1500 of table
            // 15.
            Projectile fox = new Projectile(0, 12 * 32, 9 * 32, GameEngine.getDefinition(15, 1500));
            int slot = fox.slot, player = GameEngine.player.slot;
            int goods = GameEngine.getResource(3), xp = GameEngine.getResource(2);
            GameEngine.attackTarget(player, fox);           // half its life of 100
            assertEquals(7, fox.state);
            assertEquals(goods + 2 * 4, GameEngine.getResource(3));   // attr(30) 2 x 4 with a weapon
            // After the hit the weapon is still held once.
            assertEquals(1, GameEngine.itemCounts[GameEngine.findItem(w[0])]);
            GameEngine.attackTarget(player, fox);
            assertEquals(8, fox.state);
            // At state 8 the animal can no longer be targeted.
            assertFalse(fox.isTargetable());
            assertEquals(goods + 8 + 2 * w[1], GameEngine.getResource(3));   // rewardStock 10 - 8 = 2, x weapon
            // The killing hit also adds one to resource 2.
            assertEquals(xp + 1, GameEngine.getResource(2));
            // State 17 is set by hand so the 2100 ms of play can show the dying animal's end
            // returning the game to state 16.
            GameEngine.state = 17;
            GameFixture.play(2100);
            // Both its projectile and entity slots must be cleared.
            assertNull(GameEngine.projectiles[slot]);
            assertNull(GameEngine.entities[slot]);
            assertEquals(16, GameEngine.state);
        }
    }

    @Test
    public void theFirstCatchGrantsItem1049AndTheNextRemovesTheAnimal() {
        Projectile fox = animal();
        // The tap is made in state 16, the same state the previous test expects the game to return
        // to.
        GameEngine.state = 16;
        // The +5 offset puts the tap inside the animal's tile rather than on its edge.
        GameFixture.tapWorld(fox.posX + 5, fox.posY + 5);
        assertTrue(GameFixture.playUntil(() -> GameEngine.findItem(1049) >= 0));
        // The first catch moves the game to state 17 and leaves the animal in its own slot.
        assertEquals(17, GameEngine.state);
        assertTrue(fox.slot >= 0 && GameEngine.projectiles[fox.slot] == fox);
        // The slot is copied into a local because the lambda below needs an effectively final
        // value, and the animal's own slot field may change when it is removed.
        int slot = fox.slot;
        GameFixture.tapWorld(fox.posX + 5, fox.posY + 5);
        assertTrue(GameFixture.playUntil(() -> GameEngine.projectiles[slot] == null));
        // Item 1049 stays after the second catch removes the animal.
        assertNotNull(GameEngine.items[GameEngine.findItem(1049)]);
        assertEquals(16, GameEngine.state);   // back in play, so the exit saves again
    }
}
