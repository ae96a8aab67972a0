/*
 * Entity positions are kept twice: originX/originY in fixed point with 8 fractional bits, and
 * posX/posY in whole pixels derived from them; setPosition and follow both go through
 * setFixedPosition, which also refreshes the screen point. Each update first pulls a linked entity
 * onto its owner, then advances its own Animator, then counts down a limited life and disposes the
 * entity when it runs out. draw chooses one look, in this order: floating text, a fill bar, the
 * running sequence, or one fixed sheet frame. The static childAnimators are shared effect groups:
 * react or triggerEffect starts a group, and the draw helpers paint it around a footprint of
 * tiles. register and dispose tie the entity to a slot in GameEngine's entity tables.
 */
import javax.microedition.lcdui.*;

/**
 * The base of GameUnit, MobileUnit and Projectile, and itself the plain entity the engine updates
 * with update(dt) and paints with draw(): an overlay or shadow following its owner, a health bar,
 * a floating text. The HitBoxes flags are the state flags; bit 1 hides a plain entity.
 * World (0,0) is drawn at screen (0,32), below the HUD bar. A draw point is the top-left corner of a
 * tile, and what is drawn there is centred on that tile (see SpriteSheet).
 */
class Entity extends HitBoxes {
    static final int ITEM_TEXT = 18469;
    static final int REWARD_TEXT = 18470;
    private static final int[] LOOPING_EFFECTS = {7, 8, 16};
    private static final int[] STATIC_EFFECTS = {26, 27};

    /**
     * Fixed-point position with 8 fractional bits; setFixedPosition keeps posX == originX >> 8 and
     * posY == originY >> 8.
     */
    int originX, originY;
    /**
     * initEntity sets every field, so a new entity and one reset by initEntity start from the same
     * values.
     */
    Entity() {
        initEntity();
    }
    int id;
    int entityType;
    int side;
    int status;
    int layer;
    /**
     * The index of this entity in GameEngine.entities, or -1 while unregistered; register and
     * unregister keep it in step with that table.
     */
    int slot;
    int posX;
    int posY;
    /**
     * posX/posY mapped to the screen by prepareDraw; draw, drawChildren and setFixedPosition
     * refresh them before use.
     */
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
    /**
     * Index into childAnimators of the effect this entity shows, -1 for none; react sets it from
     * effectIndexFor.
     */
    int effectIndex;
    // One group per effect index, shared by every entity showing it: [0] under the body, [1] above.
    static Animator[][] childAnimators = new Animator[3][2];
    static {
        // Every shared Animator exists from class load, so triggerEffect and hasChildAnimators can
        // index any group without null checks; a new Animator has no sequence, so each group
        // counts as finished until it is first triggered.
        for(int i = 0; i < childAnimators.length; i++) {
            for(int j = 0; j < childAnimators[i].length; j++) {
                childAnimators[i][j] = new Animator();
            }
        }
    }
    /**
     * The highest id handed out or seen on a registered unit; nextId raises it past every id in
     * use.
     */
    private static int lastId;
    /**
     * The entity that follow() tracks; offsetX/offsetY are added to its pixel position.
     */
    private Entity owner;
    private int offsetX;
    private int offsetY;
    private boolean visible;
    private boolean alwaysUpdate;
    private String text;
    /**
     * Milliseconds since spawn or since resetCounters; only counted while life is positive.
     */
    private int age;
    /**
     * Lifetime in ms; 0 keeps the entity until someone disposes it.
     */
    private int life;
    /**
     * Total vertical drift of floating text over its life, in pixels; negative values move it up.
     */
    private int rise;
    /**
     * Bar fill: draw shows a bar whenever maxCount is positive, filled count/maxCount of its 32
     * pixels.
     */
    private int count;
    private int maxCount;

    void initEntity() {
        flags = 0;
        originX = originY = 0;
        id = 0;
        entityType = -1;
        side = 0;
        status = 0;
        layer = 0;
        slot = -1;
        posX = posY = 0;
        // World (0,0) maps to screen (0, HUD), so a fresh entity has screenY == HUD, not 0.
        screenX = toScreenX(0);
        screenY = toScreenY(0);
        velX = velY = 0;
        animator = null;
        sequence = -1;
        spriteSet = -1;
        animation = -1;
        action = -1;
        variant = 0;
        state = 0;
        target = null;
        data = null;
        request = null;
        stats = new int[1];
        effectIndex = -1;
        owner = null;
        offsetX = offsetY = 0;
        visible = true;
        alwaysUpdate = false;
        text = null;
        age = life = rise = 0;
        count = maxCount = 0;
    }

    void update(int dt) {
        // Following comes first so the animator and the life check work with this frame's owner
        // position.
        follow();
        // Flag 1 hides a plain entity, and its animation freezes with it unless
        // setAlwaysUpdate(true) was called.
        if(animator != null && (alwaysUpdate || !hasFlag(1))) {
            animator.update(dt);
        }
        // With life 1500 and frames of 40 ms, age crosses 1500 on the 38th update (1520) and
        // dispose runs in that same update.
        if(life > 0) {
            age += dt;
            if(age >= life) {
                dispose();
            }
        }
    }

    void draw() {
        // A hidden entity skips even prepareDraw, so its screenX/screenY may be stale until it is
        // shown again.
        if(!visible || hasFlag(1)) {
            return;
        }
        prepareDraw();
        SpriteSheet sheet = sheet(spriteSet);
        if(text != null) {
            if(sheet != null) {
                sheet.setPalette(variant);
                // text is only set by spawnFloatingText, which always gives life > 0, so the
                // division is defined; the offset grows linearly from 0 to rise, e.g. rise -30 and
                // age 750 of 1500 lifts the text 15 px, and +16 centres it on the tile.
                sheet.drawText(GameEngine.textFont, text, screenX + 16, screenY + rise * age / life, Graphics.HCENTER | Graphics.BOTTOM);
            }
        } else if(maxCount > 0) {
            Graphics g = GameEngine.graphics;
            // Example: count 3 of maxCount 4 gives 32 * 3 / 4 = 24 px; counts at or below 0 give
            // an empty bar and counts at or above maxCount a full one.
            int w = count <= 0 ? 0 : count >= maxCount ? 32 : 32 * count / maxCount;
            g.setColor(0x303030);
            g.fillRect(screenX, screenY, 32, 4);
            g.setColor(0xE04040);
            g.fillRect(screenX, screenY, w, 4);
        } else if(animator != null && animator.currentSequence >= 0) {
            // The animator draws at screen coordinates directly, and the entity's variant becomes
            // its palette.
            animator.x = screenX;
            animator.y = screenY;
            animator.variant = variant;
            animator.draw();
        } else if(sheet != null) {
            // Without a running sequence the fixed frame in animation is drawn; drawSprite takes
            // world coordinates and converts them itself.
            sheet.setPalette(variant);
            drawSprite(sheet, animation, posX, posY, 0);
        }
    }

    /**
     * play(-1, -1) clears the animator's sequence, so draw and currentFrame fall back to this
     * fixed frame.
     */
    void setAnimation(int frame) {
        animation = frame;
        sequence = -1;
        if(animator != null) {
            animator.play(-1, -1);
        }
    }

    void setFixedPosition(int fx, int fy) {
        originX = fx;
        originY = fy;
        posX = fx >> 8;
        posY = fy >> 8;
        // Screen coordinates follow every move at once, so anything drawn before the next draw()
        // sees the new point.
        prepareDraw();
    }

    void setPosition(int x, int y) {
        // Whole pixels are shifted up by 8 into the fixed-point origin: x 40 gives originX 10240.
        setFixedPosition(x << 8, y << 8);
    }

    // With no sequence given, start plays the animation's own sequence.
    void setSprite(int sprite, int anim, int seq, boolean start) {
        spriteSet = sprite;
        action = anim;
        // A fresh Animator each call drops any sequence or elapsed time left from the previous
        // sprite.
        animator = new Animator();
        // createLinked passes (-1, -1, false), so the overlay starts with an animator but no
        // sequence.
        setSequence(seq < 0 && start ? anim : seq, -1);
    }

    void setLayer(int l) {
        layer = l;
    }

    void setAlwaysUpdate(boolean b) {
        alwaysUpdate = b;
    }

    void resetCounters() {
        // Refilling count to maxCount resets a bar, and age 0 gives a timed entity its full life
        // again.
        age = 0;
        count = maxCount;
        if(animator != null) {
            animator.restart();
        }
    }

    boolean hasChildAnimators() {
        // A group stays active while its first animator, the one drawn under the body, is not
        // finished; the groups are shared, so every entity with the same effectIndex sees the same
        // state.
        return effectIndex >= 0 && effectIndex < childAnimators.length && !childAnimators[effectIndex][0].isFinished();
    }

    void drawEffects(int w, int h) {
        // Draws both layers at once; beginChildDraw and endChildDraw split the same groups so a
        // body can be drawn between layer 0 and layer 1.
        drawChildren(0, 2, w, h);
    }

    void beginChildDraw(int w, int h) {
        drawChildren(0, 1, w, h);
    }

    void endChildDraw(int w, int h) {
        drawChildren(1, 2, w, h);
    }

    // Centres the group on a footprint of w x h tiles.
    private void drawChildren(int from, int to, int w, int h) {
        if(!hasChildAnimators()) {
            return;
        }
        // The group is positioned from this entity's screen point, which must be current before
        // the offsets are added.
        prepareDraw();
        Animator[] group = childAnimators[effectIndex];
        for(int i = from; i < to && i < group.length; i++) {
            // Example: a footprint of 3 x 2 tiles shifts the group 32 px right and 32 px down,
            // onto the middle column of the bottom row.
            group[i].x = screenX + (w - 1) * 16;
            group[i].y = screenY + (h - 1) * 32;
            group[i].draw();
        }
    }

    void register() {
        // Calling register twice has no effect; if the entity table is full, registerEntity
        // answers -1 and slot stays -1, so the frame loop never updates or draws the entity.
        if(slot < 0) {
            slot = GameEngine.registerEntity(this);
        }
    }

    void unregister() {
        if(slot >= 0) {
            GameEngine.unregisterEntity(slot);
            slot = -1;
        }
    }

    void followTarget(int lift) {
        // A positive lift puts the entity that many pixels above its owner.
        offsetY = -lift;
        follow();
    }

    void follow() {
        // Without an owner the entity keeps its own position.
        if(owner != null) {
            setPosition(owner.posX + offsetX, owner.posY + offsetY);
        }
    }

    void setSequence(int seq, int mode) {
        sequence = seq;
        // The animator is created lazily, only when a real sequence is asked for; clearing a
        // sequence on an entity without one does nothing.
        if(animator == null) {
            if(seq < 0) {
                return;
            }
            animator = new Animator();
        }
        // The sheet is looked up again on each call because spriteSet may have changed since the
        // animator was made.
        animator.setSheet(sheet(spriteSet));
        animator.play(seq, mode);
    }

    void dispose() {
        // World lists first, then the table slot, then the owner link; despawn alone only hides
        // the entity and keeps its slot.
        despawn();
        unregister();
        owner = null;
    }

    void despawn() {
        GameEngine.removeFromWorld(this);
        visible = false;
    }

    void setCount(int n) {
        count = n;
    }

    void activate() {
        visible = true;
        // Both visibility switches must be cleared for draw to paint anything.
        removeFlags(1);
    }

    boolean isAnimating() {
        return animator != null && !animator.isFinished();
    }

    boolean isHolding() {
        // True only for a sequence played in a mode other than -1 and 1 that has reached its end
        // and holds its last frame.
        return animator != null && animator.currentSequence >= 0 && animator.isFinished() && !animator.isPlayingOnce();
    }

    // GameUnit, MobileUnit and Projectile override this; a plain entity just drops the command.
    void executeCommand(int[] command) {
        request = null;
    }

    void react(int commandId) {
        // Entity types 0 and 1 pick groups 0 and 1, type 7 picks group 2, and any other type gives
        // -1, which triggerEffect ignores.
        effectIndex = effectIndexFor(effectType());
        triggerEffect(effectIndex);
    }

    int effectType() {
        return entityType;
    }

    void refreshSprite() {
        if(animator != null) {
            animator.setSheet(sheet(spriteSet));
        }
        prepareDraw();
    }

    void setVisible(boolean v) {
        visible = v;
    }

    boolean isVisible() {
        return visible;
    }

    void hide() {
        visible = false;
    }

    void markDirty() {
        refreshSprite();
    }

    int currentFrame() {
        // While a sequence runs this is its sheet frame, otherwise the fixed frame set by
        // setAnimation.
        return animator != null && animator.currentSequence >= 0 ? animator.frame() : animation;
    }

    void prepareDraw() {
        screenX = toScreenX(posX);
        screenY = toScreenY(posY);
    }

    static Entity createBar(int x, int y, int value, int layer) {
        Entity bar = new Entity();
        bar.setPosition(x, y);
        // maxCount is at least 1, so the width division in draw is defined even for a zero or
        // negative value.
        bar.maxCount = value > 0 ? value : 1;
        bar.count = value;
        bar.setLayer(layer);
        bar.register();
        return bar;
    }

    // Left unregistered: owners register their overlay when they show it.
    static Entity createLinked(int sprite, int dx, int dy, Entity owner) {
        Entity e = new Entity();
        // The owner link is set before setSprite and follow, so the overlay starts at owner
        // position plus offset.
        e.owner = owner;
        e.offsetX = dx;
        e.offsetY = dy;
        e.setSprite(sprite, -1, -1, false);
        e.follow();
        return e;
    }

    // Row types: 1 is the premium currency, any other type >= 0 a resource index, < 0 nothing.
    static void grantRewards(Entity src, int[][] rows, boolean show, boolean b) {
        int shown = 0;
        for(int i = 0; i < rows.length; i++) {
            int type = rows[i][0];
            int amount = rows[i][1];
            // Rows with a negative type or a zero amount grant nothing and take no text line.
            if(type < 0 || amount == 0) {
                continue;
            }
            if(type == 1) {
                GameEngine.addCurrency(1, amount, false);
            } else {
                GameEngine.changeResource(type, amount);
            }
            if(show) {
                // Only shown rows move the stack: three shown rows sit at +10, -4 and -18 px;
                // gains use palette 1, losses palette 2, and each text rises 30 px over 3
                // half-seconds.
                spawnFloatingText(src.posX, src.posY + 10 - 14 * shown++, REWARD_TEXT + type, amount, GameEngine.fontIndex(0), 0, amount > 0 ? 1 : 2, 0, -30, 3);
            }
        }
    }

    static void grantRewardsWithBonus(Entity src, int[][] rows, boolean show, boolean b, int sound) {
        grantRewards(src, rows, show, b);
        if(sound > 0) {
            GameEngine.playSound(sound, false);
        }
    }

    static void grantItems(Entity src, int[] itemIds, boolean show) {
        for(int i = 0; i < itemIds.length; i++) {
            if(itemIds[i] < 0) {
                continue;
            }
            GameEngine.addItem(itemIds[i]);
            if(show) {
                // Lines are spaced by array index, so a skipped id leaves its gap in the stack.
                spawnFloatingText(src.posX, src.posY + 10 - 14 * i, ITEM_TEXT, 1, GameEngine.fontIndex(0), 0, 4, 0, -30, 3);
            }
        }
    }

    static int itemIdOf(MapEntry e) {
        // The table goes into the high 16 bits and the id into the low bits, the form addItem(int)
        // splits again.
        return e == null ? -1 : GameEngine.makeItemId(e.table, e.id);
    }

    // Above every unit id in use, so ids restored from a save are never handed out again.
    static int nextId() {
        // Units are scanned on every call, so an id restored from a save is seen even before any
        // new id is made; with lastId 3 and units holding ids 5 and 9, the answer is 10.
        Entity[] units = GameEngine.units;
        for(int i = 0; units != null && i < units.length; i++) {
            if(units[i] != null && units[i].id > lastId) {
                lastId = units[i].id;
            }
        }
        return ++lastId;
    }

    static boolean isLoopingEffect(int id) {
        return contains(LOOPING_EFFECTS, id);
    }

    static boolean isStaticEffect(int id) {
        return contains(STATIC_EFFECTS, id);
    }

    private static boolean contains(int[] ids, int id) {
        for(int i = 0; i < ids.length; i++) {
            if(ids[i] == id) {
                return true;
            }
        }
        return false;
    }

    static int effectIndexFor(int type) {
        // Example: type 7 gives 2, type 1 gives 1, type 4 gives -1.
        return type == 7 ? 2 : type == 0 || type == 1 ? type : -1;
    }

    static void triggerEffect(int index) {
        if(index < 0 || index >= childAnimators.length) {
            return;
        }
        Animator[] group = childAnimators[index];
        for(int i = 0; i < group.length; i++) {
            group[i].setSheet(sheet(SpriteSheet.UI));
            // Clearing the sequence first makes the next play restart from frame 0, since play
            // keeps the frame when asked for the sequence already running.
            group[i].play(-1, -1);
            // Each group owns two consecutive effect sequences, layer 0 then layer 1, played once
            // (mode 1).
            group[i].play(SpriteSheet.EFFECTS + index * 2 + i, 1);
        }
    }

    static int toWorldX(int sx) {
        return sx;
    }

    static int toWorldY(int sy) {
        // Only the vertical axis is offset: the HUD bar takes the top HUD pixels, and toScreenY
        // adds them back.
        return sy - GameEngine.HUD;
    }

    static int toScreenX(int wx) {
        return wx;
    }

    static int toScreenY(int wy) {
        return wy + GameEngine.HUD;
    }

    // x, y are WORLD points, as GameUnit and the MobileUnit shadow pass them.
    static void drawSprite(SpriteSheet s, int frame, int x, int y, int flags) {
        if(s != null) {
            // The caller's flags are not passed on; every frame is drawn with the same zero
            // trailing arguments.
            s.drawFrame(GameEngine.graphics, frame, toScreenX(x), toScreenY(y), 0, 0, 0);
        }
    }

    static void drawGhost(SpriteSheet s, int frame, int x, int y, int flags) {
        if(s != null) {
            s.drawFrame(GameEngine.graphics, frame, toScreenX(x), toScreenY(y), 1, 0, 0);
        }
    }

    // "%d" in the text is replaced by the value, a text without it is followed by the value.
    static void spawnFloatingText(int x, int y, int textId, int value, int font, int a, int palette, int c, int dy, int halfSeconds) {
        String s = GameEngine.getText(textId);
        // getText answers "#" plus the id for a missing text, so s is never null.
        int at = s.indexOf("%d");
        Entity e = new Entity();
        // Example: "Coins %d" with value 5 gives "Coins 5", and a text without "%d" such as "Wood"
        // gives "Wood 5".
        e.text = at < 0 ? s + " " + value : s.substring(0, at) + value + s.substring(at + 2);
        e.setPosition(x, y);
        // For floating text spriteSet names the font sheet that draw's text branch uses.
        e.spriteSet = font;
        e.variant = palette;
        e.rise = dy;
        // halfSeconds 3 gives 1500 ms; zero or negative also falls back to 1500.
        e.life = halfSeconds > 0 ? halfSeconds * 500 : 1500;
        e.register();
    }

    private static SpriteSheet sheet(int i) {
        SpriteSheet[] s = GameEngine.sprites;
        // Before setUp fills sprites, or for an index out of range, the answer is null and callers
        // skip drawing.
        return s != null && i >= 0 && i < s.length ? s[i] : null;
    }
}
