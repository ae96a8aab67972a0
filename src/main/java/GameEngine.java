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
    static GameUnit[] units;
    static MobileUnit[] mobileUnits;
    static Projectile[] projectiles;
    static GameUnit[] fences;
    static GameUnit[] hedges;
    static GameUnit[] walls;
    static MobileUnit[] missionUnits;
    static GameUnit trailer;
    static int registerUnit(GameUnit u) {
        return 0;
    }
    static void unregisterUnit(int slot) {
    }
    static int registerEntity(Entity e) {
        return 0;
    }
    static void unregisterEntity(int slot) {
    }
    static Vector entityIndex;
    static Vector defenseQueue;
    static void removeFromWorld(Entity e) {
    }
    static int addFence(GameUnit u) {
        return 0;
    }
    static int addHedge(GameUnit u) {
        return 0;
    }
    static int addWall(GameUnit u) {
        return 0;
    }
    static void removeFence(int h) {
    }
    static void removeHedge(int h) {
    }
    static void removeWall(int h) {
    }
    static void trackUnit(MobileUnit u) {
    }
    static void refreshUnit(MobileUnit u) {
    }
    static MobileUnit findHelper() {
        return null;
    }
    static MobileUnit findIdleHelper() {
        return null;
    }
    static MobileUnit getRequester(int[] request) {
        return null;
    }
    static MobileUnit checkedOutUnit;
    static boolean isBoss(MobileUnit u) {
        return false;
    }
    static boolean hasThreat(MobileUnit u) {
        return false;
    }
    static void detonate(MobileUnit u) {
    }
    static boolean isUnitActive(GameUnit u) {
        return false;
    }
    static boolean canInteract(GameUnit u) {
        return false;
    }
    static boolean canPlace(GameUnit u) {
        return false;
    }
    static int findUnits(int x, int y, int w, int h, int mask, GameUnit[] out) {
        return 0;
    }
    static MapEntry getDefinition(int table, int id) {
        return null;
    }
    static MapEntry getDefinitionById(int id) {
        return null;
    }
    static MapEntry[] getDefinitionsOfKind(int kind) {
        return null;
    }
    static MapEntry getRequestedDefinition(int[] request) {
        return null;
    }
    static boolean isRestricted(MapEntry e) {
        return false;
    }
    static MapEntry pickPetDefinition(Object pool) {
        return null;
    }
    static Object petPool;
    static int playerCarId;
    static int[] warningIds;
    static int[] noticeIds;
    static int[] createCommand(MobileUnit u, int id) {
        return null;
    }
    static void freeCommand(int[] c) {
    }
    static Entity commandTarget(int[] c) {
        return null;
    }
    static int defaultDuration(int id) {
        return 0;
    }
    static int loadProgram(int id, boolean patch) {
        return 0;
    }
    static void showCommandResult(int id) {
    }
    static boolean isPathingEnabled() {
        return false;
    }
    static int mapWidth;
    static int mapHeight;
    static int toCol(int x, int y) {
        return 0;
    }
    static int toRow(int x, int y) {
        return 0;
    }
    static int alignX(int x, int y) {
        return 0;
    }
    static int alignY(int x, int y) {
        return 0;
    }
    static int tileToWorldX(int col, int row) {
        return 0;
    }
    static int tileToWorldY(int col, int row) {
        return 0;
    }
    static int tileIndexAt(int x, int y) {
        return 0;
    }
    static boolean isOnMap(int x, int y) {
        return false;
    }
    static int tileFlags(int col, int row) {
        return 0;
    }
    static boolean tileHasFlags(int col, int row, int mask) {
        return false;
    }
    static boolean areaHasFlags(int col, int row, int w, int h, int mask) {
        return false;
    }
    static boolean isInBounds(int col, int row, int w, int h) {
        return false;
    }
    static void setTileFlags(int col, int row, int w, int h, int flags) {
    }
    static void clearTileFlags(int col, int row, int w, int h, int flags) {
    }
    static int[] findNearestTile(int tileIndex, int mask) {
        return null;
    }
    static boolean isTileVisible(int tileIndex) {
        return false;
    }
    static void showBlockedTile(int tileIndex) {
    }
    static boolean isGridShown(int i) {
        return false;
    }
    static boolean isGridHighlighted(int i) {
        return false;
    }
    static int cursorX;
    static int cursorY;
    static void checkRoad(int i) {
    }
    static int buildingX;
    static int buildingY;
    static void enterBuilding(int x, int y) {
    }
    static boolean findPath(int c0, int r0, int c1, int r1, int a, int b, int neighbours, int mask) {
        return false;
    }
    static GridPathFinder lastPath;
    static int newRoute() {
        return 0;
    }
    static void releaseRoute(int id) {
    }
    static short[] routePoint(int id, int step) {
        return null;
    }
    static boolean hasPendingPath(Entity e) {
        return false;
    }
    static void claimPath(Entity e) {
    }
    static int[] takePathStep() {
        return null;
    }
    static int randomRange(int lo, int hi) {
        return 0;
    }
    static int angle(int dx, int dy) {
        return 0;
    }
    static int fixedSqrt(int v, int bits) {
        return 0;
    }
    static int scaleByTime(int vel, int dt) {
        return 0;
    }
    static boolean pointInRect(int px, int py, int x, int y, int w, int h) {
        return false;
    }
    static long currentTime() {
        return 0;
    }
    static long currentTime(long offset) {
        return 0;
    }
    static long timeFrom(long offset) {
        return 0;
    }
    static boolean isTimerValid(long t) {
        return false;
    }
    static long getDuration(MapEntry e) {
        return 0;
    }
    static int gameMode;
    static int viewMode;
    static int missionType;
    static boolean freePlay;
    static boolean simulationMode;
    static boolean checkResources;
    static boolean bonusEnabled;
    static boolean statsChanged;
    static boolean musicStarted;
    static boolean isHomeMap() {
        return false;
    }
    static boolean isFirstPerson() {
        return false;
    }
    static boolean isDemo() {
        return false;
    }
    static boolean isNight() {
        return false;
    }
    static boolean isPaused() {
        return false;
    }
    static boolean isEnabled(int i) {
        return false;
    }
    static boolean animationsEnabled() {
        return false;
    }
    static boolean hintsActive() {
        return false;
    }
    static void setState(int s) {
    }
    static void endLevel() {
    }
    static void clearBoard() {
    }
    static int[] usage;
    static int[] capacity;
    static int[] deficit;
    static int getResource(int i) {
        return 0;
    }
    static int getResourceLimit(int i) {
        return 0;
    }
    static void changeResource(int i, int d) {
    }
    static void addResource(int i, int d) {
    }
    static void addCurrency(int i, int d, boolean b) {
    }
    static void adjustEnergy(int i, int d) {
    }
    static void adjustStat(int i, int d) {
    }
    static boolean isEnergyShort(int need) {
        return false;
    }
    static boolean exceedsLimit(int v) {
        return false;
    }
    static void reportDeficit(int v) {
    }
    static int lookupPrice(int i) {
        return 0;
    }
    static void recordCharge(MapEntry e, int fee) {
    }
    static void releaseAccount(MapEntry e) {
    }
    static void chargeAccount(MapEntry e, int n) {
    }
    static void stunAccount(MapEntry e) {
    }
    static boolean isOverdue(MapEntry e) {
        return false;
    }
    static void recordEvent(int id, MapEntry e) {
    }
    static void reduceDurability(MapEntry e, int n) {
    }
    static int getMultiplier(int i) {
        return 0;
    }
    static MapEntry activeItem;
    static int selectedItem;
    static int findItem(int id) {
        return 0;
    }
    static void addItem(MapEntry e, int n) {
    }
    static void addItem(int itemId) {
    }
    static int makeItemId(int table, int id) {
        return 0;
    }
    static void consumeItem(MapEntry e) {
    }
    static void returnItem(MapEntry e) {
    }
    static boolean hasCargo() {
        return false;
    }
    static void promptPurchase(MapEntry e) {
    }
    static int currentSlot;
    static boolean isSlotReady(int slot) {
        return false;
    }
    static int slotItemCount(int slot) {
        return 0;
    }
    static boolean isSlotItemReady(int slot, int i) {
        return false;
    }
    static int slotItemValue(int slot, int i) {
        return 0;
    }
    static void removeSlotItem(int slot, int i) {
    }
    static void refreshSlot(int slot) {
    }
    static void fireEvent(int id, GameUnit u) {
    }
    static void triggerEvent(int id, boolean b) {
    }
    static void triggerQuest(int a, int b) {
    }
    static void logEvent(int id, int a, int b) {
    }
    static void logItemEvent(int id, MapEntry e) {
    }
    static void startFirstEvent(GameUnit u, boolean b) {
    }
    static void startSecondEvent(GameUnit u, boolean b) {
    }
    static void startThirdEvent(GameUnit u, boolean b) {
    }
    static void startFourthEvent(GameUnit u, boolean b) {
    }
    static void notifyFirstEvent(GameUnit u, boolean b) {
    }
    static void notifySecondEvent(GameUnit u, boolean b) {
    }
    static void notifyThirdEvent(GameUnit u, boolean b) {
    }
    static void notifyFourthEvent(GameUnit u, boolean b) {
    }
    static void triggerEffect(int id, MapEntry e, GameUnit u, int hand) {
    }
    static void stopEffect(int id, MapEntry e, GameUnit u) {
    }
    static void applySignal(int signal, MapEntry e, Object extra) {
    }
    static int findTarget(Projectile p) {
        return 0;
    }
    static boolean isValidTarget(int target, Entity e) {
        return false;
    }
    static void attackTarget(int target, Projectile p) {
    }
    // ==== LOGIC SECTION END ====
}
