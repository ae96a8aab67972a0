/*
 * Tests GridPathFinder on a 25 by 14 grid prepared as the engine prepares it. Paths are read from
 * index 0, which is the target, back to the start, and turns() counts the changes of step
 * direction along them. One test checks that the search keeps the starting direction up and turns
 * once; the other checks a detour around a blocked column and an empty path once the column is
 * fully blocked.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The path search the engine builds (4 neighbours, turn cost 5), up and down included. */
public class GridPathFinderTest {
    private static GridPathFinder finder(byte[] grid) {
        GridPathFinder f = new GridPathFinder();
        f.prepare(25, 14, grid, 10, 14, 5, 4);
        return f;
    }

    private static int turns(GridPathFinder f) {
        int n = f.getPathLength(), turns = 0;
        // Each pair of consecutive steps whose direction differs counts as one turn.
        for (int i = 2; i < n; i++) {
            int dx0 = f.pathX(i - 1) - f.pathX(i - 2), dy0 = f.pathY(i - 1) - f.pathY(i - 2);
            int dx1 = f.pathX(i) - f.pathX(i - 1), dy1 = f.pathY(i) - f.pathY(i - 1);
            turns += dx0 != dx1 || dy0 != dy1 ? 1 : 0;
        }
        return turns;
    }

    @Test
    public void aSearchFacingUpKeepsGoingUpAndTurnsOnce() {
        GridPathFinder f = finder(new byte[25 * 14]);
        f.findPathSimple(12, 12, 0, 14, 1);               // dir 0 = facing -y
        // From (12, 12) to (14, 1): 11 steps up and 2 to the right give 14 points including the
        // start.
        assertEquals(2 + 11 + 1, f.getPathLength());
        // The point just before the start is (12, 11), so the first step goes up.
        assertEquals(11, f.pathY(f.getPathLength() - 2));
        assertEquals(1, turns(f));
    }

    @Test
    public void pathGoesAroundBlockedTilesAndAWalledTargetHasNone() {
        byte[] grid = new byte[25 * 14];
        for (int r = 0; r < 13; r++) {
            // Value 2 blocks rows 0 to 12 of column 5 under mask 94, leaving only row 13 open.
            grid[r * 25 + 5] = 2;
        }
        GridPathFinder f = finder(grid);
        f.mask = 94;
        f.findPathSimple(2, 2, 3, 8, 2);
        assertEquals(8, f.pathX(0));
        assertEquals(2, f.pathY(0));
        for (int i = 0; i < f.getPathLength(); i++) {
            assertTrue((grid[f.pathY(i) * 25 + f.pathX(i)] & 94) == 0);
        }
        // Value 16 also falls within 94, so column 5 is now blocked in every row and no path
        // exists.
        grid[13 * 25 + 5] = 16;
        f.findPathSimple(2, 2, 3, 8, 2);
        assertEquals(0, f.getPathLength());
    }
}
