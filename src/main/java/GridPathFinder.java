/**
 * A* search over a byte grid. A cell is blocked when grid & mask is nonzero, and prepare sets
 * mask to -1, so any nonzero byte blocks.
 */
final class GridPathFinder
{
  // Neighbour offsets as (dx, dy) pairs: four straight moves, then four diagonals.
  private static int[] OFFSETS = { 0, -1, 0, 1, -1, 0, 1, 0, -1, -1, 1, -1, -1, 1, 1, 1 };

  /**
   * Predecessor of each cell on the best route found so far, as a window-local cell index; -1 for
   * the start and for cells not yet reached.
   */
  private short[] parent;

  /**
   * prevOpen and nextOpen make a doubly linked open list threaded through cell indices, with -1
   * meaning no neighbour; a cell is open when either link is set or it is openHead.
   */
  private short[] prevOpen;

  private short[] nextOpen;

  /**
   * Route cost from the start to each cell; it is set to -1 when the cell is closed, and
   * searchGrid skips neighbours marked this way.
   */
  private short[] gCost;

  /**
   * Holds only the heuristic estimate to the target, not the total; insertOpen orders cells by
   * gCost + fCost.
   */
  private short[] fCost;

  private int straightCost;

  private int diagonalCost;

  /**
   * Added to a step whose OFFSETS index differs from the direction of the step into the current
   * node.
   */
  private int turnCost;

  /**
   * How many OFFSETS pairs are tried: 4 gives straight moves only and 8 adds the diagonals; the
   * heuristic also switches on the value 4.
   */
  private int neighborCount;

  private int width;

  private int height;

  /**
   * The full map, row-major with rows of length width; searchGrid reads it through originX and
   * originY so that a sub-window can be searched.
   */
  private byte[] grid;

  int mask;

  /**
   * Path cells as full-grid indices y * width + x, running from the target back to the start.
   */
  short[] path;

  /**
   * Index of the last stored path entry, which is the start cell, or -1 when no path was found.
   */
  int pathLength;

  /**
   * Open cell with the lowest gCost + fCost; -1 when the open list is empty.
   */
  private int openHead;

  private boolean initialized = false;

  /**
   * Must run before any search, because the working arrays are only allocated in init.
   */
  final void prepare(int width, int height, byte[] grid, int straightCost, int diagonalCost, int turnCost, int neighborCount)
  {
    init(width, height, grid, straightCost, diagonalCost, turnCost, neighborCount, -1);
  }

  private void init(int width, int height, byte[] grid, int straightCost, int diagonalCost, int turnCost, int neighborCount, int mask)
  {
    this.width = width;
    this.height = height;
    this.grid = grid;
    this.mask = mask;

    this.straightCost = straightCost;
    this.diagonalCost = diagonalCost;
    this.turnCost = turnCost;
    this.neighborCount = neighborCount;

    // With 12000 entries per array, the window needs areaWidth * areaHeight <= 12000. Full-grid
    // indices in path and the costs in gCost are stored as shorts, so they must stay below 32768.
    parent = new short[12000];
    prevOpen = new short[12000];
    nextOpen = new short[12000];
    gCost = new short[12000];
    fCost = new short[12000];
    openHead = -1;

    path = new short[12000];
    pathLength = -1;

    initialized = true;
  }

  /**
   * Searches the whole grid, with the window origin at 0,0 and the window size equal to the grid
   * size.
   */
  final void findPathSimple(int startX, int startY, int direction, int targetX, int targetY)
  {
    searchGrid(startX, startY, direction, targetX, targetY, 0, 0, width, height);
  }

  /**
   * Start and target are given in grid coordinates inside the window at originX, originY.
   * direction is the OFFSETS index treated as the previous step, so a first move in any other
   * direction pays turnCost.
   */
  final void searchGrid(int startX, int startY, int direction, int targetX, int targetY, int originX, int originY, int areaWidth, int areaHeight)
  {
    int dir = direction;
    int node;
    // Clears every per-cell array so that no state from an earlier search remains.
    for (node = 0; node < 12000; node++) {
      parent[node] = -1;
      prevOpen[node] = -1;
      nextOpen[node] = -1;
      gCost[node] = 0;
      fCost[node] = 0;
      path[node] = 0;
    }
    openHead = -1;

    // node becomes the start's window index, and the target is shifted into window coordinates.
    node = (startY - originY) * areaWidth + (startX - originX);
    targetX -= originX;
    targetY -= originY;
    // Each pass closes node, which is the start on the first pass and the head of the open list
    // after that, then relaxes its neighbours.
    while (node != -1)
    {
      removeOpen(node);
      int cost = gCost[node];
      gCost[node] = -1;
      fCost[node] = -1;
      int x = node % areaWidth;
      int y = node / areaWidth;
      // Stopping as soon as the target is closed leaves its parent chain fixed as the path.
      if ((x == targetX) && (y == targetY))
        break;
      int ny;
      for (int j = 0; j < neighborCount; j++) {
        int nx = x + OFFSETS[((j << 1) + 0)];
        ny = y + OFFSETS[((j << 1) + 1)];
        if ((nx < 0) || (nx >= areaWidth) || (ny < 0) || (ny >= areaHeight))
        {
          continue;
        }
        int next = ny * areaWidth + nx;
        if (gCost[next] != -1)
        {
          int stepCost = straightCost;
          // Indices 4 to 7 are the diagonals (-1,-1), (1,-1), (-1,1) and (1,1); each checks the
          // horizontal cell x-1 or x+1 and the vertical cell y-1 or y+1 on its own side. Because
          // the diagonal target passed the window check, both of these side cells lie inside the
          // window.
          if (j >= 4) {
            stepCost = diagonalCost;
            int cx = node % areaWidth;
            int cy = node / areaWidth;
            // a diagonal move may not cut past a blocked side cell
            if (j == 4)
            {
              if (((grid[((cy + originY) * width + (cx - 1 + originX))] & mask) != 0) || ((grid[((cy - 1 + originY) * width + (cx + originX))] & mask) != 0))
              {
                continue;
              }
            }
            else {
              if (j == 5) {
                if (((grid[((cy + originY) * width + (cx + 1 + originX))] & mask) != 0) || ((grid[((cy - 1 + originY) * width + (cx + originX))] & mask) != 0))
                {
                  continue;
                }
              }
              else if (j == 6) {
                if (((grid[((cy + originY) * width + (cx - 1 + originX))] & mask) != 0) || ((grid[((cy + 1 + originY) * width + (cx + originX))] & mask) != 0))
                {
                  continue;
                }
              }
              else if ((j == 7) && (((grid[((cy + originY) * width + (cx + 1 + originX))] & mask) != 0) || ((grid[((cy + 1 + originY) * width + (cx + originX))] & mask) != 0)))
              {
                continue;
              }
            }

          }

          if ((grid[((ny + originY) * width + (nx + originX))] & mask) == 0)
          {
            // Example: cost 10, straightCost 10, turnCost 5, previous step +x (dir 3), moving +y
            // (j 1) gives newCost = 10 + 10 + 5 = 25.
            int newCost = cost + stepCost + (dir == j ? 0 : turnCost);
            int dx = Math.abs(nx - targetX);
            int dy = Math.abs(ny - targetY);
            int estimate = 0;
            // With four neighbours the estimate is the Manhattan distance times straightCost.
            // Otherwise the shorter axis is covered diagonally and the rest straight: dx 5 and dy
            // 2 give diagonalCost*2 + straightCost*3.
            if (neighborCount == 4) {
              estimate = straightCost * (dx + dy);
            } else if (dx > dy) {
              estimate = diagonalCost * dy + straightCost * (dx - dy);
            } else {
              estimate = diagonalCost * dx + straightCost * (dy - dx);
            }

            // A cell with no links that is not the head has never been opened, since closed cells
            // were skipped above. Any other cell reaching this point is already open.
            if ((prevOpen[next] == -1) && (nextOpen[next] == -1) && (openHead != next)) {
              parent[next] = (short)node;
              gCost[next] = (short)newCost;
              fCost[next] = (short)estimate;
              insertOpen(next);
            }
            else if (gCost[next] > newCost) {
              // fCost stays as it is because the estimate depends only on the cell; removing and
              // reinserting moves the cell to its new place in the sorted list.
              parent[next] = (short)node;
              gCost[next] = (short)newCost;
              removeOpen(next);
              insertOpen(next);
            }
          }
        }
      }
      // remember the direction of the step into the next node for the turn cost
      if ((node = openHead) != -1) {
        // dir becomes the OFFSETS index of the step: 3 for +x, 2 for -x, 1 for +y, 0 for -y. A
        // diagonal step counts by its x part.
        short parentNode = parent[node];
        // Every cell in the open list got a parent when it was inserted, so parentNode is a real
        // cell here.
        if (node % areaWidth != parentNode % areaWidth) {
          if (node % areaWidth > parentNode % areaWidth)
            dir = 3;
          else
            dir = 2;
        }
        else if (node / areaWidth > parentNode / areaWidth)
          dir = 1;
        else
          dir = 0;
      }
    }
    // The open list ran out before the target was closed.
    if (node == -1) {
      pathLength = -1;
      return;
    }
    pathLength = 0;
    // Walks the parent links from the target back to the start, whose parent is -1, and adds the
    // origin back to get full-grid indices.
    for (; node != -1; node = parent[node])
    {
      int px = node % areaWidth + originX;
      int py = node / areaWidth + originY;
      path[(pathLength++)] = (short)(py * width + px);
    }

    // Example: a three-cell path stores 3 entries and leaves pathLength at 2; getPathLength adds
    // the one back.
    pathLength -= 1;
  }

  /**
   * Count of path cells including both ends, or 0 when no path was found.
   */
  final int getPathLength() {
    return pathLength + 1;
  }

  /**
   * Index 0 is the target and getPathLength() - 1 is the start.
   */
  final int pathX(int index) {
    return path[index] % width;
  }

  final int pathY(int index) {
    return path[index] / width;
  }

  // Inserts a node into the open list, kept sorted by gCost + fCost.
  private void insertOpen(int node) {
    // Both callers pass a node whose links are already -1, so an empty list just takes it as the
    // head.
    if (openHead == -1) {
      openHead = node;
      return;
    }
    int score = gCost[node] + fCost[node];
    for (int other = openHead; other != -1; 

      other = nextOpen[other]) {
      // The node goes in front of the first cell with a strictly higher score, so it follows cells
      // with an equal score, and it is appended at the tail when no cell scores higher.
      if (score < gCost[other] + fCost[other]) {
        if (prevOpen[other] == -1)
          openHead = node;
        else {
          nextOpen[prevOpen[other]] = (short)node;
        }
        prevOpen[node] = prevOpen[other];
        nextOpen[node] = (short)other;
        prevOpen[other] = (short)node;

        return;
      }

      if (nextOpen[other] == -1) {
        nextOpen[other] = (short)node;
        prevOpen[node] = (short)other;
        return;
      }
    }
  }

  /**
   * Unlinks the node and moves openHead on if needed; for a node that is not in the list this only
   * sets its links to -1.
   */
  private void removeOpen(int node)
  {
    if (nextOpen[node] != -1) {
      prevOpen[nextOpen[node]] = prevOpen[node];
    }
    if (openHead == node)
      openHead = nextOpen[node];
    else if (prevOpen[node] != -1) {
      nextOpen[prevOpen[node]] = nextOpen[node];
    }
    prevOpen[node] = -1;
    nextOpen[node] = -1;
  }
}
