/**
 * Entity of type 7 driven by a phase machine. setPhase sets the phase; update advances it by
 * the elapsed value each call.
 */
final class Projectile extends Entity
{
    /**
     * Source of this entity's settings. attr(n) supplies the sprite set, action, variant, speeds,
     * wait range, life, rewards and shadow offset read throughout the class.
     */
    MapEntry script;
    /**
     * Direction from 0 to 255, set by computeFacing. updateAnimation turns it into one of four
     * sequences by facing*4/256, e.g. 100 gives 1.
     */
    int facing;
    int pathIndex;   // current path (from pathfinder)
    int targetIndex;   // waypoint index
    /**
     * World coordinates of the waypoint being walked to; -1 on an axis means that axis has no
     * target. Phases 3 and 4 keep moving while a route exists or either set axis still differs.
     */
    int[] targetTile;
    /**
     * Counts down by elapsed in update. Phases 2, 4 and 6 act once it reaches zero or below.
     */
    int timer;
    /**
     * Hit points taken from attr 22 when isEnabled(0) is true. Otherwise it is a 300000 countdown,
     * and finish runs once it reaches zero.
     */
    int lifetime;
    /**
     * Reward pool that starts at attr 31. takeDamage subtracts each payout from it and keeps it at
     * 1 or more.
     */
    int rewardStock;
    /**
     * Multiplies the unit direction in advancePath to give velX and velY. Phase 3 sets it from
     * attr 23, and phases 4 and 6 set it from attr 24.
     */
    int moveSpeed;
    /**
     * Linked entity that follows this one. It is created in the constructor when isEnabled(0) is
     * false, or on entering phase 6 with sprite set 29.
     */
    Entity shadow;
    /**
     * Bar that shows lifetime, created only when isEnabled(0) is true. update moves it to posY +
     * 25 each call.
     */
    Entity healthBar;
    /**
     * Sum of elapsed time spent in phase 8; at 2000 or more the entity moves to phase 9.
     */
    int dyingTime;

    /**
     * Places the entity on the aligned tile in fixed point (shifted left by 8) and registers it
     * with the engine. It then starts either in phase 0 with a bar sized to attr 22, or with a
     * shadow, a 300000 lifetime and phase 2.
     */
    public Projectile(int type, int posX, int posY, MapEntry script)
    {
        initEntity();
        this.entityType = 7;
        this.side = type;
        this.status = 1;
        this.setFixedPosition(GameEngine.alignX(posX, posY) << 8, GameEngine.alignY(posX, posY) << 8);
        this.script = script;
        this.spriteSet = this.script.attr(3);
        this.action = this.script.attr(5);
        this.variant = this.script.attr(6);
        this.setSprite(this.spriteSet, this.action, -1, true);
        this.setLayer(2);
        this.slot = GameEngine.registerEntity(this);
        this.setAlwaysUpdate(true);
        this.resetCounters();
        // Flags its own tile with 16. moveToward clears and re-sets this flag on every step, and
        // finish clears it.
        this.markTile(true);
        this.facing = 0;
        this.dyingTime = 0;
        this.pathIndex = -1;
        this.targetIndex = -1;
        this.targetTile = new int[]{-1,-1};
        this.shadow = null;
        this.rewardStock = this.script.attr(31);
        if (GameEngine.isEnabled(0)) {
            this.lifetime = this.script.attr(22);
            this.healthBar = Entity.createBar(this.posX, this.posY, this.lifetime, 2);
            this.setPhase(0);
        } else {
            this.shadow = Entity.createLinked(SpriteSheet.OVERLAY, 0, 0, this);
            this.updateShadow(22, this.script.attr(33));
            this.lifetime = 300000;
            this.healthBar = null;
            this.setPhase(2);
        }
    }

    /**
     * Undoes the setup: releases the route, clears the target and the tile flag, unregisters from
     * the engine, hides and drops the shadow, and disposes of the bar. It runs from phase 9, from
     * lifetime expiry and from executeCommand.
     */
    private void finish()
    {
        this.resetPath();
        this.clearTarget();
        this.markTile(false);
        GameEngine.unregisterEntity(this.slot);
        this.updateShadow(-1, 0);
        this.shadow = null;
        if (this.healthBar != null) {
            this.healthBar.dispose();
            this.healthBar = null;
        }
    }

    /**
     * Per-phase setup runs first. The phase is stored only afterwards, so updateAnimation sees the
     * new phase.
     */
    public final void setPhase(int phase)
    {
        switch (phase) {
            case 4: {
                // Phase 4 lasts 3000 before update sends it back to phase 2.
                this.timer = 3000;
                this.moveSpeed = this.script.attr(24);
                break;
            }
            case 6: {
                if (this.shadow == null) {
                    this.shadow = Entity.createLinked(29, 0, 0, this);
                }
                this.updateShadow(3, this.script.attr(33));
                this.clearTarget();
                this.resetPath();
                this.timer = 2000;
                this.moveSpeed = this.script.attr(24);
                break;
            }
            case 3: {
                this.moveSpeed = this.script.attr(23);
                break;
            }
            case 2: {
                this.clearTarget();
                this.resetPath();
                // Idle wait between attr 28 and attr 29 seconds in milliseconds, e.g. attributes 2
                // and 5 pass 2000 and 5001 to randomRange.
                this.timer = GameEngine.randomRange(this.script.attr(28) * 1000, this.script.attr(29) * 1000 + 1);
                break;
            }
            case 7: {
                this.clearTarget();
                this.resetPath();
                break;
            }
            case 8: {
                this.clearTarget();
                this.resetPath();
                break;
            }
            case 9: {
                // Phase 9 removes the entity and ends the level before the phase value is stored.
                this.finish();
                GameEngine.endLevel();
                break;
            }
        }
        this.state = phase;
        this.updateAnimation();
    }

    /**
     * Each phase picks a sequence group: attr 5 plus 0 for phases 0 and 2, 4 for phase 3, 8 for
     * phase 4, 12 for phases 6 and 8, and 20 for phase 7. A quarter from facing is added to it.
     * Other phases leave the animation as it is. Phases 7 and 8 replay even when the group is
     * unchanged; the rest replay only when the sequence differs.
     */
    private void updateAnimation()
    {
        int group = -1;
        int blend = -1;
        boolean exclusive = false;
        switch (this.state) {
            case 0: {
                group = 0 + this.script.attr(5);
                break;
            }
            case 2: {
                group = 0 + this.script.attr(5);
                break;
            }
            case 3: {
                group = 4 + this.script.attr(5);
                break;
            }
            case 4: {
                group = 8 + this.script.attr(5);
                break;
            }
            case 6: {
                group = 12 + this.script.attr(5);
                break;
            }
            case 7: {
                group = 20 + this.script.attr(5);
                blend = 1;
                exclusive = true;
                break;
            }
            case 8: {
                group = 12 + this.script.attr(5);
                blend = -1;
                exclusive = true;
                break;
            }
        }
        if (group > -1) {
            // Facing from 0 to 255 becomes a quarter from 0 to 3, e.g. facing 200 adds 200*4/256 =
            // 3.
            group += this.facing * 4 / 256;
            if (this.animator != null) {
                if (this.animator.currentSequence != group || exclusive) {
                    this.animator.play(-1, -1);
                    this.animator.play(group, blend);
                }
            }
        }
    }

    /**
     * A negative sequence hides the shadow and frees its handle. Otherwise the handle is
     * acquired if missing and the action is set.
     */
    private void updateShadow(int sequence, int lift)
    {
        if (this.shadow == null) {
            return;
        }
        if (sequence > -1) {
            if (this.shadow.slot < 0) {
                this.shadow.register();
            }
            this.shadow.followTarget(lift);
            // Sprite set 29, the one phase 6 creates, uses frameset 1; any other sprite set passes
            // -1.
            final int frameset = (this.shadow.spriteSet == 29) ? 1 : -1;
            this.shadow.setSequence(sequence, frameset);
        } else {
            if (this.shadow.slot >= 0) {
                this.shadow.unregister();
            }
            this.shadow.setSequence(-1, -1);
        }
    }

    /**
     * Advances the animations and the phase timer, then runs the logic of the current phase. When
     * isEnabled(0) is false it drains lifetime and finishes at zero. Last it moves and fills the
     * bar.
     */
    public final void update(int elapsed)
    {
        this.applyDelta(elapsed);
        this.timer -= elapsed;
        switch (this.state) {
            case 2: {
                // Phase 2 leaves only after its timer ends, and only if isEnabled(0) is true or
                // there is no target. It then looks for a tile 2 to 6 away and walks there in
                // phase 3, or stays in phase 2.
                if (this.timer <= 0 && (GameEngine.isEnabled(0) || this.target == null)) {
                    this.tryMove(2, 6, 3, 2);
                }
                break;
            }
            case 3: {
                if (this.hasPath() || (this.targetTile[0] >= 0 && this.posX != this.targetTile[0]) || (this.targetTile[1] >= 0 && this.posY != this.targetTile[1])) {
                    final boolean complete = this.moveToward(elapsed);
                    this.updateAnimation();
                    int attacker;
                    if (GameEngine.isEnabled(0)) {
                        attacker = GameEngine.findTarget(this);
                    }
                    else {
                        attacker = -1;
                    }
                    // An attack found by the engine comes first. Otherwise reaching the end of the
                    // route returns to phase 2, and a set target snaps to the waypoint and ends
                    // the walk.
                    if (attacker > -1 && GameEngine.isValidTarget(attacker, this)) {
                        GameEngine.attackTarget(attacker, this);
                    }
                    else if (complete) {
                        this.setPhase(2);
                    }
                    else if (this.target != null) {
                        this.snapToTarget();
                        this.resetPath();
                        this.setPhase(2);
                    }
                    // When isEnabled(0) is false the shadow is kept following at offset attr 33
                    // while walking.
                    if (!GameEngine.isEnabled(0)) {
                        this.shadow.followTarget(this.script.attr(33));
                        break;
                    }
                    break;
                }
                break;
            }
            case 4: {
                // When the 3000 timer runs out, phase 4 drops its route and returns to phase 2
                // whether or not it was moving.
                if (this.timer <= 0) {
                    this.clearTarget();
                    this.resetPath();
                    this.setPhase(2);
                    break;
                }
                // Without a path, or once it is finished, picks a new tile but keeps phase 4
                // (nextPhase -1). It falls back to phase 2 if no tile is found.
                boolean shouldMove = false;
                if (this.hasPath() || (this.targetTile[0] >= 0 && this.posX != this.targetTile[0]) || (this.targetTile[1] >= 0 && this.posY != this.targetTile[1])) {
                    final boolean complete = this.moveToward(elapsed);
                    this.updateAnimation();
                    final int attacker = GameEngine.findTarget(this);
                    if (attacker > -1 && GameEngine.isValidTarget(attacker, this)) {
                        GameEngine.attackTarget(attacker, this);
                    }
                    else if (complete) {
                        shouldMove = true;
                    }
                }
                else {
                    shouldMove = true;
                }
                if (shouldMove) {
                    this.tryMove(2, 6, -1, 2);
                    break;
                }
                break;
            }
            case 6: {
                // Phase 6 waits its 2000, then hides the shadow and tries to walk on in phase 4,
                // falling back to phase 2.
                if (this.timer > 0) {
                    break;
                }
                this.updateShadow(-1, 0);
                this.tryMove(2, 6, 4, 2);
                break;
            }
            case 7: {
                // Phase 7 is set by a non-lethal hit. When its animation ends, the entity tries to
                // walk on in phase 4.
                if (this.animator.isFinished()) {
                    this.clearTarget();
                    this.resetPath();
                    this.tryMove(2, 6, 4, 2);
                    break;
                }
                break;
            }
            case 8: {
                this.dyingTime += elapsed;
                if (this.dyingTime >= 2000) {
                    this.setPhase(9);
                    break;
                }
                break;
            }
            case 9: {
                this.dyingTime = 0;
                break;
            }
        }
        // Lifetime drains here only when isEnabled(0) is false; in that case it started at 300000.
        if (!GameEngine.isEnabled(0)) {
            this.lifetime -= elapsed;
            if (this.lifetime <= 0) {
                this.finish();
            }
        }
        if (this.healthBar != null) {
            this.healthBar.setCount(this.lifetime);
            this.healthBar.setPosition(this.posX, this.posY + 25);
        }
    }

    /**
     * On a reachable tile, switches to nextPhase, or keeps the phase when it is -1. Otherwise
     * switches to failPhase.
     */
    private void tryMove(int min, int max, int nextPhase, int failPhase)
    {
        final int[] tile;
        // A move needs both a free tile and a route to it. tryStep returns false for the current
        // tile, so picking the tile the entity stands on counts as a failure.
        if ((tile = this.findFreeTile(min, max)) != null && this.tryStep(tile[0], tile[1])) {
            if (nextPhase != -1) {
                this.setPhase(nextPhase);
            }
        }
        else {
            this.setPhase(failPhase);
        }
    }

    /**
     * Draws with the variant palette at the screen position. In phase 8, bit 0x100 of the clock
     * flips every 256 ms, so the sprite shows for 256 ms and hides for 256 ms. Effects are drawn
     * after the sprite.
     */
    public final void updatePosition()
    {
        // in phase 8 the sprite blinks
        if (this.state == 8 && (System.currentTimeMillis() & 0x100L) != 0x0L || this.state != 8) {
            this.animator.frames.setPalette(this.variant);
            this.animator.x = this.screenX;
            this.animator.y = this.screenY;
            this.animator.draw();
        }
        if (this.hasChildAnimators()) {
            this.drawEffects(1, 1);
        }
    }

    /**
     * Advances this entity's animator and, when it has child animators, the first one in its
     * effect slot.
     */
    private void applyDelta(int elapsed)
    {
        this.animator.update(elapsed);
        if (this.hasChildAnimators()) {
            Entity.childAnimators[this.effectIndex][0].update(elapsed);
        }
    }

    /**
     * Sets or clears flag 16 on the tile the entity stands on. Mask 94 used by findFreeTile and
     * canReach includes bit 16, so walks avoid tiles marked this way.
     */
    private void markTile(boolean b)
    {
        if (b) {
            GameEngine.setTileFlags(GameEngine.toCol(this.posX, this.posY), GameEngine.toRow(this.posX, this.posY), 1, 1, 16);
        }
        else {
            GameEngine.clearTileFlags(GameEngine.toCol(this.posX, this.posY), GameEngine.toRow(this.posX, this.posY), 1, 1, 16);
        }
    }

    /**
     * Makes up to 11 attempts. Each takes the next step of a path pending in the engine, or else a
     * random offset per axis whose size lies between min and max. The first tile inside the map
     * that has none of the flags in mask 94 is returned; null when all attempts fail.
     */
    private int[] findFreeTile(int min, int max)
    {
        final int range = max - min;
        for (int i = 10; i >= 0; --i) {
            final int tileX = GameEngine.toCol(this.posX, this.posY);
            final int tileY = GameEngine.toRow(this.posX, this.posY);
            int destX;
            int destY;
            // A path pending in the engine overrides the random pick; claimPath is called before
            // takePathStep reads the step.
            if (GameEngine.hasPendingPath(this)) {
                GameEngine.claimPath(this);
                final int[] pathStep = GameEngine.takePathStep();
                destX = pathStep[0];
                destY = pathStep[1];
            }
            else {
                int offsetX = GameEngine.randomRange(-range, range + 1);
                int offsetY = GameEngine.randomRange(-range, range + 1);
                // Positive offsets are pushed out by min and zero or negative ones by -min. With
                // min 2 and max 6, a raw 3 becomes 5, 0 becomes -2 and -4 becomes -6.
                if (offsetX > 0) {
                    offsetX += min;
                }
                else {
                    offsetX += -min;
                }
                if (offsetY > 0) {
                    offsetY += min;
                }
                else {
                    offsetY += -min;
                }
                destX = tileX + offsetX;
                destY = tileY + offsetY;
            }
            if (destX >= 0 && destX < GameEngine.mapWidth && destY >= 0 && destY < GameEngine.mapHeight && !GameEngine.areaHasFlags(destX, destY, 1, 1, 94)) {
                return new int[] { destX, destY };
            }
        }
        return null;
    }

    private void computeFacing(int targetX, final int targetY)
    {
        // Adding 32 before wrapping to 0..255 makes each quarter in updateAnimation span 32 either
        // side of 0, 64, 128 or 192.
        this.facing = (32 + GameEngine.angle(targetX - GameEngine.toCol(this.posX, this.posY) << 8, targetY - GameEngine.toRow(this.posX, this.posY) << 8) & 0xFF);
    }

    public final boolean isTargetable()
    {
        return this.state != 7 && this.state != 8;
    }

    public final void onEnter()
    {
        if (GameEngine.isEnabled(0)) {
            GameEngine.removeFromWorld(this);
        }
    }

    public final void onExit()
    {
        if (!GameEngine.isEnabled(0)) {
            GameEngine.entityIndex.insertElementAt(this, 0);
        }
    }

    public static int getSpriteSize()
    {
        if (GameEngine.isEnabled(0)) {
            return 39;
        }
        return 19;
    }

    /**
     * The player's command on the animal (sequence 17, icon 183); it ends in executeCommand.
     */
    public static int commandId()
    {
        return 3;
    }

    /**
     * When item 1049 is missing, it clears the board, adds that item, switches to state 17 and
     * drops the target. When the item is present, it removes this entity and shows screen 0.
     */
    public final void executeCommand(int[] command)
    {
        if (GameEngine.findItem(1049) == -1) {
            GameEngine.clearBoard();
            GameEngine.addItem(GameEngine.makeItemId(12, 1049));
            GameEngine.setState(17);
            this.target = null;
        }
        else {
            this.finish();
            GameEngine.showScreen(0, 0);
        }
    }

    /**
     * Cannot be hit in phases 4, 6, 7 and 8. This covers more phases than isTargetable, which
     * excludes only 7 and 8.
     */
    public final boolean canBeHit()
    {
        return this.state != 4 && this.state != 6 && this.state != 7 && this.state != 8;
    }

    /**
     * Percent of the full life in attr 22, rounded down by integer division, e.g. 50 percent of
     * 400 gives 200.
     */
    public final int scaleByLife(int percent)
    {
        return this.script.attr(22) * percent / 100;
    }

    /**
     * Lifetime is clamped at 0. A non-lethal hit plays phase 7 and pays attr 30 times 4 with a
     * weapon, or times multiplier 0 without one. Each payout is taken from rewardStock, reduces
     * the script's durability and is granted as entry [3, amount]. For example, rewardStock 50 and
     * a lethal hit with weapon 1051 pay 100 and leave the stock at 1.
     */
    public final void takeDamage(int damage, int weaponId)
    {
        this.lifetime = ((this.lifetime - damage > 0) ? (this.lifetime - damage) : 0);
        final int baseAmount = this.script.attr(30);
        final int[][] rewards = new int[2][2];
        int amount;
        // A lethal hit uses the current rewardStock as the amount, tripled for weapon 1054 and
        // doubled for 1051, and adds a second spawn entry [2, 1].
        if (this.lifetime <= 0) {
            this.setPhase(8);
            amount = this.rewardStock;
            switch (weaponId) {
                case 1054: {
                    amount *= 3;
                    break;
                }
                case 1051: {
                    amount *= 2;
                    break;
                }
            }
            rewards[1][0] = 2;
            rewards[1][1] = 1;
        }
        else {
            this.setPhase(7);
            if (weaponId >= 0) {
                amount = baseAmount * 4;
            }
            else {
                amount = baseAmount * GameEngine.getMultiplier(0);
            }
        }
        // rewardStock never drops below 1, e.g. 10 minus 30 gives 1.
        this.rewardStock = ((1 > this.rewardStock - amount) ? 1 : (this.rewardStock - amount));
        rewards[0][0] = 3;
        rewards[0][1] = amount;
        GameEngine.reduceDurability(this.script, rewards[0][1]);
        Entity.grantRewards(this, rewards, true, false);
    }

    /**
     * Forwards the signal only when isEnabled(0) is true or item 1049 is held.
     */
    public final void onSignal(int signal)
    {
        if (GameEngine.isEnabled(0) || GameEngine.findItem(1049) > -1) {
            GameEngine.applySignal(signal, this.script, null);
        }
    }

    private boolean hasPath()
    {
        return this.pathIndex >= 0;
    }

    /**
     * Releases the route back to the engine and clears both indices, after which hasPath returns
     * false.
     */
    public final void resetPath()
    {
        GameEngine.releaseRoute(this.pathIndex);
        this.pathIndex = -1;
        this.targetIndex = -1;
    }

    private void clearTarget()
    {
        this.targetTile[1] = (this.targetTile[0] = -1);
    }

    /**
     * Lands exactly on targetTile, stops both velocities, clears the target and marks the new
     * tile. Callers reset the path afterwards.
     */
    private void snapToTarget()
    {
        this.setFixedPosition(this.targetTile[0] << 8, this.targetTile[1] << 8);
        this.velY = (this.velX = 0);
        this.clearTarget();
        this.markTile(true);
    }

    /**
     * Searches for a route from the current tile that avoids mask 94. tryStep calls newRoute right
     * after a successful search.
     */
    private boolean canReach(final int tileX, final int tileY)
    {
        return GameEngine.findPath(GameEngine.toCol(this.posX, this.posY), GameEngine.toRow(this.posX, this.posY), tileX, tileY, -1, -1, 3, 94);
    }

    /**
     * Returns false for the current tile or an unreachable one. On success it frees the old route
     * and tile flag and records the current position as the start of the first leg. It then takes
     * the new route and moves to its first point through advancePath.
     */
    private boolean tryStep(final int tileX, final int tileY)
    {
        if (tileX == GameEngine.toCol(this.posX, this.posY) && tileY == GameEngine.toRow(this.posX, this.posY)) {
            this.resetPath();
        }
        else {
            if (!this.canReach(tileX, tileY)) {
                return false;
            }
            this.markTile(false);
            GameEngine.releaseRoute(this.pathIndex);
            this.targetTile[0] = this.posX;
            this.targetTile[1] = this.posY;
            this.pathIndex = GameEngine.newRoute();
            this.targetIndex = -1;
            this.advancePath();
            return true;
        }
        return false;
    }

    /**
     * Returns true when the path has no more steps, or only a step on the current tile.
     */
    private boolean advancePath()
    {
        short[] pathStep;
        if ((pathStep = GameEngine.routePoint(this.pathIndex, ++this.targetIndex)) == null) {
            return true;
        }
        // The previous waypoint is where this leg starts; on the first call tryStep has set it to
        // the current position.
        final int prevX = this.targetTile[0];
        final int prevY = this.targetTile[1];
        this.targetTile[0] = GameEngine.tileToWorldX(pathStep[0], pathStep[1]);
        this.targetTile[1] = GameEngine.tileToWorldY(pathStep[0], pathStep[1]);
        final int tileX = GameEngine.toCol(this.targetTile[0], this.targetTile[1]);
        final int tileY = GameEngine.toRow(this.targetTile[0], this.targetTile[1]);
        final int currentCol = GameEngine.toCol(this.posX, this.posY);
        final int currentRow = GameEngine.toRow(this.posX, this.posY);
        // When the waypoint lies on the current tile, pathStep is reloaded with the following
        // point, and computeFacing later faces that point. If there is no following point, the
        // path is done.
        if (tileX == currentCol && tileY == currentRow && (pathStep = GameEngine.routePoint(this.pathIndex, this.targetIndex + 1)) == null) {
            return true;
        }
        // Length of the leg from the previous waypoint, used below to turn the delta into a unit
        // direction.
        final int sqrtFixed = GameEngine.fixedSqrt((this.targetTile[0] - prevX) * (this.targetTile[0] - prevX) + (this.targetTile[1] - prevY) * (this.targetTile[1] - prevY), 24);
        // normalized direction, rounded, in fixed point
        int dirX;
        if (sqrtFixed == 0) {
            dirX = 0;
        }
        else {
            final int deltaX = (this.targetTile[0] - prevX) << 8;
            // Shifting one extra bit left, adding 1 and shifting right rounds the quotient to
            // nearest instead of truncating, e.g. 7 over 2 gives (14/2 + 1) >> 1 = 4 rather than
            // 3.
            dirX = (int)(((long)deltaX << 8 << 1) / sqrtFixed + 1L) >> 1;
        }
        final int stepX = this.moveSpeed * dirX;
        int dirY;
        if (sqrtFixed == 0) {
            dirY = 0;
        }
        else {
            final int deltaY = (this.targetTile[1] - prevY) << 8;
            dirY = (int)(((long)deltaY << 8 << 1) / sqrtFixed + 1L) >> 1;
        }
        final int stepY = this.moveSpeed * dirY;
        // On a later leg where the velocity changes, the position goes back to the previous
        // waypoint so the turn starts exactly at the corner. Facing turns toward the new point
        // while moving.
        if (this.targetIndex > 0 && (this.velX != stepX || this.velY != stepY)) {
            this.posY = prevY;
            this.posX = prevX;
            if (stepX != 0 || stepY != 0) {
                this.computeFacing(pathStep[0], pathStep[1]);
            }
        }
        this.velX = stepX;
        this.velY = stepY;
        return false;
    }

    /**
     * Sets the position to the origin plus the velocity scaled by elapsed, then snaps each axis to
     * the waypoint once it is reached. When both axes arrive it starts the next leg, or ends the
     * walk by snapping and dropping the route; true means the walk is over.
     */
    private boolean moveToward(final int elapsed)
    {
        this.markTile(false);
        this.setFixedPosition(this.originX + GameEngine.scaleByTime(this.velX, elapsed), this.originY + GameEngine.scaleByTime(this.velY, elapsed));
        final boolean[] arrived = { false, false };
        // An axis has arrived when it equals the target or is past it in the direction of travel;
        // with zero velocity only equality counts.
        if ((this.posX > this.targetTile[0] && this.velX > 0) || (this.posX < this.targetTile[0] && this.velX < 0) || this.posX == this.targetTile[0]) {
            arrived[0] = true;
        }
        if ((this.posY > this.targetTile[1] && this.velY > 0) || (this.posY < this.targetTile[1] && this.velY < 0) || this.posY == this.targetTile[1]) {
            arrived[1] = true;
        }
        int newX = this.originX;
        int newY = this.originY;
        if (arrived[0]) {
            newX = this.targetTile[0] << 8;
        }
        if (arrived[1]) {
            newY = this.targetTile[1] << 8;
        }
        this.setFixedPosition(newX, newY);
        this.markTile(true);
        if (arrived[0] && arrived[1]) {
            if (!this.hasPath()) {
                this.snapToTarget();
                this.resetPath();
                return true;
            }
            if (this.advancePath()) {
                this.snapToTarget();
                this.resetPath();
                return true;
            }
        }
        return false;
    }
}
