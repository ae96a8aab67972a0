import java.util.Vector;
import javax.microedition.lcdui.*;

/**
 * The game engine: the canvas, the frame loop and every shared table of the game.
 */
final class GameEngine extends Canvas {
    // ==== UI SECTION BEGIN: lifecycle, frame loop, paint, input, menus, drawing, save (owner: ui helper) ====
    protected void paint(Graphics g) {
    }
    GameEngine(GloftOTSP midlet, Display display) {
    }
    void initialize() {
    }
    void resume() {
    }
    void pause() {
    }
    static void shutdown() {
    }
    static int state;
    static void saveProgress() {
    }
    static int fileDescriptor;
    static HttpRequest network;
    static boolean running;
    static void tick() {
    }
    static int typeA;
    static int typeB;
    static int typeC;
    static int scale;
    static GameUnit selectedUnit;
    static Entity selectedEntity;
    static int dialogKind;
    static void setMenu(int i) {
    }
    static void showScreen(int a, int b) {
    }
    static void setScreen(int i) {
    }
    static void closeMenus() {
    }
    static void openDialog(int i, boolean b) {
    }
    static void closeDialog(int i, boolean b) {
    }
    static void openPanel(boolean b, int x, int y) {
    }
    static void openShop(int i) {
    }
    static void setMessageStyle(int i) {
    }
    static void showMessage(int i) {
    }
    static void showHint(int i, boolean b) {
    }
    static void showResourceShortage(int i) {
    }
    static void showShortage(int i, int n) {
    }
    static void showBubble(int i, Entity e) {
    }
    static void focusOn(int x, int y) {
    }
    static Object homeTarget;
    static void navigate(int i, Object target) {
    }
    static void playSound(int i, boolean b) {
    }
    static void stopSound(int i) {
    }
    static void setMusic(boolean b) {
    }
    static Graphics graphics;
    static SpriteSheet[] sprites;
    static Object textFont;
    static Object numberFormat;
    static int fontIndex(int i) {
        return 0;
    }
    static String formatRatio(int a, int b) {
        return null;
    }
    static String formatAmount(int v, Object fmt) {
        return null;
    }
    static int[][] layerSettings;
    static boolean debugOverlay;
    static void pushLayer(int l, boolean b) {
    }
    static void popLayer(int l, boolean b) {
    }
    static void fillRect(Graphics g, int x, int y, int w, int h) {
    }
    static void setClip(Graphics g, int x, int y, int w, int h, boolean b) {
    }
    static void drawHighlight(int x, int y, int w, int h, int a, int b, int c, int color) {
    }
    static void drawOutline(int x, int y, int w, int h, int a, int b, int color) {
    }
    // ==== UI SECTION END ====

    // ==== LOGIC SECTION BEGIN: registries, definitions, commands, tiles, paths, maths, time, flags, resources, items, events (owner: logic helper) ====
    static MobileUnit player;
    // entities, mobileUnits and projectiles share one slot space (registerEntity), as long as units.
    static GameUnit[] units = new GameUnit[256];
    static Entity[] entities = new Entity[256];
    static MobileUnit[] mobileUnits = new MobileUnit[256];
    static Projectile[] projectiles = new Projectile[256];
    static GameUnit[] fences = new GameUnit[64];
    static GameUnit[] hedges = new GameUnit[64];
    static GameUnit[] walls = new GameUnit[64];
    static MobileUnit[] missionUnits = new MobileUnit[4];
    static GameUnit trailer;
    static int registerUnit(GameUnit u) {
        return addTo(units, u);
    }
    static void unregisterUnit(int slot) {
        removeFrom(units, slot);
    }
    static int registerEntity(Entity e) {
        int i = addTo(entities, e);
        if (i >= 0) {
            mobileUnits[i] = e instanceof MobileUnit ? (MobileUnit)e : null;
            projectiles[i] = e instanceof Projectile ? (Projectile)e : null;
        }
        return i;
    }
    static void unregisterEntity(int slot) {
        removeFrom(entities, slot);
        removeFrom(mobileUnits, slot);
        removeFrom(projectiles, slot);
    }
    private static int addTo(Object[] a, Object o) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == null) {
                a[i] = o;
                return i;
            }
        }
        return -1;
    }
    private static void removeFrom(Object[] a, int i) {
        if (i >= 0 && i < a.length) {
            a[i] = null;
        }
    }
    static Vector entityIndex = new Vector();
    static Vector defenseQueue = new Vector();
    // Visitors waiting with a target other than the player's car (trackUnit), until they leave.
    static Vector visitors = new Vector();
    static void removeFromWorld(Entity e) {
        entityIndex.removeElement(e);
        defenseQueue.removeElement(e);
        visitors.removeElement(e);
    }
    static int addFence(GameUnit u) {
        return addTo(fences, u);
    }
    static int addHedge(GameUnit u) {
        return addTo(hedges, u);
    }
    static int addWall(GameUnit u) {
        return addTo(walls, u);
    }
    static void removeFence(int h) {
        removeFrom(fences, h);
    }
    static void removeHedge(int h) {
        removeFrom(hedges, h);
    }
    static void removeWall(int h) {
        removeFrom(walls, h);
    }
    static void trackUnit(MobileUnit u) {
        if (!visitors.contains(u)) {
            visitors.addElement(u);
        }
    }
    static void refreshUnit(MobileUnit u) {
        if (u.targetEntry == null || u.slot < 0 || mobileUnits[u.slot] != u) {
            visitors.removeElement(u);
        }
    }
    static MobileUnit findHelper() {
        return findNpc(false);
    }
    static MobileUnit findIdleHelper() {
        return findNpc(true);
    }
    private static MobileUnit findNpc(boolean idle) {
        for (int i = 0; i < mobileUnits.length; i++) {
            MobileUnit m = mobileUnits[i];
            if (m != null && m.isAutonomous() && (!idle || m.targetEntry == null && !isBusy(m))) {
                return m;
            }
        }
        return null;
    }
    // createCommand stores the owner's slot in [0]; a request nobody owns (a menu's) is the player's.
    static MobileUnit getRequester(int[] request) {
        MobileUnit m = request != null && request[0] >= 0 && request[0] < mobileUnits.length ? mobileUnits[request[0]] : null;
        return m != null ? m : player;
    }
    static MobileUnit checkedOutUnit;
    static boolean isBoss(MobileUnit u) {
        return u.mode == 2;
    }
    // A boss, or an NPC carrying an item, waits for the player once (requestDefense queues it).
    static boolean hasThreat(MobileUnit u) {
        return u.isAutonomous() && (isBoss(u) || u.carriedItem != null) && u != checkedOutUnit && !defenseQueue.contains(u);
    }
    static void detonate(MobileUnit u) {
        u.react(0);
        u.cooldown = 0;
    }
    static boolean isUnitActive(GameUnit u) {
        return u.slot >= 0 && (u.flags & 1) == 0;
    }
    static boolean canInteract(GameUnit u) {
        return player != null && isUnitActive(u);
    }
    // Every flag blocks: the UI clears a moving unit's own footprint while it is picked up.
    static boolean canPlace(GameUnit u) {
        int c = toCol(u.posX, u.posY);
        int r = toRow(u.posX, u.posY);
        int w = u.definition.attr(13);
        int h = u.definition.attr(12);
        return isInBounds(c, r, w, h) && !areaHasFlags(c, r, w, h, 0xff);
    }
    static int findUnits(int x, int y, int w, int h, int mask, GameUnit[] out) {
        int n = 0;
        for (int i = 0; i < units.length && n < out.length; i++) {
            GameUnit u = units[i];
            if (u != null && (u.typeMask() & mask) != 0 && u.intersects(x, y, w, h)) {
                out[n++] = u;
            }
        }
        return n;
    }
    static Vector definitions = new Vector();
    static java.util.Hashtable definitionIndex = new java.util.Hashtable();
    // defs.txt: `table id : first part : second part` a line, `#` starts a comment. Table 14: the first
    // entry is the player's car, the others the pets.
    static void loadDefinitions() {
        definitions.removeAllElements();
        definitionIndex.clear();
        String text = readResource("/defs.txt");
        for (int start = 0, end; start < text.length(); start = end + 1) {
            end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            parseDefinition(text.substring(start, end));
        }
        MapEntry[] cars = getDefinitionsOfKind(14);
        playerCarId = cars.length > 0 ? cars[0].id : -1;
        petPool = new MapEntry[cars.length > 0 ? cars.length - 1 : 0];
        System.arraycopy(cars, cars.length - petPool.length, petPool, 0, petPool.length);
    }
    private static void parseDefinition(String line) {
        int hash = line.indexOf('#');
        if (hash >= 0) {
            line = line.substring(0, hash);
        }
        int[][] v = new int[3][64];
        int[] n = new int[3];
        int p = 0;
        for (int i = 0, len = line.length(); i < len;) {
            char ch = line.charAt(i);
            int j = i + 1;
            if (ch == ':') {
                p = p < 2 ? p + 1 : 2;
            } else if (ch == '-' || ch >= '0' && ch <= '9') {
                while (j < len && line.charAt(j) >= '0' && line.charAt(j) <= '9') {
                    j++;
                }
                if (j > i + 1 || ch != '-') {
                    if (n[p] < 64) {
                        v[p][n[p]++] = Integer.parseInt(line.substring(i, j));
                    }
                }
            }
            i = j;
        }
        if (n[0] >= 2) {
            MapEntry e = new MapEntry();
            e.setup(v[0][0], v[0][1], v[1], v[2], -1);
            definitions.addElement(e);
            definitionIndex.put(new Integer((e.table << 16) + e.id), e);
        }
    }
    static String readResource(String name) {
        try {
            java.io.InputStream in = GameEngine.class.getResourceAsStream(name);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }
    static MapEntry getDefinition(int table, int id) {
        return (MapEntry)definitionIndex.get(new Integer((table << 16) + id));
    }
    static MapEntry getDefinitionById(int id) {
        for (int i = 0; i < definitions.size(); i++) {
            MapEntry e = (MapEntry)definitions.elementAt(i);
            if (e.id == id) {
                return e;
            }
        }
        return null;
    }
    static MapEntry[] getDefinitionsOfKind(int kind) {
        Vector found = new Vector();
        for (int i = 0; i < definitions.size(); i++) {
            MapEntry e = (MapEntry)definitions.elementAt(i);
            if (e.table == kind) {
                found.addElement(e);
            }
        }
        MapEntry[] out = new MapEntry[found.size()];
        found.copyInto(out);
        return out;
    }
    static MapEntry getRequestedDefinition(int[] request) {
        return request == null ? null : getDefinition(request[10], request[11]);
    }
    // Shop units (attr(9) 1) are the restricted ones: they can be moved, and a pen may request them.
    static boolean isRestricted(MapEntry e) {
        return e != null && e.attr(9) == 1;
    }
    static MapEntry pickPetDefinition(MapEntry[] pool) {
        return pool == null || pool.length == 0 ? null : pool[randomRange(0, pool.length)];
    }
    static MapEntry[] petPool = new MapEntry[0];
    static int playerCarId = -1;
    // Table-9 visitors whose note is a warning (texts 14633..14647) or a notice (14648..14662).
    static int[] warningIds = {902};
    static int[] noticeIds = {901};
    static Vector commandQueue = new Vector();
    private static long nextUnitTick;
    // [0] owner slot, [1] id, [2],[3] tile, [4] facing, [5] target entityType, [6] target slot,
    // [7] elapsed ms, [8] duration ms, [9] priority bits, [10],[11] definition table/id, [12],[13] program.
    static int[] createCommand(MobileUnit u, int id) {
        int[] c = {u.slot, id, toCol(u.posX, u.posY), toRow(u.posX, u.posY), 0, -1, -1, 0, 0, 0, -1, -1, -1, -1};
        commandQueue.addElement(c);
        return c;
    }
    // Called every frame: hands each queued command to its unit, then once a second runs tickUnits.
    static void deliverCommands() {
        while (!commandQueue.isEmpty()) {
            int[] c = (int[])commandQueue.elementAt(0);
            commandQueue.removeElementAt(0);
            MobileUnit m = c[0] >= 0 && c[0] < mobileUnits.length ? mobileUnits[c[0]] : null;
            int[] old = m == null ? null : m.command;
            if (m == null) {
                freeCommand(c);
            } else {
                m.receiveCommand(c);
            }
            if (old != null && m.command != old) {
                freeCommand(old);
            }
        }
        if (currentTime() >= nextUnitTick) {
            nextUnitTick = currentTime() + 1000;
            tickUnits();
        }
    }
    static void freeCommand(int[] c) {
        commandQueue.removeElement(c);
        Entity t = commandTarget(c);
        if (t != null && t.request == c) {
            t.request = null;
        }
    }
    static Entity commandTarget(int[] c) {
        int s = c[6];
        if (s < 0 || s >= units.length) {
            return null;
        }
        switch (c[5]) {
        case 0:
            return units[s];
        case 1:
            return mobileUnits[s];
        case 7:
            return projectiles[s];
        }
        return null;
    }
    static int defaultDuration(int id) {
        return 2000;
    }
    // Every program is built in, so loading always succeeds.
    static int loadProgram(int id, boolean patch) {
        return id;
    }
    static void showCommandResult(int id) {
    }
    static boolean isPathingEnabled() {
        return true;
    }
    static boolean isBusy(MobileUnit m) {
        if (m.hasCommand() || m.isRouting()) {
            return true;
        }
        for (int i = 0; i < commandQueue.size(); i++) {
            if (((int[])commandQueue.elementAt(i))[0] == m.slot) {
                return true;
            }
        }
        return false;
    }
    // Once a second: energy pauses, NPCs wander or join their owner, threats queue, the player
    // serves the first queued one with a defence command (61 for a target, -4 for a carried item).
    static void tickUnits() {
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null) {
                units[i].checkEnergy();
            }
        }
        for (int i = 0; i < mobileUnits.length; i++) {
            MobileUnit m = mobileUnits[i];
            if (m == null || !m.isAutonomous() || m.request != null || isBusy(m)) {
                continue;
            }
            m.requestDefense();
            GameUnit o = m.owner;
            if (o != null) {
                walkTo(m, toCol(o.posX, o.posY) + o.definition.attr(13) / 2, toRow(o.posX, o.posY) + o.definition.attr(12));
            } else if (m.targetEntry == null && randomRange(0, 4) == 0) {
                walkTo(m, toCol(m.posX, m.posY) + randomRange(-3, 4), toRow(m.posX, m.posY) + randomRange(-3, 4));
            }
        }
        if (player != null && !defenseQueue.isEmpty() && !isBusy(player)) {
            MobileUnit u = (MobileUnit)defenseQueue.elementAt(0);
            defenseQueue.removeElementAt(0);
            int[] t = u.slot >= 0 && mobileUnits[u.slot] == u ? nearestFree(toCol(u.posX, u.posY), toRow(u.posX, u.posY), 94 & ~64) : null;
            if (t != null) {
                int[] c = createCommand(player, u.targetEntry != null ? 61 : -4);
                c[2] = t[0];
                c[3] = t[1];
                c[4] = u.posX <= tileToWorldX(t[0], t[1]) ? 128 : 0;
                c[5] = 1;
                c[6] = u.slot;
                c[8] = defaultDuration(c[1]);
                c[10] = u.entry.table;
                c[11] = u.entry.id;
                u.request = c;
            }
        }
    }
    // Its own mark (8) does not count, so a unit already at the nearest free tile stays there.
    private static void walkTo(MobileUnit m, int col, int row) {
        int c = toCol(m.posX, m.posY);
        int r = toRow(m.posX, m.posY);
        int[] t = (c - col) * (c - col) > 1 || (r - row) * (r - row) > 1 ? nearestFree(col, row, 94 & ~8) : null;
        if (t != null && (t[0] != c || t[1] != r)) {
            m.moveToTile(t[0], t[1]);
        }
    }
    static int mapWidth;
    static int mapHeight;
    static byte[] tileFlags = new byte[0];
    // The path finder searches this same grid, so every flag change is seen by the next search.
    static void buildMap(int w, int h) {
        mapWidth = w;
        mapHeight = h;
        tileFlags = new byte[w * h];
        lastPath.findPath(w, h, tileFlags, 10, 14, 5, 4);
    }
    // Shifts floor negative coordinates, so a point above or left of the map is off it.
    static int toCol(int x, int y) {
        return x >> 5;
    }
    static int toRow(int x, int y) {
        return y >> 5;
    }
    static int alignX(int x, int y) {
        return x >> 5 << 5;
    }
    static int alignY(int x, int y) {
        return y >> 5 << 5;
    }
    static int tileToWorldX(int col, int row) {
        return col << 5;
    }
    static int tileToWorldY(int col, int row) {
        return row << 5;
    }
    static int tileIndexAt(int x, int y) {
        return isOnMap(x, y) ? (y >> 5) * mapWidth + (x >> 5) : -1;
    }
    static boolean isOnMap(int x, int y) {
        return x >= 0 && y >= 0 && x < mapWidth << 5 && y < mapHeight << 5;
    }
    // A tile off the map has every flag.
    static int tileFlags(int col, int row) {
        return isInBounds(col, row, 1, 1) ? tileFlags[row * mapWidth + col] & 0xff : 0xff;
    }
    static boolean tileHasFlags(int col, int row, int mask) {
        return (tileFlags(col, row) & mask) != 0;
    }
    static boolean areaHasFlags(int col, int row, int w, int h, int mask) {
        for (int r = row; r < row + h; r++) {
            for (int c = col; c < col + w; c++) {
                if (tileHasFlags(c, r, mask)) {
                    return true;
                }
            }
        }
        return false;
    }
    static boolean isInBounds(int col, int row, int w, int h) {
        return col >= 0 && row >= 0 && col + w <= mapWidth && row + h <= mapHeight;
    }
    static void setTileFlags(int col, int row, int w, int h, int flags) {
        changeTiles(col, row, w, h, flags, true);
    }
    static void clearTileFlags(int col, int row, int w, int h, int flags) {
        changeTiles(col, row, w, h, flags, false);
    }
    private static void changeTiles(int col, int row, int w, int h, int flags, boolean set) {
        for (int r = row; r < row + h; r++) {
            for (int c = col; c < col + w; c++) {
                if (isInBounds(c, r, 1, 1)) {
                    int i = r * mapWidth + c;
                    tileFlags[i] = (byte)(set ? tileFlags[i] | flags : tileFlags[i] & ~flags);
                }
            }
        }
    }
    static int[] findNearestTile(int tileIndex, int mask) {
        return tileIndex < 0 ? null : nearestFree(tileIndex % mapWidth, tileIndex / mapWidth, mask);
    }
    // Searches rings of growing distance around (col, row) for a map tile without the mask flags.
    private static int[] nearestFree(int col, int row, int mask) {
        for (int d = 0; d < mapWidth + mapHeight; d++) {
            for (int r = row - d; r <= row + d; r++) {
                for (int c = col - d; c <= col + d; c++) {
                    if ((r == row - d || r == row + d || c == col - d || c == col + d) && isInBounds(c, r, 1, 1) && !tileHasFlags(c, r, mask)) {
                        return new int[] {c, r};
                    }
                }
            }
        }
        return null;
    }
    static boolean isTileVisible(int tileIndex) {
        return tileIndex >= 0 && tileIndex < mapWidth * mapHeight;
    }
    static void showBlockedTile(int tileIndex) {
        setMessageStyle(2);
        showMessage(14);
    }
    // Footprints always come from GameUnit.footprintFlags, so marking and clearing agree.
    static boolean isGridShown(int i) {
        return true;
    }
    static boolean isGridHighlighted(int i) {
        return gameMode == 1 || gameMode == 2 || gameMode == 4 || gameMode == 16;
    }
    static int cursorX;
    static int cursorY;
    // The home map has no roads: arriving anywhere needs no check.
    static void checkRoad(int i) {
    }
    static int buildingX;
    static int buildingY;
    static void enterBuilding(int x, int y) {
        viewMode = 1;
        buildingX = x;
        buildingY = y;
    }
    // a, b (-1) are unused; dir is the OFFSETS index the search starts facing (3 = +x).
    static boolean findPath(int c0, int r0, int c1, int r1, int a, int b, int dir, int mask) {
        lastPath.pathLength = -1;
        if (!isInBounds(c0, r0, 1, 1) || !isInBounds(c1, r1, 1, 1)) {
            return false;
        }
        lastPath.mask = mask;
        lastPath.findPathSimple(c0, r0, dir, c1, r1);
        return lastPath.getPathLength() > 0;
    }
    static GridPathFinder lastPath = new GridPathFinder();
    static short[][] routes = new short[32][];
    // Copies the last path start first as col,row pairs: point 0 is the start tile.
    static int newRoute() {
        int n = lastPath.getPathLength();
        if (n <= 0) {
            return -1;
        }
        int id = addTo(routes, new short[n * 2]);
        if (id < 0) {
            short[][] grown = new short[routes.length * 2][];
            System.arraycopy(routes, 0, grown, 0, routes.length);
            routes = grown;
            id = addTo(routes, new short[n * 2]);
        }
        for (int k = 0; k < n; k++) {
            routes[id][k * 2] = (short)lastPath.pathX(n - 1 - k);
            routes[id][k * 2 + 1] = (short)lastPath.pathY(n - 1 - k);
        }
        return id;
    }
    static void releaseRoute(int id) {
        removeFrom(routes, id);
    }
    static short[] routePoint(int id, int step) {
        short[] r = id >= 0 && id < routes.length ? routes[id] : null;
        return r == null || step < 0 || step * 2 >= r.length ? null : new short[] {r[step * 2], r[step * 2 + 1]};
    }
    // A destination set for one entity (pathOwner = e, pathTarget = {col, row}) is taken on its next pick.
    static Entity pathOwner;
    static int[] pathTarget;
    static boolean hasPendingPath(Entity e) {
        return e == pathOwner && pathTarget != null;
    }
    static void claimPath(Entity e) {
        pathOwner = null;
    }
    static int[] takePathStep() {
        int[] t = pathTarget;
        pathTarget = null;
        return t;
    }
    static java.util.Random random = new java.util.Random();
    static int randomRange(int lo, int hi) {
        return hi > lo ? lo + random.nextInt(hi - lo) : lo;
    }
    // Direction of (dx, dy) in 0..255: 0 is +x, 64 is +y (down the screen), 128 is -x, 192 is -y.
    static int angle(int dx, int dy) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        if (ax == 0 && ay == 0) {
            return 0;
        }
        int a = ax >= ay ? octantAngle(ay, ax) : 64 - octantAngle(ax, ay);
        if (dx < 0) {
            a = 128 - a;
        }
        if (dy < 0) {
            a = 256 - a;
        }
        return a & 0xff;
    }
    // atan(n/d) for n <= d in 256ths of a turn (0..32): pi/4 t + 0.273 t(1-t), t = n/d in 8.8.
    private static int octantAngle(int n, int d) {
        int t = (int)(((long)n << 8) / d);
        return (32 * t + 11 * t * (256 - t) / 256 + 128) >> 8;
    }
    // Integer square root (floor): a 32-unit move gives 32. The bits argument (24) needs no handling.
    static int fixedSqrt(int v, int bits) {
        int r = 0;
        for (int one = 1 << 30; one != 0; one >>= 2) {
            if (v >= r + one) {
                v -= r + one;
                r = (r >> 1) + one;
            } else {
                r >>= 1;
            }
        }
        return r;
    }
    // 24.8 delta over dt ms for a 16.16 velocity: the walking speed 12 (unit vector x 12) covers
    // 12 x 65536 x 1000 >> 15 / 256 = 94 px, about 3 tiles, a second.
    static int scaleByTime(int vel, int dt) {
        return (int)((long)vel * dt >> 15);
    }
    static boolean pointInRect(int px, int py, int x, int y, int w, int h) {
        return px >= x && py >= y && px < x + w && py < y + h;
    }
    static long currentTime() {
        return System.currentTimeMillis();
    }
    static long timeFrom(long offset) {
        return currentTime() + offset;
    }
    static boolean isTimerValid(long t) {
        return t > 0 && t - currentTime() < 31536000000L;
    }
    // Event length: the definition's attr(19) minutes, 60 when it has none.
    static long getDuration(MapEntry e) {
        return (e.attr(19) > 0 ? e.attr(19) : 60) * 60000L;
    }
    static int gameMode;
    static int viewMode;
    static int missionType;
    static boolean freePlay;
    static boolean simulationMode;
    static boolean checkResources;
    static boolean bonusEnabled = true;
    static boolean statsChanged;
    static boolean musicStarted;
    // Bit i is feature i; bit 0 is the fight mode of the animal (health bar, targets), off at home.
    static int features;
    // Mode 9 is a visit to another map: actions are paid with resource 7.
    static boolean isHomeMap() {
        return gameMode != 9;
    }
    // This build has no first-person view (MobileUnit.viewMode 0..2) and no demo mode.
    static boolean isFirstPerson() {
        return false;
    }
    static boolean isDemo() {
        return false;
    }
    static boolean isNight() {
        int h = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
        return h >= 20 || h < 6;
    }
    // Production pauses while the energy balance is short.
    static boolean isPaused() {
        return isEnergyShort(0);
    }
    static boolean isEnabled(int i) {
        return (features >> i & 1) != 0;
    }
    static boolean animationsEnabled() {
        return true;
    }
    static boolean hintsActive() {
        return gameMode == 9;
    }
    static void setState(int s) {
        state = s;
    }
    // The animal is gone: back to the game state 16 from 17, which Projectile.executeCommand set.
    static void endLevel() {
        clearBoard();
        setState(16);
    }
    static void clearBoard() {
        closeMenus();
        selectedUnit = null;
        gameMode = 0;
    }
    // What the player holds by reward type: 0 coins, 1 cash (premium), 2 xp, 3 goods (storage,
    // limited by capacity[3]), 4 timber, 5 action points, 7 mode-9 points, 8 visit points.
    static int[] resources = {500, 10, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static int[] usage = resources;
    // Limits by type, 0 = none.
    static int[] capacity = {0, 0, 0, 200, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    // [0] energy produced, [1] energy balance (negative = short).
    static int[] deficit = new int[2];
    static int getResource(int i) {
        return i >= 0 && i < resources.length ? resources[i] : 0;
    }
    static int getResourceLimit(int i) {
        return i >= 0 && i < capacity.length && capacity[i] > 0 ? capacity[i] : 999999999;
    }
    static void changeResource(int i, int d) {
        if (i >= 0 && i < resources.length) {
            resources[i] = resources[i] + d > 0 ? resources[i] + d : 0;
        }
    }
    static void addResource(int i, int d) {
        changeResource(i, d);
    }
    static void addCurrency(int i, int d, boolean b) {
        changeResource(i, d);
    }
    static void adjustEnergy(int i, int d) {
        deficit[i] += d;
    }
    // A kind-13 bonus raises the limit of a resource.
    static void adjustStat(int i, int d) {
        if (i >= 0 && i < capacity.length) {
            capacity[i] += d;
        }
    }
    static boolean isEnergyShort(int need) {
        return deficit[1] < need;
    }
    static boolean exceedsLimit(int v) {
        return v < 0;
    }
    static void reportDeficit(int v) {
        showShortage(1, -v);
    }
    // Units sell for half of what they cost.
    static int lookupPrice(int price) {
        return price / 2;
    }
    // Charges held against a definition by the stun and defence commands; any charge is overdue.
    static java.util.Hashtable accounts = new java.util.Hashtable();
    private static int account(MapEntry e) {
        Integer v = e == null ? null : (Integer)accounts.get(e);
        return v == null ? 0 : v.intValue();
    }
    static void releaseAccount(MapEntry e) {
        if (e != null) {
            accounts.remove(e);
        }
    }
    static void chargeAccount(MapEntry e, int n) {
        if (e != null) {
            accounts.put(e, new Integer(account(e) + n));
        }
    }
    static void stunAccount(MapEntry e) {
        chargeAccount(e, 1);
    }
    static boolean isOverdue(MapEntry e) {
        return account(e) > 0;
    }
    // Tracking (ids 617, 618, 621, 622, 623, 626, 628, 631). initialize() builds the tracker.
    // Parameters by position: logEvent (a, b, charged definition id), logItemEvent (0, 0, item id),
    // recordEvent (table, id). A rush's recordCharge rides on the logEvent that follows it.
    static EventTracker tracker;
    private static MapEntry charged;
    static void recordCharge(MapEntry e, int fee) {
        charged = e;
    }
    static void logEvent(int id, int a, int b) {
        track(id, "" + a, "" + b, charged == null ? "0" : "" + charged.id);
        charged = null;
    }
    static void logItemEvent(int id, MapEntry e) {
        track(id, "0", "0", "" + e.id);
    }
    static void recordEvent(int id, MapEntry e) {
        track(id, "" + e.table, "" + e.id, "0");
    }
    private static void track(int id, String a, String b, String c) {
        if (tracker != null) {
            tracker.trackEvent(id, 0, a, b, c);
        }
    }
    // A hit with a weapon (item 1054, else 1051) uses one of it up.
    static void reduceDurability(MapEntry e, int n) {
        MapEntry w = heldWeapon();
        if (w != null && n > 0) {
            consumeItem(w);
        }
    }
    private static MapEntry heldWeapon() {
        int i = findItem(1054);
        i = i >= 0 ? i : findItem(1051);
        return i >= 0 ? items[i] : null;
    }
    static int getMultiplier(int i) {
        return 1;
    }
    // The active item pays for events in menu 7; selectedItem -1 = none selected.
    static MapEntry activeItem;
    static int selectedItem = -1;
    // The player's items: definition and count at the same index.
    static MapEntry[] items = new MapEntry[32];
    static int[] itemCounts = new int[32];
    static int findItem(int id) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].id == id) {
                return i;
            }
        }
        return -1;
    }
    static void addItem(MapEntry e, int n) {
        int i = e == null ? -1 : findItem(e.id);
        if (i < 0 && e != null && n > 0) {
            i = addTo(items, e);
        }
        if (i >= 0) {
            itemCounts[i] += n;
            if (itemCounts[i] <= 0) {
                if (activeItem == items[i]) {
                    activeItem = null;
                }
                items[i] = null;
                itemCounts[i] = 0;
            }
        }
    }
    static void addItem(int itemId) {
        addItem(getDefinition(itemId >> 16, itemId & 0xffff), 1);
    }
    static int makeItemId(int table, int id) {
        return table << 16 | id;
    }
    static void consumeItem(MapEntry e) {
        addItem(e, -1);
    }
    static void returnItem(MapEntry e) {
        addItem(e, 1);
    }
    static boolean hasCargo() {
        return player != null && player.carriedItem != null;
    }
    // Menu 17 shows purchaseItem and whether the billing stand-in answered paid.
    static MapEntry purchaseItem;
    static boolean purchasePaid;
    static void promptPurchase(MapEntry e) {
        purchaseItem = e;
        purchasePaid = e != null && PaySms.buy("" + e.id, e.attr(11));
        if (purchasePaid) {
            addItem(e, 1);
        }
    }
    // Mail slots (the tag-181 mailbox shows currentSlot): two letters each, one due every 5 minutes.
    static int currentSlot = 1;
    static long[][] slotDue = new long[4][2];
    static int[][] slotValue = new int[4][2];
    private static void fillSlot(int slot) {
        for (int i = 0; i < 2; i++) {
            if (slotDue[slot][i] == 0) {
                slotDue[slot][i] = (i > 0 ? slotDue[slot][0] : currentTime()) + 300000L;
                slotValue[slot][i] = 5;
            }
        }
    }
    static boolean isSlotReady(int slot) {
        return isSlotItemReady(slot, 0);
    }
    static int slotItemCount(int slot) {
        fillSlot(slot);
        return 2;
    }
    static boolean isSlotItemReady(int slot, int i) {
        fillSlot(slot);
        return slotDue[slot][i] <= currentTime();
    }
    static int slotItemValue(int slot, int i) {
        return slotValue[slot][i];
    }
    static void removeSlotItem(int slot, int i) {
        if (i == 0) {
            slotDue[slot][0] = slotDue[slot][1];
            slotValue[slot][0] = slotValue[slot][1];
        }
        slotDue[slot][1] = 0;
    }
    static void refreshSlot(int slot) {
        fillSlot(slot);
    }
    // Tutorial and quest triggers counted by id; nothing in this build reads them back yet.
    static int[] progress = new int[64];
    static void fireEvent(int id, GameUnit u) {
        if (id >= 0 && id < progress.length) {
            progress[id]++;
        }
    }
    static void triggerEvent(int id, boolean b) {
        showHint(id, b);
    }
    static void triggerQuest(int a, int b) {
        fireEvent(a, null);
    }
    // The four unit events are the states 13000, 13002, 13004 and 13006; the state after each is
    // its remains. Starting sets the deadline (getDuration); running out leaves the remains; the
    // player resolving it from menu 7 (expired false) lets GameUnit.updateWith restart the unit.
    static void startFirstEvent(GameUnit u, boolean b) {
        u.setState(13000);
    }
    static void startSecondEvent(GameUnit u, boolean b) {
        u.setState(13002);
    }
    static void startThirdEvent(GameUnit u, boolean b) {
        u.setState(13004);
    }
    static void startFourthEvent(GameUnit u, boolean b) {
        u.setState(13006);
    }
    static void notifyFirstEvent(GameUnit u, boolean expired) {
        endEvent(u, 13001, expired);
    }
    static void notifySecondEvent(GameUnit u, boolean expired) {
        endEvent(u, 13003, expired);
    }
    static void notifyThirdEvent(GameUnit u, boolean expired) {
        endEvent(u, 13005, expired);
    }
    static void notifyFourthEvent(GameUnit u, boolean expired) {
        endEvent(u, 13007, expired);
    }
    private static void endEvent(GameUnit u, int remains, boolean expired) {
        if (expired) {
            u.setState(remains);
            // Kinds without an event finish of their own would stay in the event and expire again.
            if (u.state == remains - 1) {
                u.state = remains;
            }
        }
    }
    static void triggerEffect(int id, MapEntry e, GameUnit u, int hand) {
        u.react(id);
    }
    static void stopEffect(int id, MapEntry e, GameUnit u) {
        u.effectIndex = -1;
    }
    static void applySignal(int signal, MapEntry e, Object extra) {
        for (int i = 0; i < projectiles.length; i++) {
            if (projectiles[i] != null && projectiles[i].script == e) {
                projectiles[i].react(signal);
            }
        }
    }
    // The animal's attacker: a mobile unit on a tile next to it (index into mobileUnits), -1 none.
    static int findTarget(Projectile p) {
        for (int i = 0; i < mobileUnits.length; i++) {
            MobileUnit m = mobileUnits[i];
            if (m != null && isNear(m, p)) {
                return i;
            }
        }
        return -1;
    }
    static boolean isValidTarget(int target, Entity e) {
        return target >= 0 && target < mobileUnits.length && mobileUnits[target] != null && e instanceof Projectile && ((Projectile)e).canBeHit();
    }
    // The attacker hits the animal: a quarter of its life, half with a weapon.
    static void attackTarget(int target, Projectile p) {
        MapEntry w = heldWeapon();
        p.takeDamage(p.scaleByLife(w != null ? 50 : 25), w != null ? w.id : -1);
    }
    private static boolean isNear(Entity a, Entity b) {
        int dc = toCol(a.posX, a.posY) - toCol(b.posX, b.posY);
        int dr = toRow(a.posX, a.posY) - toRow(b.posX, b.posY);
        return dc * dc <= 1 && dr * dr <= 1;
    }
    // ==== LOGIC SECTION END ====
}
