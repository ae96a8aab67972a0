/**
 * Represents one unit on the tile map that walks routes and carries out timed commands, either for
 * the player (mode 0) or on its own. Each frame, update() picks a handler by mode and, for the
 * player in first-person view, by view mode. A standing unit advances its current command, and a
 * unit with a route or an unreached targetTile moves instead. A command comes in through
 * receiveCommand as an int array, which may start a route. runCommand adds frame time into
 * command[7] until it reaches command[8], then applies the result to the target and clears the
 * command. Routes run through startRoute, nextRouteStep, move and arrive, which share routeId,
 * routeStep, targetTile and the velocity fields, and clear or set the unit's occupancy flag on its
 * tile. startRoute drives the static cursor, which only a mode 0 constructor creates, so a player
 * unit must exist before any route starts.
 */
final class MobileUnit extends Entity {
  /**
   * Holds the facing from before the last setFacing call; animateState compares it with facing to
   * decide whether to replay the current sequence for a new direction.
   */
  int lastFacing;
  int mode; //0 is the player's unit, 3 detonates once it has nothing left to do
  int facing; //The direction the unit is facing, 0 to 255.
  MapEntry entry; //The map entry this unit was created from.
  public MapEntry carriedItem; //The item being carried by the unit (if there is one).
  long lastCheckTime; //The time of the last target check.
  long nextCheckTime; //The time at which the current target gets resolved.
  MapEntry targetEntry; //The map entry being targeted.
  GameUnit owner; //The unit linked to the current target.
  /**
   * Set to 5 at construction. updateNpc reads it for mode 3 units: above zero the unit detonates
   * when idle, otherwise it is disposed.
   */
  int actionsLeft;
  /**
   * Shared by every unit and replaced each time a mode 0 unit is constructed; drawCommand uses it
   * to mark the destination tile of the current command.
   */
  static Animator cursor = null;
  /**
   * Also passed as the relaxed flag to the approach-spot searches, so once set, findApproach does
   * only one pass with the relaxed flags.
   */
  boolean altRoute;    //If true, routes are searched without the usual blocking flags
  /**
   * Set by startRoute when a search starts with altRoute already on; arrive clears both flags only
   * when this one is set.
   */
  boolean altRouteUsed;
  /**
   * Layout used throughout: [1] command type, [2] and [3] destination column and row, [4] facing,
   * [5] target entity type, [6] target slot, [7] elapsed time, [8] duration, [9] priority bits,
   * [10] and [11] definition table and id, [12] and [13] loaded program ids.
   */
  int[] command = null; //The current command being executed by the unit.
  int pendingAction;
  /**
   * Holds world coordinates in the same units as posX/posY, and -1 per axis means no target, which
   * every standing-still check treats as already reached.
   */
  int[] targetTile; //The world position the unit is moving towards.
  boolean routeBlocked;
  int routeId; //The route of the current move, -1 if none.
  int routeStep; //The current route step.
  Entity overlay; //The overlay entity attached to this unit.

  /**
   * Builds the unit from the layout array, where init[0] is the sprite set, init[2] the animation,
   * init[3] the variant and init[4] a table 9 definition id. A non-negative entry attribute (2, 5
   * or 3) overrides each layout value. A null init gives -1 for all three when there is no entry.
   */
  public MobileUnit(int id, int mode, int x, int y, int[] init) {
    initEntity();
    entityType = 1;
    this.mode = mode;
    this.id = id;
    status = 1;
    // The aligned coordinates are shifted left by 8 because setFixedPosition takes values with 8
    // fraction bits; arrive uses the same shift on targetTile.
    setFixedPosition(GameEngine.alignX(x, y)<<8, GameEngine.alignY(x, y)<<8);
    state = 0;
    routeId = -1;
    routeStep = -1;
    targetTile = new int[] {-1, -1};
    entry = null;
    if (init != null && init[4] > -1) {
      entry = GameEngine.getDefinition(9, init[4]); //Get the entry by ID
    }
    int sprite;
    int animation;
    int variant;
    // Example: if the entry's attr(2) is -1 and init[0] is 12, the unit uses sprite set 12; an
    // attr(2) of 3 would win instead.
    if (entry == null || entry.attr(2) <= -1) { //Without a value in the entry, use the one from the level layout
      sprite = init == null ? -1 : init[0];
    } else {
      sprite = entry.attr(2);
    }
    spriteSet = sprite;
    if (entry == null || entry.attr(5) <= -1) { //Same here...
      animation = init == null ? -1 : init[2];
    } else {
      animation = entry.attr(5);
    }
    action = animation;
    if (entry == null || entry.attr(3) <= -1) { //Same here...
      variant = init == null ? -1 : init[3];
    } else {
      variant = entry.attr(3);
    }
    this.variant = variant;
    setSprite(spriteSet, action, -1, false);
    setLayer(2);
    setAlwaysUpdate(true);
    slot = GameEngine.registerEntity(this);
    // The player unit starts facing 96, which scale(96, 4) turns into a sequence offset of 1;
    // create() sets the facing again for units it makes.
    setFacing(this.mode != 0 ? 0 : 24*4);
    // Reset after setFacing so the first animateState call sees a changed facing and plays its
    // sequence.
    lastFacing = -1;
    lastCheckTime = 0;
    nextCheckTime = 0;
    altRoute = false;
    altRouteUsed = false;
    routeBlocked = false;

    resetCounters();

    carriedItem = null;
    // These free-play units target the player's car definition (table 14) straight away;
    // runCheckout returns early for exactly the same condition, so this target is not resolved
    // there.
    if (GameEngine.freePlay && entry != null && entry.hasTag(995)) {
      this.setTarget(GameEngine.getDefinition(14, GameEngine.playerCarId));
    } else {
      targetEntry = null;
    }
    setOccupied(true);
    // Only modes 1 and 2 get a linked overlay entity; for other modes overlay stays null and the
    // overlay branches in update and animateState are skipped.
    if ((this.mode == 1 || this.mode == 2) && this.overlay == null) {
      overlay = Entity.createLinked(SpriteSheet.OVERLAY, 0, 0, this);
    }
    actionsLeft = 5;
    pendingAction = -1;

    // Every player unit built replaces the shared cursor, so the last mode 0 unit constructed owns
    // it.
    if (this.mode == 0) {
      cursor = new Animator();
    }
  }

  /**
   * Returns null unless init[4] is non-negative and names a table 9 definition. The constructor
   * looks that definition up again from init[4]. Afterwards the facing is set to 32 (offset 0) for
   * definition 995 and to 96 (offset 1) for everything else.
   */
  public static MobileUnit create(int id, int mode, int x, int y, int[] init) { //Create a new unit
    MobileUnit unit = null;
    MapEntry source = null;
    if (init != null && init[4] > -1) { //Check if there's an ID to get the entry from
      source = GameEngine.getDefinition(9, init[4]);
      if (source != null) {
        // The definition's own id is written back into init[4] before construction, so the
        // constructor's second lookup uses that id.
        init[4] = source.id;
        unit = new MobileUnit(id, mode, x, y, init);
        if (source.id == 995) {
          unit.setFacing(8*4);
        } else {
          unit.setFacing(24*4);
        }
      }
    }
    return unit;
  }

  /**
   * Frees the tile while posX/posY still point at it, then drops the overlay and releases the
   * registry slot that the constructor obtained.
   */
  private void dispose(boolean remove, boolean freeTile) { //Clear unit state
    if (remove) {
      despawn();
    }
    if (freeTile) {
      setOccupied(false);
    }
    setOverlay(-1);
    overlay = null;
    GameEngine.unregisterEntity(slot);
  }

  /**
   * An overlay slot below zero means it is not registered, so it is registered on demand before a
   * sequence is set. With -1 it is unregistered and its sequence is set to -1.
   */
  private void setOverlay(int id) { //Show the given overlay animation, or remove it for -1
    if (id > -1) {
      if (overlay.slot < 0) {
        overlay.register();
      }
      overlay.setSequence(id, -1);
      // Looping and static effects keep their current animator position; any other effect is
      // restarted so it plays from its first frame.
      if (!Entity.isLoopingEffect(id) && !Entity.isStaticEffect(id)) {
        overlay.animator.restart();
      }
    } else if (overlay != null) {
      if (overlay.slot >= 0) {
        overlay.unregister();
      }
      overlay.setSequence(id, -1);
    }
  }

  /**
   * States 0, 2, 3, 4 and 7 play their sequence without a facing offset, and state 2 also issues
   * play(-1, -1) before its sequence. State 50 resets facing to 0 first. Any other state adds the
   * facing bucket, so state 1 with facing 96 plays 16 + 1 = 17.
   */
  public final void setState(int id) {
    boolean withFacing = true;
    boolean restart = false;

    switch (id) {
    case 0:
    case 3:
    case 4:
    case 7:
      withFacing = false;
      break;
    case 2:
      withFacing = false;
      restart = true;
      break;
    case 50:
      setFacing(0);
      break;
    default:
      break;
    }

    state = id;
    playStateAnimation(state, withFacing, restart);
  }

  /**
   * Maps a state to {sequence, second play argument}. States not listed return {-1, -1}, and
   * playStateAnimation then plays nothing.
   */
  private static int[] stateAnimation(int id) {
    int sequence = -1;
    int direction = -1;

    switch (id) {
    case 0:
      sequence = 2;
      break;
    case 1:
      sequence = 16;
      break;
    case 2:
      sequence = 2;
      break;
    case 3:
      sequence = 0;
      direction = 1;
      break;
    case 4:
      sequence = 1;
      direction = 1;
      break;
    case 7:
      sequence = 2;
      break;
    case 50:
      sequence = 28;
      break;
    case 51:
      sequence = 32;
      direction = 1;
      break;
    case 52:
      sequence = 60;
      break;
    case 53:
      sequence = 36;
      direction = 1;
      break;
    case 100:
      sequence = 0;
      break;
    case 101:
      sequence = 104;
      direction = 1;
      break;
    case 102:
      sequence = 108;
      direction = 1;
      break;
    case 103:
      sequence = 84;
      break;
    default:
      break;
    }

    return new int[] {sequence, direction};
  }

  /**
   * Example: state 51 with facing 200 and withFacing true plays 32 + scale(200, 4) = 32 + 3 = 35
   * with second argument 1.
   */
  private void playStateAnimation(int id, boolean withFacing, boolean restart) {
    int i,j;
    int[] spinfo = stateAnimation(id); //{sequence, direction}
    i=spinfo[0];
    j=spinfo[1];

    if(i>-1){
      if(withFacing){
        i+=scale(facing,4);
      }
      if(restart){
        animator.play(-1,-1);
      }
      animator.play(i,j);
    }
  }

  /**
   * Divides facing 0 to 255 into per equal buckets by integer division: with per 4, 63 gives 0, 64
   * gives 1 and 255 gives 3.
   */
  private static int scale(int facing,int per) {
    return facing*per/256;
  }

  /**
   * Mode 0 outside first-person view and all other modes move on the map; mode 0 in first-person
   * view runs one of three state machines chosen by viewMode.
   */
  public final void update(int time) { //Update the unit's position and state
    if (mode == 0) {
      if (GameEngine.isFirstPerson()) {
        if (GameEngine.viewMode == 0) {
          updateFirstPerson(time);
        } else if (GameEngine.viewMode == 1) {
          updateBuilding(time);
        } else if (GameEngine.viewMode == 2) {
          updateStore(time);
        }
      } else {
        updatePlayer(time);
      }
    } else {
      updateNpc(time);
    }
    // The overlay is moved after the unit's own update so it follows the position set this frame.
    if (overlay != null) {
      overlay.follow();
    }
  }

  private void updatePlayer(int time) { //Update the position and state of the player's unit
    // The unit counts as standing when it has no route and each axis of targetTile is either -1 or
    // equal to its position; only then can a command advance.
    if (!isRouting() && ((targetTile[0] < 0 || posX == targetTile[0]) && (targetTile[1] < 0 || posY == targetTile[1]))) {
      if (this.hasCommand()) { //If the unit has a command to execute...
        runCommand(time);
      }
    } else { //Otherwise, let the move function do stuff.
      move(false, time);
    }

    animateAction(time);
  }

  /**
   * The animator is advanced before the state checks so isFinished reflects this frame. State 1
   * walks with doubleCheck on until the route ends and then drops to 0. State 3 goes to 4 if cargo
   * is held, otherwise to 0.
   */
  private void updateFirstPerson(int time) {
    animator.update(time);
    switch (state) {
    case 0:
      return;
    case 1:
      if (!isRouting() && (targetTile[0] < 0 || posX == targetTile[0]) && (targetTile[1] < 0 || posY == targetTile[1])) {
        setState(0);
      } else {
        move(true,time);
        // The walking sequence is requested each frame without a facing offset, so first-person
        // walking uses one sequence for all directions.
        playStateAnimation(state, false, false);
        cursor.update(time);
      }
      break;
    case 3:
      // Example: after the state 3 animation ends with cargo held, state 4 plays, and once that
      // ends too the unit is back in state 0.
      if (animator.isFinished()) {
        if (GameEngine.hasCargo()) {
          this.setState(4);
        } else {
          this.setState(0);
        }
      }
      break;
    case 4:
      if (animator.isFinished()) {
        this.setState(0);
      }
      break;
    default:
      break;
    }
  }

  /**
   * State 51 turns into 50 once its animation ends and then enters the building at the stored
   * building coordinates; state 53 returns to 50, and 50 and 52 hold.
   */
  private void updateBuilding(int time) {
    animator.update(time);
    switch (state) {
    case 50:
      return;
    case 51:
      if (animator.isFinished()) {
        this.setState(50);
        GameEngine.enterBuilding(GameEngine.buildingX, GameEngine.buildingY);
      }
      break;
    case 52:
      return;
    case 53:
      if (animator.isFinished()) {
        this.setState(50);
      }
      break;
    default:
      break;
    }
  }

  /**
   * State 101 plays once and hands over to 102, which plays once and returns to the resting state
   * 100.
   */
  private void updateStore(int time) {
    animator.update(time);
    switch (state) {
    case 100:
      return;
    case 101:
      if (animator.isFinished()) {
        this.setState(102);
      }
      break;
    case 102:
      if (animator.isFinished()) {
        this.setState(100);
      }
      break;
    default:
      break;
    }
  }

  /**
   * True only in states 0 or 1 while cargo is held and no item is selected; any other state
   * returns false.
   */
  public final boolean canInteract() {
    if (state == 0 || state == 1) {
      if (GameEngine.hasCargo() && GameEngine.selectedItem == -1) {
        return true;
      }
    }
    return false;
  }

  /**
   * A pending target is checked first, then the unit either runs its command, detonates or is
   * removed (mode 3), or moves. Mode 3 animates from its command and the other modes from their
   * state.
   */
  private void updateNpc(int time) { //Update units that aren't controlled by the player
    if (targetEntry != null) {
      // True means the unit was disposed and replaced, so nothing more may be done with it this
      // frame.
      boolean resolved = runCheckout(time);
      if (resolved) {
        return;
      }
    }

    // Still with no route and no pending target. A mode 3 unit with actions left detonates, and
    // one without is removed.
    if (routeId < 0 && ((targetTile[0] < 0 || posX == targetTile[0]) && (targetTile[1] < 0 || posY == targetTile[1]))) { //The unit is standing still
      // State 2 marks a unit that is running a command; it is set here each frame rather than
      // through setState, so no animation is started.
      if (this.hasCommand()) { //If the unit has a command to execute...
        state = 2;
        runCommand(time); //Update the unit's command
      } else if (mode == 3) {
        if (actionsLeft > 0) {
          GameEngine.detonate(this);
        } else {
          dispose(true, true); //Remove the unit
        }
      }
    } else { //Otherwise, let the move function do stuff
      // State 1 marks a moving unit, and animateState picks the walking sequence from it.
      state=1;
      move(false,time);
    }

    // Mode 3 units use the command-based sequences from animateAction, including detonateSequence;
    // every other NPC uses the per-state sequences.
    if(mode==3){
      animateAction(time);
    } else {
      this.animateState(time);
    }

    // Advances each child animator of this unit's effect slot with the same frame time as the
    // unit.
    if (hasChildAnimators()) {
      for (int i = 0; i < Entity.childAnimators[effectIndex].length; i++) {
        if (Entity.childAnimators[effectIndex] != null) {
          Entity.childAnimators[effectIndex][i].update(time);
        }
      }
    }
  }

  /**
   * Returns false until nextCheckTime, which assignTarget sets to attr(12) minutes after the
   * target is assigned. When the time is due, it suspends the owner and picks a message id, a day
   * count, an amount and a text id. It then disposes this unit and spawns a GameUnit on its tile
   * or the nearest suitable tile, and returns true.
   */
  private boolean runCheckout(int time) { //Resolve the current target once its time is up
    // The same free-play condition the constructor uses to target the player's car, so those units
    // keep their target indefinitely.
    if (GameEngine.freePlay && entry != null && entry.hasTag(995)) {
      return false;
    }
    // Updated on every call, including calls that return early because the target is not yet due.
    lastCheckTime = GameEngine.currentTime();
    if (lastCheckTime < nextCheckTime) {
      return false; //Not enough time has passed yet
    }

    if (this.owner != null) {
      this.owner.suspend();
    }

    //Pick a message based on the entry
    int id = -1;
    // The warning list is searched first, so an entry id found in both lists gets a warning
    // message; an id in neither keeps -1.
    for (int i = 0; i < GameEngine.warningIds.length; i++) {
      if (this.entry.id == GameEngine.warningIds[i]) {
        id = GameEngine.randomRange(14633, 14648);
        break;
      }
    }
    if (id == -1) {
      for (int i = 0; i < GameEngine.noticeIds.length; i++) {
        if (this.entry.id == GameEngine.noticeIds[i]) {
          id = GameEngine.randomRange(14648, 14663);
          break;
        }
      }
    }

    // Whole days from the current time in milliseconds, the same unit assignTarget uses: 172800000
    // gives 2.
    int days = (int)(GameEngine.currentTime()/86400000L);
    int amount = targetEntry.attr(5);
    int textId = GameEngine.randomRange(2156, 2165);

    // The unit is disposed before the replacement is spawned. The posX/posY fields are still
    // read afterwards for the spawn tile.
    this.dispose(true, true);

    //Spawn the follow-up unit on the current tile, or on the nearest matching tile
    int targetX = this.posX;
    int targetY = this.posY;
    // If the current tile carries any of the flags in mask 95, the nearest tile without them is
    // searched instead; if none is found both coordinates become -1.
    if (GameEngine.tileHasFlags(GameEngine.toCol(this.posX,this.posY),GameEngine.toRow(this.posX,this.posY),95)) {
      int[] pos = GameEngine.findNearestTile(this.currentTile(),95);
      if (pos != null) {
        targetX = GameEngine.tileToWorldX(pos[0],pos[1]);
        targetY = GameEngine.tileToWorldY(pos[0],pos[1]);
      } else {
        targetY = -1;
        targetX = -1;
      }
    }
    // A coordinate of zero on either axis also skips the spawn, as does the -1 set above.
    if (targetX > 0 && targetY > 0) {
      // The replacement gets this unit's id and carries the message id, the day count, the
      // target's attr(5) amount and the text id.
      GameUnit unit = GameUnit.spawnByCode(this.id, targetX, targetY, 3, 1293, 0, false);
      unit.setData(id, days, amount, textId);
    }
    GameEngine.refreshUnit(this);
    GameEngine.triggerEvent(35, false);

    return true;
  }

  /**
   * Only modes 1 and 2, and any other value besides 0 and 3, count as autonomous.
   */
  public final boolean isAutonomous() {
    if (this.mode == 0 || this.mode == 3) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Tests flag 4 on the 1x1 area of the unit's own tile.
   */
  public final boolean isOnRestrictedTile() {
    return GameEngine.areaHasFlags(GameEngine.toCol(posX,posY), GameEngine.toRow(posX,posY), 1, 1, 4);
  }

  /**
   * Off-map positions are not visible; on the map, visibility fails when the tile has any bit of
   * 0x5e, the same mask (94) that route searches block on.
   */
  public final boolean isVisible() {
    if (!GameEngine.isOnMap(this.posX, this.posY)) {
      return false;
    }
    int cellType = GameEngine.tileFlags(GameEngine.toCol(this.posX, this.posY), GameEngine.toRow(this.posX, this.posY));
    if ((cellType & 0x5e) != 0) {
      return false;
    }
    return true;
  }

  /**
   * Any debug layer push is matched by a pop at the end. The shadow is drawn first, then the
   * selection highlight, the body and the effects, so each later layer covers the earlier ones.
   */
  public final void draw() {
    if (GameEngine.debugOverlay) {
      GameEngine.pushLayer(13, false);
      GameEngine.layerSettings[13][1] = 33;
    }
    // Sprite set 127 is drawn without the shared shadow.
    if (this.spriteSet != 127) {
      Entity.drawSprite(GameEngine.sprites[SpriteSheet.SHADOW], 0, posX, posY, 0);
    }

    //Highlight the unit's tile while it is selected.
    if (GameEngine.gameMode == 2 && GameEngine.selectedEntity == this) {
      // In game mode 2 the selected unit's tile is outlined green when isVisible holds and red
      // otherwise.
      int color;
      if (isVisible()) {
        color = 0x00FF00;
      } else {
        color = 0xFF0000;
      }
      GameEngine.drawHighlight(posX, posY, 1, 1, 0, 0, 5, color);
    }

    //Draw the unit sprite.
    if (this.animator != null && this.action > -1) {
      // The animator path applies when action is non-negative; it takes the entity's current
      // screen position and variant just before drawing.
      animator.x = screenX;
      animator.y = screenY;
      animator.variant = variant;
      this.animator.draw();
    } else {
      // Without an animator, a non-negative sprite set draws a single frame chosen by the
      // animation field at the world position.
      if (this.spriteSet >= 0) { //If there's a specific sprite for this unit...
        Entity.drawSprite(GameEngine.sprites[this.spriteSet], this.animation, posX, posY, 0);
      } else {
        //Draw a placeholder box
        GameEngine.graphics.setColor(0xC0FFEE);
        // The placeholder is 64 by 96 pixels, centred horizontally on the unit and rising 96
        // pixels above its screen anchor.
        GameEngine.fillRect(GameEngine.graphics, screenX-32, screenY-96, 64, 96);
      }
    }

    //Draw effects.
    if (hasChildAnimators()) {
      drawEffects(1, 1);
    }

    if (GameEngine.debugOverlay) {
      GameEngine.popLayer(13, false);
    }
  }

  /**
   * Storing the old value lets animateState notice a turn even when the sequence number is
   * unchanged.
   */
  public final void setFacing(int direction) { //Set the direction the unit's facing.
    lastFacing=facing;
    facing = direction;
  }

  /**
   * Results 0 to 3 pick facings 32, 96, 160 and 224, which scale to offsets 0, 1, 2 and 3; any
   * other result keeps the current facing.
   */
  public final void randomizeFacing() {
    int val = GameEngine.randomRange(0, 5);
    switch (val) {
    case 0:
      setFacing(8*4);
      break;
    case 1:
      setFacing(24*4);
      break;
    case 2:
      setFacing(40*4);
      break;
    case 3:
      setFacing(56*4);
      break;
    default:
      break;
    }
  }

  /**
   * The tile difference is shifted left by 8 before the angle lookup, and the result is rotated by
   * 32 and wrapped to 0 to 255: an angle of 240 gives (32 + 240) & 0xff = 16.
   */
  public final void faceTile(int tileX, int tileY) {
    int diffX = tileX-GameEngine.toCol(posX,posY);
    int diffY = tileY-GameEngine.toRow(posX,posY);
    int direction = GameEngine.angle(diffX<<8,diffY<<8);

    setFacing((8*4+direction)&0xff);
  }

  /**
   * Screen coordinates are converted to world coordinates and then to a tile before moveToTile
   * decides.
   */
  public final boolean moveToScreenPoint(int x, int y) {
    return moveToTile(GameEngine.toCol(Entity.toWorldX(x), Entity.toWorldY(y)),
               GameEngine.toRow(Entity.toWorldX(x), Entity.toWorldY(y)));
  }

  /**
   * Returns false without creating anything when the tile has a blocking flag; otherwise a type 1
   * command from createCommand gets the destination in slots 2 and 3.
   */
  public final boolean moveToTile(int col, int row) {
    if (isOpenTile(col, row)) {
      int[] newCommand = GameEngine.createCommand(this, 1);
      newCommand[2] = col;
      newCommand[3] = row;
      return true;
    } else {
      return false;
    }
  }

  /**
   * Targets of these types are approached from one spot beside their origin column or row rather
   * than anywhere along their edge.
   */
  private static boolean usesSingleSpot(int type) {
    switch (type) {
    case 5:
    case 10:
    case 53:
    case 59:
      return true;
    default:
      return false;
    }
  }

  /**
   * Open means none of the 0x5e flags are set on the tile.
   */
  private static boolean isOpenTile(int col, int row) {
    int cellType = GameEngine.tileFlags(col, row);
    if ((cellType & 0x5e) == 0) {
      return true;
    }

    return false;
  }

  /**
   * Tries the row below and the column to the right of the target's footprint, keeping the shorter
   * path with ties going below. If both fail, it repeats with only flag 4 blocking, then tries the
   * row above. As a last resort it returns the unit's own tile, so the result is not null.
   */
  private int[] findApproach(Entity target) { //Find the tile from which to approach the target
    int targetCol = -1;
    int targetRow = -1;
    int targetSizeX = -1;
    int targetSizeY = -1;
    boolean singleSpot = false;
    // Unit targets use their definition footprint, attr(13) wide and attr(12) tall; mobile units
    // and projectiles occupy one tile.
    if (target.entityType == 0) {
      targetCol = GameEngine.toCol(((GameUnit)target).posX, ((GameUnit)target).posY);
      targetRow = GameEngine.toRow(((GameUnit)target).posX, ((GameUnit)target).posY);
      targetSizeX = ((GameUnit)target).definition.attr(13);
      targetSizeY = ((GameUnit)target).definition.attr(12);

      singleSpot = usesSingleSpot(((GameUnit)target).iconId());
    } else if (target.entityType == 1) {
      targetCol = GameEngine.toCol(((MobileUnit)target).posX, ((MobileUnit)target).posY);
      targetRow = GameEngine.toRow(((MobileUnit)target).posX, ((MobileUnit)target).posY);
      targetSizeX = 1;
      targetSizeY = 1;
    } else if (target.entityType == 7) {
      targetCol = GameEngine.toCol(((Projectile)target).posX, ((Projectile)target).posY);
      targetRow = GameEngine.toRow(((Projectile)target).posX, ((Projectile)target).posY);
      targetSizeX = 1;
      targetSizeY = 1;
    }

    // Each search returns on its first reachable candidate, so the path left in lastPath right
    // after it belongs to the spot that was returned.
    int[] below = null;
    int[] spot = null;
    int[] right = null;
    int belowLength = Integer.MAX_VALUE;
    int rightLength = Integer.MAX_VALUE;
    below = findSpotBelow(targetCol, targetRow, targetSizeX, targetSizeY, singleSpot, altRoute);
    if (below != null) {
      belowLength = GameEngine.lastPath.getPathLength();
    }
    right = findSpotRight(targetCol, targetRow, targetSizeX, targetSizeY, singleSpot, altRoute);
    if (right != null) {
      rightLength = GameEngine.lastPath.getPathLength();
    }
    // Only when neither side is reachable with the current settings are both retried with relaxed
    // blocking.
    if (below == null && right == null) {
      below = findSpotBelow(targetCol, targetRow, targetSizeX, targetSizeY, singleSpot, true);
      if (below != null) {
        belowLength = GameEngine.lastPath.getPathLength();
      }
      right = findSpotRight(targetCol, targetRow, targetSizeX, targetSizeY, singleSpot, true);
      if (right != null) {
        rightLength = GameEngine.lastPath.getPathLength();
      }
    }
    // Example: a spot below 6 steps away and a spot to the right 4 steps away picks the right; 5
    // and 5 picks below.
    if (belowLength <= rightLength) {
      spot = below;
    } else {
      spot = right;
    }

    // The search above makes its own strict-then-relaxed retry, so it runs only when both sides
    // failed.
    if (spot == null) {
      spot = findSpotAbove(targetCol, targetRow, targetSizeX, targetSizeY, altRoute);
    }

    //No spot found: stay on the current tile
    if (spot == null) {
      spot = new int[2];
      spot[0] = GameEngine.toCol(posX, posY);
      spot[1] = GameEngine.toRow(posX, posY);
    }
    return spot;
  }

  /**
   * Looks for a free, reachable tile in the row just under the footprint. It starts in the middle
   * column and alternates right then left, stepping out by half the width (at least 1), and stays
   * within the footprint's columns.
   */
  private int[] findSpotBelow(int targetCol, int targetRow, int targetSizeX, int targetSizeY, boolean singleSpot, boolean drive) {
    // Example: column 10 and width 4 give middle 12 and a reach of 2, so columns 12, 13, 11 and 10
    // are tried; 14 falls outside.
    int targetColMiddle = targetCol+(targetSizeX>>1); //Truncated
    int[] spot = new int[2];
    boolean foundSpot = false;
    int sizeX = (targetSizeX/2)==0?1:(targetSizeX/2);

    if (singleSpot) {
      sizeX = 1;
      targetColMiddle = targetCol;
    }

    // When drive is set only flag 4 blocks; otherwise mask 94 blocks.
    int blockFlags = drive?4:94;
    // The player removes bit 0x40 (94 becomes 30), which is the flag setOccupied places on the
    // player's own tile, so that mark does not block its search.
    if (!drive && this.mode == 0) {
      blockFlags = blockFlags&(~0x40);
    }
    // The spacing array records per footprint column whether the tile below is free, so each
    // candidate tile is flag-checked once before the costlier path search.
    if (!singleSpot) {
      int row = targetRow+targetSizeY;
      boolean[] spacingOkay = new boolean[targetSizeX];
      for (int i = 0; i < targetSizeX; i++) {
        if (!GameEngine.tileHasFlags(targetCol+i, row, blockFlags)) {
          spacingOkay[i] = true;
        } else {
          spacingOkay[i] = false;
        }
      }
      // At i = 0 both branches test the middle column, so the middle is searched twice before the
      // search spreads out.
      for (int i = 0; i < sizeX+1; i++) {
        int col = targetColMiddle+i;
        if (col >= targetCol && col < targetCol+targetSizeX &&
            spacingOkay[col-targetCol] && canReach(col, row, blockFlags)) {
          spot[0] = col;
          spot[1] = row;
          foundSpot = true;
          break;
        } else {
          col = targetColMiddle-i;
          if (col >= targetCol && col < targetCol+targetSizeX &&
              spacingOkay[col-targetCol] && canReach(col, row, blockFlags)) {
            spot[0] = col;
            spot[1] = row;
            foundSpot = true;
            break;
          }
        }
      }
    } else {
      // For single-spot targets the tile under the origin column is tried first, then one column
      // left and then one right.
      if (!GameEngine.tileHasFlags(targetColMiddle,
                           targetRow+targetSizeY, blockFlags) &&
          canReach(targetColMiddle, targetRow+targetSizeY, blockFlags)) {
        spot[0] = targetColMiddle;
        spot[1] = targetRow+targetSizeY;
        foundSpot = true;
      } else {
        for (int i = 1; i <= sizeX; i++) {
          if (!GameEngine.tileHasFlags(targetColMiddle-i,
                               targetRow+targetSizeY, blockFlags) &&
              canReach(targetColMiddle-i, targetRow+targetSizeY, blockFlags)) {
            spot[0] = targetColMiddle-i;
            spot[1] = targetRow+targetSizeY;
            foundSpot = true;
            break;
          } else if (!GameEngine.tileHasFlags(targetColMiddle+i,
                                      targetRow+targetSizeY, blockFlags) &&
                     canReach(targetColMiddle+i, targetRow+targetSizeY, blockFlags)) {
            spot[0] = targetColMiddle+i;
            spot[1] = targetRow+targetSizeY;
            foundSpot = true;
            break;
          }
        }
      }
    }

    if (foundSpot) {
      return spot;
    } else {
      return null;
    }
  }

  /**
   * Mirrors findSpotBelow along the column just right of the footprint, searching rows from the
   * middle row outward; single-spot targets try the origin row, then one up and one down.
   */
  private int[] findSpotRight(int targetCol, int targetRow, int targetSizeX, int targetSizeY, boolean singleSpot, boolean drive) {
    int targetRowMiddle = targetRow+(targetSizeY>>1); //Truncated
    int[] spot = new int[2];
    boolean foundSpot = false;
    int sizeY = (targetSizeY/2)==0?1:(targetSizeY/2);

    if (singleSpot) {
      sizeY = 1;
      targetRowMiddle = targetRow;
    }

    // Uses the same blocking rule as below: only flag 4 when driving, otherwise 94 with bit 0x40
    // removed for the player.
    int blockFlags = drive?4:94;
    if (!drive && this.mode == 0) {
      blockFlags = blockFlags&(~0x40);
    }
    if (!singleSpot) {
      // Example: row 4 and height 3 give middle row 5 and a reach of 1, so rows 5, 6 and 4 are
      // tried in column targetCol + width.
      int col = targetCol+targetSizeX;
      boolean[] spacingOkay = new boolean[targetSizeY];
      for (int i = 0; i < targetSizeY; i++) {
        if (!GameEngine.tileHasFlags(col, targetRow+i, blockFlags)) {
          spacingOkay[i] = true;
        } else {
          spacingOkay[i] = false;
        }
      }

      // Rows outside the footprint's own row range are skipped, so no diagonal corner tile is
      // used.
      for (int i = 0; i < sizeY+1; i++) {
        int row = targetRowMiddle+i;
        if (row >= targetRow && row < targetRow+targetSizeY &&
            spacingOkay[row-targetRow] && canReach(col, row, blockFlags)) {
          spot[0] = col;
          spot[1] = row;
          foundSpot = true;
          break;
        } else {
          row = targetRowMiddle-i;
          if (row >= targetRow && row < targetRow+targetSizeY &&
              spacingOkay[row-targetRow] && canReach(col, row, blockFlags)) {
            spot[0] = col;
            spot[1] = row;
            foundSpot = true;
            break;
          }
        }
      }
    } else {
      if (!GameEngine.tileHasFlags(targetCol+targetSizeX,
                           targetRowMiddle, blockFlags) &&
          canReach(targetCol+targetSizeX, targetRowMiddle, blockFlags)) {
        spot[0] = targetCol+targetSizeX;
        spot[1] = targetRowMiddle;
        foundSpot = true;
      } else {
        for (int i = 1; i <= sizeY; i++) {
          if (!GameEngine.tileHasFlags(targetCol+targetSizeX,
                               targetRowMiddle-i, blockFlags) &&
              canReach(targetCol+targetSizeX, targetRowMiddle-i, blockFlags)) {
            spot[0] = targetCol+targetSizeX;
            spot[1] = targetRowMiddle-i;
            foundSpot = true;
            break;
          } else if (!GameEngine.tileHasFlags(targetCol+targetSizeX,
                                      targetRowMiddle+i, blockFlags) &&
                     canReach(targetCol+targetSizeX, targetRowMiddle+i,
                       blockFlags)) {
            spot[0] = targetCol+targetSizeX;
            spot[1] = targetRowMiddle+i;
            foundSpot = true;
            break;
          }
        }
      }
    }

    if (foundSpot) {
      return spot;
    } else {
      return null;
    }
  }

  /**
   * Searches the row just above the footprint from the middle column outward, with the same rules
   * as findSpotBelow but no single-spot case. A strict failure retries once with relaxed flags,
   * and a relaxed failure returns null.
   */
  private int[] findSpotAbove(int targetCol, int targetRow, int targetSizeX, int targetSizeY, boolean relaxed) {
    int targetColMiddle = targetCol+(targetSizeX>>1); //Truncated
    int[] spot = null;
    boolean foundSpot = false;
    int sizeX = (targetSizeX/2)==0?1:(targetSizeX/2);

    int blockFlags = relaxed?4:94;
    if (!relaxed && this.mode == 0) {
      blockFlags = blockFlags&(~0x40);
    }
    // With targetRow 0 this is row -1, so the outcome depends on how tileHasFlags and findPath
    // treat that row.
    int row = targetRow-1;
    boolean[] spacingOkay = new boolean[targetSizeX];
    for (int i = 0; i < targetSizeX; i++) {
      if (!GameEngine.tileHasFlags(targetCol+i, row, blockFlags)) {
        spacingOkay[i] = true;
      } else {
        spacingOkay[i] = false;
      }
    }
    for (int i = 0; i < sizeX+1; i++) {
      int col = targetColMiddle+i;
      if (col >= targetCol && col < targetCol+targetSizeX &&
          spacingOkay[col-targetCol] && canReach(col, row, blockFlags)) {
        spot = new int[2];
        spot[0] = col;
        spot[1] = row;
        foundSpot = true;
        break;
      } else {
        col = targetColMiddle-i;
        if (col >= targetCol && col < targetCol+targetSizeX &&
            spacingOkay[col-targetCol] && canReach(col, row, blockFlags)) {
          spot = new int[2];
          spot[0] = col;
          spot[1] = row;
          foundSpot = true;
          break;
        }
      }
    }

    // The recursion is one level deep because the relaxed call takes the last branch when it
    // fails.
    if (foundSpot) {
      return spot;
    } else if (!relaxed) { //Retry with the relaxed flags
      return findSpotAbove(targetCol, targetRow, targetSizeX, targetSizeY, true);
    } else {
      return null;
    }
  }

  /**
   * A category other than -100 builds an approach command for this unit and hangs it on the
   * target's request. Category -100 settles the target at once with the same flag and account
   * updates as a finished type 11 command, then records event 628.
   */
  public final void handleStun(GameUnit target) {
    int id = target.categoryId();
    // The approach spot comes from findApproach, which always returns a tile, so the command can
    // be built even when no path exists.
    if (id != -100) {
      int[] spot = findApproach(target);

      int[] command = GameEngine.createCommand(this, id);
      command[2] = spot[0];
      command[3] = spot[1];
      // Facing is 128 (offset 2) when the target stands at or left of the spot's world x, else 0
      // (offset 0).
      command[4] = target.posX <= GameEngine.tileToWorldX(spot[0], spot[1]) ? 1*128 : 0;
      command[5] = 0;
      command[6] = target.slot;
      command[7] = 0;
      // The default duration for the command type is passed through the target's scaledSize, so
      // bigger targets can take longer.
      command[8] = target.scaledSize(durationFor(id));
      command[10] = target.definition.table;
      command[11] = target.definition.id;

      target.request = command;
      target.effectIndex = Entity.effectIndexFor(target.effectType());
    } else {
      // Flag 0x400 is consumed in place of a release, and flag 0x800 turns into a charge of 1 on
      // the target's definition.
      if ((target.flags&0x400) != 0) {
        target.flags = target.flags&(~0x400);
      } else {
        GameEngine.releaseAccount(target.definition);
      }
      if ((target.flags&0x800) != 0) {
        target.flags = target.flags&(~0x800);
        GameEngine.chargeAccount(target.definition,1);
      }
      target.react(11);

      GameEngine.recordEvent(628, target.definition);
    }
  }

  public final void defend(GameUnit target) {
    defendWithPriority(target, 0);
  }

  /**
   * Bit 1 of priority is read by runCommand for type 7 to stun the account instead of hiding the
   * unit. Without bit 2, a visible target with icon 7 is remapped to -6, and icons 60, 87, -10 and
   * -9 are remapped to -8.
   */
  public final void defendWithPriority(GameUnit target, int priority) {
    int[] spot = findApproach(target);
    if (spot == null) {
      return;
    }
    int id = target.iconId();
    if (id != -100 && id != 0) { //-100 = none, 0 = no command
      // With pathing off, the command points at the unit's own tile, so runCommand starts at once
      // with no walk.
      if (!GameEngine.isPathingEnabled()) {
        spot[0] = GameEngine.toCol(posX,posY);
        spot[1] = GameEngine.toRow(posX,posY);
      }
      // Setting bit 2 keeps the target's own icon as the command type.
      if ((priority&2) == 0) {
        if (id == 7) {
          if (target.isVisible()) {
            id = -6;
          }
        } else if (id == 60 || id == 87 || id == -10 || id == -9) {
          id = -8;
        }
      }

      int[] command = GameEngine.createCommand(this, id);
      command[2] = spot[0];
      command[3] = spot[1];
      command[4] = target.posX <= GameEngine.tileToWorldX(spot[0], spot[1]) ? 1*128 : 0;
      command[5] = 0;
      command[6] = target.slot;
      command[7] = 0;
      command[8] = target.scaledSize(durationFor(id));
      command[9] = priority;
      // Icon 28 targets record the trailer's definition, so runCommand later resolves the trailer
      // entry instead of the target's own.
      if (target.iconId() == 28) {
        command[10] = GameEngine.trailer.definition.table;
        command[11] = GameEngine.trailer.definition.id;
      } else {
        command[10] = target.definition.table;
        command[11] = target.definition.id;
      }

      target.request = command;
      target.effectIndex = Entity.effectIndexFor(target.effectType());
      // Program 25 is loaded only when the last path search in findApproach left a non-zero
      // length.
      if (GameEngine.lastPath.getPathLength() > 0) {
        GameEngine.loadProgram(25,false);
      }
    }
  }

  /**
   * Builds a command against another mobile unit. Type 61 is used when that unit holds a target,
   * otherwise -4 when it carries an item; type 0 means no command is built.
   */
  final void defendAgainst(MobileUnit target, int priority) {
    int[] spot = findApproach(target);
    if (spot == null) {
      return;
    }
    // A target assignment takes precedence over a carried item.
    int id = target.selfDefenseCommand();
    if (id != -100 && id != 0) { //-100 = none, 0 = no command
      if (!GameEngine.isPathingEnabled()) {
        spot[0] = GameEngine.toCol(posX,posY);
        spot[1] = GameEngine.toRow(posX,posY);
      }

      int[] command = GameEngine.createCommand(this, id);
      command[2] = spot[0];
      command[3] = spot[1];
      command[4] = target.posX <= GameEngine.tileToWorldX(spot[0], spot[1]) ? 1*128 : 0;
      // The type slot holds the target's entity type (1), so runCommand looks the slot up in
      // mobileUnits; the duration is not scaled by size.
      command[5] = target.entityType;
      command[6] = target.slot;
      command[7] = 0;
      command[8] = durationFor(id);
      command[9] = priority;
      command[10] = target.entry.table;
      command[11] = target.entry.id;

      target.request = command;
      target.effectIndex = Entity.effectIndexFor(target.effectType());
      if (GameEngine.lastPath.getPathLength() > 0) {
        GameEngine.loadProgram(25, false);
      }
    }
  }

  /**
   * Uses the projectile's command id and script reference. Duration and elapsed are both 0, so the
   * first runCommand call starts the command and completes it in the same frame.
   */
  public final void defendAgainstProjectile(Projectile target, int priority) {
    int[] spot = findApproach(target);
    if (spot == null) {
      return;
    }
    int id = Projectile.commandId();
    if (id != -100 && id != 0) { //-100 = none, 0 = no command
      if (!GameEngine.isPathingEnabled()) {
        spot[0] = GameEngine.toCol(posX,posY);
        spot[1] = GameEngine.toRow(posX,posY);
      }

      int[] command = GameEngine.createCommand(this, id);
      command[2] = spot[0];
      command[3] = spot[1];
      command[4] = target.posX <= GameEngine.tileToWorldX(spot[0], spot[1]) ? 1*128 : 0;
      command[5] = target.entityType;
      command[6] = target.slot;
      command[7] = 0;
      // Zero duration: on the first call command[7] goes from 0 to time, which is at least
      // command[8], so the command completes at once.
      command[8] = 0;
      command[9] = priority;
      command[10] = target.script.table;
      command[11] = target.script.id;

      target.request = command;
      target.effectIndex = Entity.effectIndexFor(target.effectType());
    }
  }

  /**
   * Only a threatened unit with no pending request that holds a target or carries an item is put
   * at the front of the defense queue; others are not queued.
   */
  public final void requestDefense() {
    if (GameEngine.hasThreat(this) && request == null) {
      if (targetEntry != null) {
        GameEngine.defenseQueue.insertElementAt(this,0);
      } else if (carriedItem != null) {
        GameEngine.defenseQueue.insertElementAt(this,0);
      }
    }
  }

  /**
   * Returns 61 for a unit holding a target, -4 for one carrying an item, and 0 for neither.
   */
  private int selfDefenseCommand() {
    if (targetEntry != null) {
      return 61;
    } else if (carriedItem != null) {
      return -4;
    } else {
      return 0;
    }
  }

  /**
   * The command contents are not read; any completed command against this unit runs finishDefense.
   */
  public final void executeCommand(int[] command) {
    this.finishDefense();
  }

  /**
   * A unit holding a target becomes the checked-out unit and opens screen 2 with menu 6. Otherwise
   * a carried item goes back and the unit carries nothing. The request clears in both cases.
   */
  private void finishDefense() {
    GameEngine.showBubble(23, this);

    if (targetEntry != null) {
      GameEngine.checkedOutUnit = this;
      GameEngine.setScreen(2);
      GameEngine.setMenu(6);
      GameEngine.refreshUnit(this);
    } else if (carriedItem != null) {
      GameEngine.returnItem(carriedItem);
      carriedItem = null;
    }

    // Clearing the request lets requestDefense queue this unit again.
    request = null;
  }

  public final void setTarget(MapEntry target) {
    assignTarget(target,null);
  }

  /**
   * A null target clears only if one is set: state 4 plays the cancel sequence, the timers reset,
   * and the owner gets happiness 1 and loses its helper. A new target sets state 3 and a due time
   * attr(12) minutes ahead, so attr(12) = 5 gives 300000 ms.
   */
  public final void assignTarget(MapEntry target, GameUnit owner) {
    // A null target while none is set does nothing, including no refresh.
    if (target == null) {
      if (this.targetEntry != null) {
        //Cancel the previous target.
        state=4;
        this.targetEntry = null;
        this.nextCheckTime = 0;
        this.lastCheckTime = 0;
        if (this.owner != null) {
          this.owner.changeHappiness(1);
          this.owner.setHelper(null);
          this.owner = null;
        }

        GameEngine.refreshUnit(this);
      }
    } else { //Switch to a new target
      // State 3 must have targetEntry set, because animateState reads its tags in that state.
      state=3;
      this.targetEntry = target;
      lastCheckTime = GameEngine.currentTime();
      // Minutes are turned into milliseconds, the same unit runCheckout compares against.
      nextCheckTime = GameEngine.timeFrom((long)(this.targetEntry.attr(12)*60000));
      this.owner = owner;
      // Targets tagged with the player car id are not passed to trackUnit.
      if (!target.hasTag(GameEngine.playerCarId)) {
        GameEngine.trackUnit(this);
      }
    }
  }

  /**
   * Sets or clears one tile at the current position, so callers clear before a move starts and set
   * after arrive snaps to the target.
   */
  public final void setOccupied(boolean occupied) {
    // The player marks its tile with 64 and everyone else with 8; the player's own searches drop
    // bit 64 from their blocking mask.
    int obstacleType = mode==0?64:8;
    if (occupied) {
      GameEngine.setTileFlags(GameEngine.toCol(posX,posY),
                   GameEngine.toRow(posX,posY), 1, 1, obstacleType);
    } else {
      GameEngine.clearTileFlags(GameEngine.toCol(posX,posY),
                   GameEngine.toRow(posX,posY), 1, 1, obstacleType);
    }
  }

  private int currentTile() {
    return GameEngine.tileIndexAt(posX,posY);
  }

  public final boolean isTileVisible() {
    return GameEngine.isTileVisible(currentTile());
  }

  /**
   * Picks sequence 4 while routing, the command's sequence while a command runs, and 0 when idle,
   * then adds the facing bucket: routing with facing 160 plays 4 + 2 = 6.
   */
  private void animateAction(int time) { //Play the sequence for the current route or command
    int sequence = 0;
    if (routeId >= 0) {
      sequence = 4;
    } else if (hasCommand()) {
      if (mode == 3) {
        sequence = detonateSequence();
      } else {
        sequence = actionSequence();
      }
    }

    // The sequence is requested on every call, then the animator advances by this frame's time.
    animator.play(sequence+scale(facing, 4),-1);
    animator.update(time);
    if (this.mode == 0) {
      cursor.update(time);
    }
  }

  /**
   * Chooses a sequence from the state, taken from the entry's attributes 5 to 8 when there is an
   * entry, and starts it only when the sequence or the facing changed. It also shows or hides the
   * overlay from a per-state overlay sequence.
   */
  private void animateState(int time) { //Play the sequence for the current state
    int sequence = -1;
    int playMode = -1;
    int overlaySequence = (this.carriedItem!=null?8:-1);

    if (this.animator == null) {
      return;
    }

    animator.update(time);

    // State 4 lasts one animation; it falls back to 0 when the animation ends or animations are
    // disabled.
    if (state == 4) {
      if (this.animator.isFinished() || !GameEngine.animationsEnabled()) {
        state=0;
      }
    }

    // Without an entry only idle (0) and walking (1) have sequences; other states play nothing
    // new.
    if (entry == null) { //Default sequence
      switch (state) {
      case 0:
        sequence = 0;
        break;
      case 1:
        sequence = 4;
        break;
      default:
        break;
      }
    } else { //Sequences from the entry
      switch (state) {
      case 0:
        sequence = entry.attr(5);
        break;
      case 1:
        sequence = entry.attr(6);
        break;
      case 3:
        sequence = entry.attr(7);
        // Boss units and player-car targets show overlay 7 during state 3; all others show 16.
        overlaySequence = (GameEngine.isBoss(this)||targetEntry.hasTag(GameEngine.playerCarId)?7:16);
        break;
      case 4:
        sequence = entry.attr(8);
        // Outside free play the cancel sequence uses play mode 2 instead of the default -1.
        if (!GameEngine.freePlay) {
          playMode = 2;
        }
        break;
      default:
        break;
      }
    }

    // A negative attribute from the entry leaves the current animation untouched.
    if (sequence > -1) {
      if (sequence != animator.currentSequence || !(facing==this.lastFacing)) {
        this.animator.play(sequence+scale(facing, 4), playMode);
      }
    }

    // An overlay sequence of -1 (no carried item and not in state 3) unregisters the overlay
    // instead of hiding a frame.
    if (overlay != null) {
      if (overlaySequence > -1) {
        if (overlay.slot < 0) {
          overlay.register();
        }
        overlay.follow();
        overlay.setSequence(overlaySequence, -1);
      } else if (overlay.slot >= 0) {
        overlay.unregister();
      }
    }
  }

  public final boolean isRouting() {
    if (routeId >= 0) {
      return true;
    }
    return false;
  }

  /**
   * Searches from the unit's tile to the given tile with the given blocking mask, and
   * GameEngine.lastPath then holds the result that findApproach measures.
   */
  private boolean canReach(int col, int row, int blockFlags) {
    return GameEngine.findPath(GameEngine.toCol(posX, posY), GameEngine.toRow(posX, posY), col, row, -1, -1, 3, blockFlags);
  }

  /**
   * Both indices return to -1, which isRouting and the standing-still checks read as no route.
   */
  public final void cancelRoute() {
    GameEngine.releaseRoute(routeId);
    routeId = -1;
    routeStep = -1;
  }

  /**
   * Returns true when a route was started and false when the unit is already on the tile or no
   * path exists. A strict search with mask 94 is tried first, then one with no blocking flags,
   * which also turns altRoute on.
   */
  private boolean startRoute(int col, int row) {
    // Standing on the destination drops any route and returns false, so receiveCommand discards a
    // type 1 command to the current tile.
    if (col == GameEngine.toCol(posX, posY) && row == GameEngine.toRow(posX, posY)) { //Already there
      cancelRoute();
    } else {
      boolean foundRoute;

      // When altRoute is already on, the search goes straight to the unblocked mask and marks it
      // as used, so arrive will reset it.
      if (this.altRoute) {
        altRouteUsed = true;
        foundRoute = canReach(col, row, 0);
      } else {
        // A strict failure sets altRoute without setting altRouteUsed, so the flag stays on past
        // the next arrival until a later search runs in alt mode.
        foundRoute = canReach(col, row, 94);
        if (!foundRoute) {
          altRoute = true;
          foundRoute = canReach(col, row, 0);
        }
      }

      if (foundRoute) {
        // The tile is freed before the unit leaves it; arrive marks the destination tile instead.
        setOccupied(false);

        GameEngine.releaseRoute(this.routeId);
        // targetTile starts at the current position, so the first call to nextRouteStep measures
        // the first leg, to the start tile, from here, even when the unit stands between two tiles.
        this.targetTile[0] = posX;
        this.targetTile[1] = posY;
        // The old route is released above and a new one taken right after the successful search,
        // then the first step is set up at once.
        this.routeId = GameEngine.newRoute();
        this.routeStep = -1;
        nextRouteStep(false);
        cursor.setSheet(GameEngine.sprites[SpriteSheet.UI]);
        cursor.play(-1, 1);
        cursor.play(88, -1);
        return true;
      }
    }
    return false;
  }

  /**
   * Snaps to the leg's end, stops motion and clears targetTile so the standing checks pass. The
   * destination tile is then marked occupied and the alt-route flags reset when they were used.
   * Mode 1 returns to state 0, the player triggers a road check, and some mission units are
   * replaced.
   */
  private void arrive() { //Finish the current move
    setFixedPosition(targetTile[0] << 8, targetTile[1] << 8);
    velY = 0;
    velX = 0;
    // Setting both axes to -1 makes the standing-still checks in the update methods true on the
    // next frame.
    targetTile[0] = targetTile[1] = -1;
    setOccupied(true);
    if (altRouteUsed) {
      altRoute = false;
      altRouteUsed = false;
    }
    if (this.mode == 1) {
      state = 0;
    }
    if (this.mode == 0) {
      GameEngine.checkRoad(0);
    } else if (GameEngine.missionType == 1 && entry != null) {
      switch (entry.id) {
      case 1030:
        {
          GameUnit unit = GameUnit.spawnByCode(id, posX, posY, 4, 119, 1, false);
          unit.setSequence(1, -1);
          GameEngine.unregisterEntity(slot);
          GameEngine.missionUnits[2] = null;
          break;
        }
      case 1031:
        {
          GameUnit.spawnByCode(id, posX, posY, 3, 108, 0, false);
          GameEngine.unregisterEntity(slot);
          GameEngine.missionUnits[3] = null;
          break;
        }
      default:
        break;
      }
    }
  }

  /**
   * Fetches the next point of the route; when none is left (or doubleCheck rejects it), the route
   * is cancelled and the unit arrives. Otherwise targetTile moves to the point and the velocity is
   * set toward it.
   */
  private void nextRouteStep(boolean doubleCheck) { //Head for the next point of the route
    short tileCoords[];
    // routeStep is pre-incremented, so the first call after startRoute reads point 0.
    tileCoords=GameEngine.routePoint(routeId,++routeStep);
    // With doubleCheck on, a point whose tile now has any of the 94 flags ends the route there
    // instead of walking into it.
    if(tileCoords!=null&&doubleCheck&&GameEngine.areaHasFlags(tileCoords[0], tileCoords[1], 1,1, 94)){
      tileCoords=null;
    }

    if (tileCoords == null) { //Reached the end
      cancelRoute();
      arrive();
    } else {
      int oldX = targetTile[0];
      int oldY = targetTile[1];
      targetTile[0] = GameEngine.tileToWorldX(tileCoords[0],tileCoords[1]);
      targetTile[1] = GameEngine.tileToWorldY(tileCoords[0],tileCoords[1]);

      // The squared leg length goes through fixedSqrt to give the divisor for both velocity
      // components.
      int dist = (targetTile[0]-oldX)*(targetTile[0]-oldX)+(targetTile[1]-oldY)*(targetTile[1]-oldY);
      dist = GameEngine.fixedSqrt(dist,24);

      int newU = 0;
      if (dist != 0) {
        // Each component is (difference << 16) / dist rounded to nearest by doubling, adding one
        // and halving: a raw quotient of 5 (2.5 doubled) gives 3, and 4 gives 2.
        newU = (int)(((long)((targetTile[0]-oldX)<<8)<<8<<1)/dist + 1) >> 1;
      }
      int newV = 0;
      if (dist != 0) {
        newV = (int)(((long)((targetTile[1]-oldY)<<8)<<8<<1)/dist + 1) >> 1;
      }

      // Both components are scaled by the same speed of 12, so direction is kept.
      newU *= 12;
      newV *= 12;
      // The unit is snapped back to the previous waypoint only when the direction changes, so
      // overshoot from the last frame does not build up along a bent route. The first step
      // (routeStep 0) is never snapped because oldX/oldY is only the unit's starting position.
      if (routeStep > 0 && (velX != newU || velY != newV)) {
        setFixedPosition(oldX << 8, oldY << 8);

        if (newU != 0 || newV != 0) {
          this.faceTile(tileCoords[0], tileCoords[1]);
        }
      }

      velX = newU;
      velY = newV;
    }
  }

  /**
   * Uses doubleCheck only when handing over to the next route step.
   */
  private void move(boolean doubleCheck, int time) {
    // The position is recomputed from originX/originY plus velocity scaled by the elapsed time, not
    // added to the current position. The velocity must therefore stay fixed for a leg, or the unit
    // jumps.
    setFixedPosition(originX+GameEngine.scaleByTime(velX, time),originY+GameEngine.scaleByTime(velY, time));
    // An axis counts as reached when the position passes the target in the direction of travel or
    // sits exactly on it; with zero velocity on an axis only an exact match counts.
    boolean[] arrived = new boolean[2];
    arrived[0] = false;
    arrived[1] = false;
    //Check each axis for having reached or passed the target
    if ((posX > (targetTile[0]) && velX > 0) ||
        (posX < (targetTile[0]) && velX < 0) ||
        posX == (targetTile[0])) {
      arrived[0] = true;
    }
    if ((posY > (targetTile[1]) && velY > 0) ||
        (posY < (targetTile[1]) && velY < 0) ||
        posY == (targetTile[1])) {
      arrived[1] = true;
    }

    //Continue along the route, or stop
    if (arrived[0] && arrived[1]) {
      // A route moves on to its next point; a single move without a route ends with arrive.
      if (isRouting()) {
        nextRouteStep(doubleCheck);
      } else {
        arrive();
      }
    }
  }

  public final boolean hasCommand() {
    if (this.command != null) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * For a null argument it returns true when there is no command or its target type or slot is -1.
   * For an entity it returns true when both type and slot match.
   */
  public final boolean isCommandFor(Entity target) { //Determine if the command is for the specified target (null = none)
    if (target == null) {
      if (this.command == null || this.command[5] == -1 || this.command[6] == -1) {
        return true;
      } else {
        return false;
      }
    }

    if (this.command != null && this.command[5] == target.entityType &&
        this.command[6] == target.slot) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * A move command is kept only if a route starts. For other commands, the player's unit first
   * checks whether the target refuses; a refusal shows the hint and frees the command. A
   * non-refused command starts a route when needed and becomes current.
   */
  public final void receiveCommand(int[] info) { //Receive a new command
    switch (info[1]) {
    case 1: //Move
      // The cursor is set up again here after startRoute already restarted it.
      if (startRoute(info[2], info[3])) {
        cursor.setSheet(GameEngine.sprites[SpriteSheet.UI]);
        cursor.play(-1, 1);
        cursor.play(88, -1);
      } else {
        return;
      }
      break;
    default:
      // A non-negative hint means the player's action is refused: it is reported through
      // handleAction and the command is freed instead of stored.
      if (mode == 0) { //Handle the player's unit specially.
        int hint = -1;
        if (info[5] == 0) { //Unit target.
          // A slot outside the units array reports -3 and returns without storing or freeing the
          // command.
          if (info[6] >= 0 && info[6] < GameEngine.units.length) { //Valid unit?
            GameUnit unit = GameEngine.units[info[6]];
            boolean criminal = GameEngine.isOverdue(unit.definition);
            // An overdue definition or flag 0x400 makes the target count as criminal, which skips
            // the 0x10 check and asks the unit for its action code.
            if (!criminal && (unit.flags&0x400) != 0) {
              criminal = true;
            }

            // With flag 0x10, attr(8) of 0 or 1 becomes hint 0 or 1; any other value leaves -1 and
            // allows the command.
            if (!criminal && (unit.flags&0x10) != 0) {
              switch (unit.definition.attr(8)) {
              case 0:
                hint = 0;
                break;
              case 1:
                hint = 1;
                break;
              default:
                break;
              }
            } else {
              hint = unit.actionCodeFor(info);
            }
          } else {
            GameUnit.handleAction(-3);
            return;
          }
        } else if (info[5] == 7) { //Projectile target.
          // Projectile commands are refused with hint 5 only when resource checks are on and
          // resource 5 is at or below zero.
          if (GameEngine.checkResources) {
            if (GameEngine.getResource(5) <= 0) {
              hint = 5;
            }
          }
        }

        if (hint != -1) {
          GameUnit.handleAction(hint);
          removeCommand(info);
          return;
        }
      }

      // startRoute's result is not checked here, so the command is stored even if no path was
      // found.
      if (GameEngine.toCol(posX, posY) != info[2] || GameEngine.toRow(posX, posY) != info[3]) { //Not there yet?
        startRoute(info[2], info[3]);
      }
      if (this.mode == 0) {
        // Sound 10 started here is stopped by clearCommand when the command ends.
        cursor.restart();
        if (!GameEngine.freePlay) {
          GameEngine.playSound(10, false);
        }
      }
      break;
    }
    // Storing the array makes hasCommand true, and runCommand starts it once the unit is standing
    // still.
    this.command = info;
  }

  /**
   * Runs once per command, when command[7] is still 0: it loads the needed program, fires the
   * target's effect and, for types 5, 10 and 59, shows a hit effect on kind 4 units.
   */
  private void beginCommand(int[] command) { //Initialize command execution
    preloadProgram(command);
    Entity commandTarget = GameEngine.commandTarget(command);
    if (commandTarget != null) {
      if (commandTarget.effectIndex > -1) {
        Entity.triggerEffect(commandTarget.effectIndex);
      }
    }

    // Types 5, 10 and 59 read units[command[6]] without checking command[5].
    switch (command[1]) {
    case 5:
    case 10:
    case 59:
      GameUnit unit = GameEngine.units[command[6]];
      if (unit != null && unit.kind == 4) {
        unit.showHitEffect();
      }
      break;
    default:
      break;
    }
  }

  /**
   * Maps command types to program ids; types 7, 11 and 56 depend on the target unit's kind, and
   * unlisted types load nothing. The loaded id and the program id are stored in slots 12 and 13
   * only when loadProgram returns a non-negative value.
   */
  private static void preloadProgram(int[] command) { //Load the program the command needs
    int programId = -1;
    boolean patch = true;

    switch (command[1]) {
    case 5:
      programId = 6;
      patch = false;
      break;
    case 6:
      programId = 18;
      patch = false;
      break;
    case 7:
      {
        GameUnit unit = GameEngine.units[command[6]];
        if (unit != null && unit.kind == 3) {
          programId = 4;
          patch = false;
        }
      }
      break;
    case 8:
      programId = 21;
      patch = false;
      break;
    case 9:
      programId = 20;
      patch = false;
      break;
    case 10:
      programId = 5;
      patch = false;
      break;
    case 11:
      {
        GameUnit unit = GameEngine.units[command[6]];
        if (unit != null && unit.kind == 3) {
          programId = 4;
          patch = false;
        } else if (unit != null && unit.kind == 0) {
          programId = 6;
          patch = false;
        }
      }
      break;
    case 28:
      programId = 49;
      patch = false;
      break;
    case 31:
      programId = 24;
      patch = false;
      break;
    case 56:
      {
        GameUnit unit = GameEngine.units[command[6]];
        if (unit != null && unit.kind == 3) {
          programId = 4;
          patch = false;
        }
      }
      break;
    case 59:
      programId = 13;
      patch = false;
      break;
    }

    // Example: a type 8 command loads program 21; if loadProgram returns 3, command[12] becomes 3
    // and command[13] becomes 21.
    if (programId > -1) {
      int progId = GameEngine.loadProgram(programId, patch);
      if (progId > -1) {
        command[12] = progId;
        command[13] = programId;
      }
    }
  }

  /**
   * Resolves the target, adds frame time to command[7], and when it reaches command[8] applies the
   * result and clears the command. Example: duration 1000 and frames of 400 give 400, 800 and then
   * 1200, so the command finishes on the third call.
   */
  private void runCommand(int time) { //Advance the current command and apply it when done
    Entity target = null;
    // A missing target, or a unit blocked with a code other than -1 and -4, sets elapsed to the
    // duration, so the command ends this call with no effect.
    switch (command[5]) {
    case 0: //Unit
      target = GameEngine.units[command[6]];
      // Only blocking codes -1 and -4 let a unit target through.
      if (target == null || (((GameUnit)target).blockingActionCode() != -1 && ((GameUnit)target).blockingActionCode() != -4)) {
        target = null;
        command[7] = command[8];
      }
      break;
    case 1: //Mobile unit
      target = GameEngine.mobileUnits[command[6]];
      if (target == null) {
        target = null;
        command[7] = command[8];
      }
      break;
    case 7: //Projectile
      target = GameEngine.projectiles[command[6]];
      if (target == null) {
        target = null;
        command[7] = command[8];
      }
      break;
    default:
      break;
    }

    // The facing stored at creation (0 or 128) is applied each frame while the target exists.
    if (target != null) {
      setFacing(command[4]);
    }

    // This test runs before time is added, so beginCommand runs only on the first call of a
    // command.
    if (command[7] == 0) { //Initialise the sequence
      beginCommand(command);
    }
    // Example: duration 0 (as set for projectile commands) finishes on the same call that begins
    // it.
    command[7] += time;
    // Expiry ends the command whether or not a target remains; only the effects below need one.
    if (command[7] >= command[8]) { //If sequence length expired...
      if (target != null) {
        MapEntry entry = GameEngine.getDefinition(command[10], command[11]);
        boolean checkStun = true;
        int cost = 0;
        boolean finished = false;

        // Type 7 does extra work and then takes the general path below; types 11 and 28 set
        // finished and skip it.
        switch (command[1]) {
        case 7:
          {
            GameUnit unit = (GameUnit)target;
            // Priority bit 1, set by the caller of defendWithPriority, stuns the account;
            // otherwise a visible unit is hidden.
            if ((command[9]&1) != 0) {
              GameEngine.stunAccount(unit.definition);
            } else if (unit.isVisible()) {
              unit.hide();
            }
          }
          break;
        // Type 11 settles flag 0x400 against a release and flag 0x800 against a charge of 1,
        // clears the target's request and flag 0x10, and records event 628.
        case 11:
          {
            if (target != null) {
              GameUnit unit = (GameUnit)target;
              if ((unit.flags&0x400) != 0) {
                unit.flags = unit.flags&(~0x400);
              } else {
                GameEngine.releaseAccount(entry);
              }
              if ((unit.flags&0x800) != 0) {
                unit.flags = unit.flags&(~0x800);
                GameEngine.chargeAccount(entry, 1);
              }
            }
            GameEngine.showBubble(10, target);

            target.request = null;
            target.react(command[1]);

            GameUnit unit = (GameUnit)target;
            unit.flags = unit.flags&(~0x10);
            GameEngine.recordEvent(628, ((GameUnit)target).definition);
            finished = true;
          }
          break;
        // Type 28 lets the target run the command itself, settles flag 0x400, and makes a unit's
        // partner react and records event 626 for the partner.
        case 28:
          target.executeCommand(command);
          if (target != null) {
            GameUnit unit = (GameUnit)target;
            if ((unit.flags&0x400) != 0) {
              unit.flags = unit.flags&(~0x400);
            } else {
              GameEngine.releaseAccount(entry);
            }
          }
          if (target.entityType == 0 && ((GameUnit)target).partner != null) {
            ((GameUnit)target).partner.react(command[1]);
            GameEngine.recordEvent(626, ((GameUnit)target).partner.definition);
          }
          finished = true;
          break;
        default:
          break;
        }

        // For types 5 and 7 against table 4 definitions, the player's unit makes the target react
        // only when its first stat is at most 1.
        if (!finished) {
          // Example: a table 4 target with stats[0] of 2 is still affected but does not react;
          // with 1 it reacts.
          if (command[1] == 5 || command[1] == 7) {
            GameUnit unit = (GameUnit)target;
            if (unit.definition.table == 4) {
              checkStun = target.stats[0] <= 1;
            }
          }
          if (target.entityType == 0) {
            cost = ((GameUnit)target).actionCost();
          }
          target.executeCommand(command);
          if (mode == 0 && checkStun) {
            target.react(command[1]);
          }
          // Unit targets play the command's effect unless the player's unit acts during a demo.
          if (target.entityType == 0 && (mode != 0 || !GameEngine.isDemo())) {
            ((GameUnit)target).playEffect(command[1]);
          }
        }

        GameEngine.showCommandResult(command[1]);

        // With hints active outside a demo, a unit target whose action had a positive cost shows
        // hint 7 once resource 7 is used up.
        if (GameEngine.hintsActive()) {
          if (target.entityType == 0) {
            if (!GameEngine.isDemo()) {
              if (cost > 0 && GameEngine.getResource(7) <= 0) {
                GameUnit.handleAction(7);
              }
            }
          }
        }
      }

      // Clearing here only drops the reference and stops sound 10; removeCommand is the path that
      // also frees the array.
      clearCommand();
    }
  }

  /**
   * Returns a base sequence for the command type, a multiple of 4 so animateAction can add the
   * facing bucket 0 to 3; -1 means no sequence.
   */
  private int actionSequence() {
    if (!hasCommand()) {
      return -1;
    }
    switch (command[1]) {
    case -10:
    return 29*4;
    case -9:
    // Type -9 switches sequences halfway: with duration 1000, elapsed 400 gives 120 and elapsed
    // 600 gives 124.
    if (command[7]*2 < command[8]) {
      return 30*4;
    } else {
      return 31*4;
    }
    case -4:
    case 61:
    case 62:
    case 63:
    return 0;
    case 1: //Move
    return 1*4;
    case 3:
    return 17*4;
    case 5:
    return 11*4;
    // A missing target or one in state 2 plays 48; a present target in any other state plays 12.
    case 6:
    {
      GameUnit unit = GameEngine.units[command[6]];
      if (unit != null && unit.state != 2) {
        return 3*4;
      } else {
        return 12*4;
      }
    }
    case 7:
    return 2*4;
    case 8:
    return 19*4;
    case 9:
    if (!GameEngine.freePlay && !GameEngine.isDemo()) {
      return 19*4;
    } else {
      return 18*4;
    }
    case 10:
    return 10*4;
    // Type 11 gives 8 for kind 3 and 48 for kind 0; any other kind falls through to -1.
    case 11:
    {
      GameUnit unit = GameEngine.units[command[6]];
      if (unit.kind == 3) {
        return 2*4;
      }
      if (unit.kind == 0) {
        return 12*4;
      }
    }
    break;
    case 28:
    return 16*4;
    case 31:
    return 20*4;
    case 39:
    return 6*4;
    case 46:
    return 4*4;
    case 56:
    return 2*4;
    case 59:
    return 22*4;
    case 60:
    return 24*4;
    case 87:
    return 28*4;
    default:
    break;
    }

    return -1;
  }

  /**
   * Mode 3 units use this table instead of actionSequence; unlisted types give -1.
   */
  private int detonateSequence() {
    if (!hasCommand()) {
      return -1;
    }
    switch (command[1]) {
    case 1: //Move
    return 1*4;
    case 5:
    return 5*4;
    case 6:
    return 3*4;
    case 8:
    return 7*4;
    case 9:
    return 7*4;
    case 10:
    return 4*4;
    case 31:
    return 8*4;
    }

    return -1;
  }

  /**
   * Returns the UI sheet frame for the progress bar icon; unlisted types use 182, and no command
   * gives -1.
   */
  private int commandIcon() {
    if (!hasCommand()) {
      return -1;
    }
    switch (command[1]) {
    case 3:
    case 31:
    return 183;
    case 5:
    return 208;
    case 6:
    case 28:
    return 184;
    case 7:
    case 11:
    case 45:
    case 55:
    case 56:
    return 181;
    case 8:
    return 210;
    case 9:
    return 209;
    case 10:
    return 185;
    case 59:
    return 317;
    }

    return 182;
  }

  /**
   * Draws the cursor at the command's tile when it has a sequence. While 0 < elapsed <= duration
   * it also draws a progress bar 50 pixels below the unit, with the icon and a clipped fill.
   */
  public final void drawCommand() { //Draw the command marker and its progress
    if (hasCommand()) {
      //Draw the marker at the command's tile.
      if (cursor.currentSequence >= 0) {
        // The marker follows command[2] and [3], the command's destination, rather than the unit's
        // position.
        cursor.x = Entity.toScreenX(GameEngine.tileToWorldX(command[2],command[3]));
        cursor.y = Entity.toScreenY(GameEngine.tileToWorldY(command[2],command[3]));
        cursor.draw();
      }

      //Draw the progress bar of the running command.
      if (command[8] > 0 && command[7] > 0 &&
          command[7] <= command[8]) {
        // Frames 178 and 180 are drawn before the icon and the fill, so those appear on top.
        SpriteSheet sheet = GameEngine.sprites[SpriteSheet.UI];
        int xCoord = Entity.toScreenX(posX);
        int yCoord = Entity.toScreenY(posY)+50;
        sheet.drawFrame(GameEngine.graphics,178,xCoord,yCoord,0,0,0);
        sheet.drawFrame(GameEngine.graphics,180,xCoord,yCoord,0,0,0);
        sheet.drawFrame(GameEngine.graphics,commandIcon(),xCoord,yCoord,0,0,0); //Draw the command's icon
        int barX = xCoord + sheet.frameOffsetX(179);
        // The fill width is proportional to elapsed time: a frame 60 pixels wide at 250 of 1000 ms
        // shows 15 pixels.
        int width = sheet.frameWidth(179)*command[7]/command[8];
        GameEngine.setClip(GameEngine.graphics,barX,0,width,480,true);
        sheet.drawFrame(GameEngine.graphics,179,xCoord,yCoord,0,0,0); //Draw the elapsed part
        // The clip is reset to the full 800 by 480 area so later drawing is not cut to the bar.
        GameEngine.setClip(GameEngine.graphics,0,0,800,480,true);
      }
    }
  }

  /**
   * Frees the current command and clears it.
   */
  public final void finishCommand() {
    removeCommand(command);
  }

  /**
   * The array is always returned to the engine, but the current command is cleared only when the
   * same array is passed.
   */
  private void removeCommand(int[] command) { //Remove the command
    GameEngine.freeCommand(command);
    if (command == this.command) { //If it's the current command
      clearCommand();
    }
  }

  /**
   * Stops the command sound that receiveCommand starts for the player's unit.
   */
  private void clearCommand() {
    command = null;
    GameEngine.stopSound(10);
  }

  /**
   * Unit commands pass this value through the target's scaledSize; commands against mobile units
   * use it unscaled.
   */
  private static int durationFor(int id) {
    return GameEngine.defaultDuration(id);
  }
}
