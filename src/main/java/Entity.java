import javax.microedition.lcdui.*;

class Entity extends HitBoxes {
    int originX, originY;
    Entity() {
    }
    int id;
    int entityType;
    int side;
    int status;
    int layer;
    int slot;
    int posX;
    int posY;
    int screenX;
    int screenY;
    int velX;
    int velY;
    Animator animator;
    int sequence;
    int spriteSet;
    int animation;
    int action;
    int variant;
    int state;
    Entity target;
    int[] data;
    int[] request;
    int[] stats;
    int effectIndex;
    static Animator[][] childAnimators;
    void initEntity() {
    }
    void setAnimation(int frame) {
    }
    void setFixedPosition(int fx, int fy) {
    }
    void setPosition(int x, int y) {
    }
    void setSprite(int sprite, int anim, int seq, boolean b) {
    }
    void setLayer(int l) {
    }
    void setAlwaysUpdate(boolean b) {
    }
    void resetCounters() {
    }
    boolean hasChildAnimators() {
        return false;
    }
    void drawEffects(int a, int b) {
    }
    void beginChildDraw(int w, int h) {
    }
    void endChildDraw(int w, int h) {
    }
    void register() {
    }
    void unregister() {
    }
    void followTarget(int frame) {
    }
    void follow() {
    }
    void setSequence(int seq, int mode) {
    }
    void dispose() {
    }
    void despawn() {
    }
    void setCount(int n) {
    }
    void activate() {
    }
    void addStateFlags(int f) {
    }
    void removeStateFlags(int f) {
    }
    boolean isAnimating() {
        return false;
    }
    boolean isHolding() {
        return false;
    }
    void executeCommand(int[] command) {
    }
    void react(int commandId) {
    }
    int effectType() {
        return 0;
    }
    void refreshSprite() {
    }
    void setVisible(boolean v) {
    }
    boolean isVisible() {
        return false;
    }
    void hide() {
    }
    void markDirty() {
    }
    int currentFrame() {
        return 0;
    }
    void prepareDraw() {
    }
    static Entity createFromSlot(int x, int y, int value, int kind) {
        return null;
    }
    static Entity createLinked(int sprite, int dx, int dy, Entity owner) {
        return null;
    }
    static void grantRewards(Entity src, int[][] rows, boolean a, boolean b) {
    }
    static void grantRewardsWithBonus(Entity src, int[][] rows, boolean a, boolean b, int bonus) {
    }
    static void grantItems(Entity src, int[] itemIds, boolean a) {
    }
    static int itemIdOf(MapEntry e) {
        return 0;
    }
    static int nextId() {
        return 0;
    }
    static boolean isLoopingEffect(int id) {
        return false;
    }
    static boolean isStaticEffect(int id) {
        return false;
    }
    static int effectIndexFor(int type) {
        return 0;
    }
    static void triggerEffect(int index) {
    }
    static int toWorldX(int sx) {
        return 0;
    }
    static int toWorldY(int sy) {
        return 0;
    }
    static int toScreenX(int wx) {
        return 0;
    }
    static int toScreenY(int wy) {
        return 0;
    }
    static void drawSprite(SpriteSheet s, int frame, int x, int y, int flags) {
    }
    static void drawGhost(SpriteSheet s, int frame, int x, int y, int flags) {
    }
    static void spawnFloatingText(int x, int y, int textId, int value, int font, int a, int b, int c, int dy, int d) {
    }
}
