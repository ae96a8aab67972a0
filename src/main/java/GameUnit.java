/**
 * Runs every building-like map unit, with behaviour chosen by its definition table (kind) and
 * type. The spawn factories look up a definition and build the unit. The constructor counts and
 * registers it, then reset places it and enterState dispatches to that kind's start or init
 * handler. Per-frame update moves timed kind states along, and onClick, actionCode and
 * executeCommand decide and carry out player actions and charge their cost. The state codes are
 * shared by all kinds: 11000–11002 are construction, 13000–13007 are events, and smaller values
 * are per-kind. The static counters and GameEngine fields are shared across all units.
 */
final class GameUnit extends Entity {
    /**
     * Definition entry this unit was built from. Sizes (attributes 12 and 13), times, rewards,
     * energy and tags below are all read from it through attr, ref and hasTag.
     */
    MapEntry definition;
    /**
     * Definition table number. It selects the kindN handler in every dispatch switch; kinds 0, 1,
     * 2, 3, 4, 5, 8 and 13 have handlers, and any other value falls to a default case that does
     * nothing.
     */
    int kind;
    /**
     * Attribute 1 of the definition. It indexes typeCounts, builds typeMask and categoryId, and
     * drives the type-specific branches of kind 4 and canStore; values of -1 or below are not
     * counted.
     */
    int type;
    /**
     * Current state code. Below 10000 the meaning is per kind; 10000 asks enterState for the
     * kind's default start, 11000–11002 are construction stages, 12000 blocks activation and kind
     * updates, 13000/13002/13004/13006 are running events and the odd code after each is that
     * event ended.
     */
    int state;
    /**
     * Absolute time, from GameEngine.timeFrom, at which the current timed state or event expires.
     */
    long timer;
    /**
     * Time at which an energy shortage paused this unit, or 0 when not paused. updateKind1 and
     * updateKind8 do not finish while it is set, and checkEnergy adds the paused span to timer on
     * resume.
     */
    long pauseStart;
    /**
     * Starts at -1 on reset; any value above -1 makes drawLayer return 2. finishKind4Event copies
     * it onto the replacement unit.
     */
    int direction;
    /**
     * Linked status-icon entity. It is created lazily by showOverlay, reused afterwards, and
     * unregistered rather than dropped when hidden.
     */
    Entity overlay;
    /**
     * Other unit in a pairing. pairWith sets it on both sides, setPairState(0) clears it on the
     * side it is called on, and kind 2 clears its own copy before removal.
     */
    public GameUnit partner;
    /**
     * Bit field. 1 is set when reset gets hostile true, 2 and 4 hold the latest placement check
     * (can place, cannot), 8 means energy or a bonus is applied, 0x10 blocks activation, 0x20
     * marks the unit used, 0x80 forces layer 2, 0x100 marks a suspended kind 0 unit, and 0x1000 is
     * set by rush until the next on-screen update.
     */
    int flags;
    /**
     * Live unit counts per kind, raised by the constructor and lowered by remove through
     * countKind; kinds without a counter are not tracked.
     */
    static int kind0Count;
    static int kind1Count;
    static int kind4Count;
    static int kind8Count;
    static int kind2Count;
    static int kind3Count;
    static int kind5Count;
    static int kind13Count;
    /**
     * Live unit counts indexed by type. initCounters must allocate it before the first unit is
     * built, and counted types must lie in 0 to 24.
     */
    static int[] typeCounts;
    /**
     * Percent chances indexed by happiness 0 or 1; changeHappiness compares a random roll with
     * them before sending a helper.
     */
    public static final int[] PROBABILITIES = {
        100, 7
    };
    /**
     * Any of these tags makes a unit a wall for spawnTail, remove, link and unlink; they are
     * checked only after the fence tag 167 and hedge tag 175.
     */
    static final int[] WALL_TAGS = {
        177, 170, 178, 174, 176, 173, 169
    };
    /**
     * Night flag last shown by a tag-180 overlay. It is static, so every tag-180 unit shares it,
     * and one overlay refresh updates it for all of them.
     */
    static boolean wasOn;

    /*
     * spawnByType — Instantiate a GameUnit by mapping class + subtype.
     */
    public static GameUnit spawnByType(int id, int x, int y, int tileClass, int tileSubtype, int startState, boolean hostile) {
        MapEntry def;
        // No definition means no unit is built, registered or counted, and null is returned;
        // callers must check for it.
        if((def = GameEngine.getDefinition(tileClass, tileSubtype)) == null) {
            return null;
        } else {
            return spawnWith(id, x, y, def, startState, hostile);
        }
    }
    
    /*
     * spawnById — Instantiate a GameUnit by definition entry ID.
     */
    public static GameUnit spawnById(int id, int x, int y, int defId, int startState, boolean hostile) {
        MapEntry def;
        // Same null contract as spawnByType, with the definition looked up by entry ID instead.
        if((def = GameEngine.getDefinitionById(defId)) == null) {
            return null;
        } else {
            return spawnWith(id, x, y, def, startState, hostile);
        }
    }
    
    /*
     * spawnByCode — Instantiate a GameUnit by definition lookup code.
     */
    public static GameUnit spawnByCode(int id, int x, int y, int codeHigh, int codeLow, int startState, boolean hostile) {
        MapEntry def;
        // Uses the same GameEngine.getDefinition lookup as spawnByType, here given a code pair.
        if((def = GameEngine.getDefinition(codeHigh, codeLow)) == null) {
            return null;
        } else {
            return spawnWith(id, x, y, def, startState, hostile);
        }
    }
    
    /*
     * spawnWith — Factory: creates, initializes, and registers a GameUnit.
     */
    public static GameUnit spawnWith(int id, int x, int y, MapEntry def, int startState, boolean hostile) {
        // The constructor does all counting, registration and state entry, so the returned unit is
        // already live in the engine.
        return new GameUnit(id, x, y, def, startState, hostile);
    }

    /**
     * Order matters here. Counts are raised first, and remove undoes them. Registration gives the
     * unit its slot before reset enters a state. spawnTail runs last because a kind 5 fence, hedge
     * or wall needs data allocated by initKind5Data before its engine list index is stored in
     * data[0].
     */
    private GameUnit(int id, int x, int y, MapEntry def, int startState, boolean hostile) {
        entityType = 0;
        this.id = id;
        definition = def;
        kind = def.table;
        type = def.attr(1);
        // Undone in remove with delta -1, using the same kind and type, so neither may change
        // while the unit is live.
        countKind(kind, 1);
        countType(type, 1);
        // slot stays valid until remove sets it back to -1.
        slot = GameEngine.registerUnit(this);
        reset(x, y, startState, hostile);
        spawnTail();
    }

    /*
     * reset — Reinitialize unit state for spawning at a given position and start state.
     */
    public final void reset(int x, int y, int startState, boolean hostile) {
        // Pairing and direction are cleared before drawLayer is called below, because drawLayer
        // reads direction.
        partner = null;
        direction = -1;
        status = 1;
        // Loads the base sprite without refreshing; the single refreshSprite after enterState
        // shows whatever the state chose.
        applyStats(false);
        setLayer(drawLayer());
        setPosition(x, y);
        // Bit 1 follows hostile, so update, the overlay refreshers and the energy checks in the
        // kind init methods can skip such units.
        if(hostile) {
            flags |= 1;
        } else {
            flags &= 0xfffffffe;
        }
        // Any negative start state means the kind's default start, which enterState recognises as
        // 10000.
        if(startState < 0) {
            startState = 10000;
        }
        // The position is set first, so markFootprint and the isOnScreen checks inside the kind
        // init use the new tile.
        enterState(startState, hostile);
        refreshSprite();
        setVisible(true);
        // Clears any pending request; actionCodeFor rejects commands that are not the pending
        // request.
        request = null;
    }

    /**
     * Thin pass-through to the engine's per-kind definition list.
     */
    static MapEntry[] definitionsOfKind(int unitKind) {
        return GameEngine.getDefinitionsOfKind(unitKind);
    }

    /**
     * Returns definition attribute 14 only when no sequence or child animator is running, bit 0x80
     * is clear and direction is unset; every other case draws on layer 2. Example: an idle unit
     * with direction 0 still draws on layer 2.
     */
    public final int drawLayer() {
        if((animator == null || sequence <= -1) && !hasChildAnimators()) {
            if((flags & 0x80) == 0 && direction <= -1) {
                return definition.attr(14);
            }
        }
        return 2;
    }

    /**
     * Maps a placement check to the flag bits that update stores: 2 when GameEngine.canPlace
     * allows the spot, 4 when it does not, and 0 when no check is asked for.
     */
    private int collisionFlags(boolean collide) {
        if(collide) {
            if(GameEngine.canPlace(this)) {
                return 2;
            } else {
                return 4;
            }
        } else {
            return 0;
        }
    }

    /**
     * Index 0 is left 0, so stats[1] to stats[4] line up with applySprite's sheet, anim, extra and
     * palette arguments. A null entry gives null, and applyStats then does nothing.
     */
    static int[] statsOf(MapEntry entry) {
        if(entry != null) {
            return new int[] {
                0, entry.attr(3), entry.attr(4), entry.attr(5), entry.attr(6)
            };
        } else {
            return null;
        }
    }

    /**
     * Resets the per-kind counts only; typeCounts is reset separately by initCounters.
     */
    static void clearCounters() {
        kind0Count = 0;
        kind1Count = 0;
        kind2Count = 0;
        kind4Count = 0;
        kind8Count = 0;
        kind3Count = 0;
        kind5Count = 0;
        kind13Count = 0;
    }

    /**
     * delta is +1 on construction and -1 on removal; kinds without a counter reach the default
     * case and are ignored.
     */
    private static void countKind(int unitKind, int delta) {
        switch(unitKind) {
        case 0:
            kind0Count += delta;
            break;

        case 1:
            kind1Count += delta;
            break;

        case 2:
            kind2Count += delta;
            break;

        case 3:
            kind3Count += delta;
            break;

        case 4:
            kind4Count += delta;
            break;

        case 5:
            kind5Count += delta;
            break;

        default:
            break;

        case 8:
            kind8Count += delta;
            break;

        case 13:
            kind13Count += delta;
            break;
        }
    }

    /**
     * Allocates a new 25-slot array. It must run before the first unit is constructed, since
     * countType indexes this array.
     */
    static void initCounters() {
        typeCounts = new int[25];
        for(int i = 0; i < typeCounts.length; i++) {
            typeCounts[i] = 0;
        }
    }

    /**
     * Negative types are skipped; a type of 25 or more would throw ArrayIndexOutOfBoundsException.
     */
    private static void countType(int defType, int delta) {
        if(defType > -1) {
            typeCounts[defType] += delta;
        }
    }

    /**
     * Re-enters the kind's default start with hostile false, so the footprint is marked again and
     * the overlay is not forced hidden.
     */
    private void restartDefault() {
        enterState(10000, false);
    }

    /**
     * Marks the footprint unless hostile. It then either shows a construction stage, or dispatches
     * to the kind's start handler (for 10000) or init handler (for a specific state). Event states
     * start the matching engine event, and hostile units end with their overlay hidden.
     */
    private void enterState(int newState, boolean hostile) {
        if(!hostile) {
            markFootprint(true);
        }
        // Construction stages only store the state and show the stage frame. Kind data and sprites
        // are built later, when advanceConstruction passes 11002 and calls restartDefault.
        if(isTransitional(newState)) {
            state = newState;
            showConstruction();
            updateOverlay(true);
        } else {
            switch(kind) {
            case 0:
                if(newState == 10000) {
                    startKind0();
                } else {
                    initKind0(newState);
                }
                break;

            case 1:
                if(newState == 10000) {
                    startKind1();
                } else {
                    initKind1(newState);
                }
                break;

            case 2:
                if(newState == 10000) {
                    startKind2();
                } else {
                    initKind2(newState);
                }
                break;

            case 3:
                if(newState == 10000) {
                    startKind3();
                } else {
                    initKind3(newState);
                }
                break;

            case 4:
                if(newState == 10000) {
                    startKind4();
                } else {
                    initKind4(newState);
                }
                break;

            case 5:
                if(newState == 10000) {
                    startKind5();
                } else {
                    initKind5(newState);
                }
                break;

            default:
                break;

            case 8:
                if(newState == 10000) {
                    startKind8();
                } else {
                    initKind8(newState);
                }
                break;

            case 13:
                if(newState == 10000) {
                    startKind13();
                } else {
                    initKind13(newState);
                }
                break;
            }
            // Only the kind branch needs this; showConstruction marks dirty itself.
            markDirty();
        }
        // Event starts come after the kind init, so the unit's data, sprite and state already
        // exist when the engine event begins.
        if(newState == 13000) {
            GameEngine.startFirstEvent(this, true);
        } else if(newState == 13002) {
            GameEngine.startSecondEvent(this, true);
        } else if(newState == 13004) {
            GameEngine.startThirdEvent(this, true);
        } else if(newState == 13006) {
            GameEngine.startFourthEvent(this, true);
        }
        // -1 makes showOverlay unregister the overlay, so hostile units show no status icon after
        // entering a state.
        if(hostile) {
            showOverlay(-1);
        }
    }

    /**
     * Only kind 5 gets its link data here. A fence, hedge or wall unit keeps the index returned by
     * the engine's add call in data[0], and remove passes it back.
     */
    private void spawnTail() {
        switch(kind) {
        case 5:
            initKind5Data();
            break;

        default:
            break;
        }
        // Tag 167 wins over 175, and both win over the wall tags, so a definition with several
        // tags is registered once; remove, link and unlink use the same priority.
        if(definition.hasTag(167)) {
            data[0] = GameEngine.addFence(this);
        } else if(definition.hasTag(175)) {
            data[0] = GameEngine.addHedge(this);
        } else if(definition.hasAnyTag(WALL_TAGS)) {
            data[0] = GameEngine.addWall(this);
        }
    }

    final boolean isUnderConstruction() {
        return isTransitional(state);
    }

    // construction stages are the states 11000 to 11002
    private static boolean isTransitional(int unitState) {
        if(unitState >= 11000 && unitState < 11003) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Recomputed on each call, so it follows the current grid display rather than the display at
     * placement time.
     */
    private int footprintMode() {
        return footprintOf(definition, type);
    }

    /**
     * While grid 0 is shown or highlighted, the detailed flags from footprintFlags apply.
     * Otherwise tag 167 or types 14 and 15 give 1, and everything else gives 2.
     */
    private static int footprintOf(MapEntry entry, int type) {
        if(GameEngine.isGridShown(0) || GameEngine.isGridHighlighted(0)) {
            return footprintFlags(entry, type);
        }
        if(entry.hasTag(167) || type == 14 || type == 15) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * A mode of 0 writes nothing. Otherwise the width-by-height rectangle from attributes 13 and
     * 12, anchored at the unit's column and row, gets the mode flags.
     */
    final void markFootprint(boolean immediate) {
        int fp = footprintMode();
        if(fp == 0) {
            return;
        } else {
            int hgt = definition.attr(12);
            int wdt = definition.attr(13);
            if(immediate) {
                GameEngine.setTileFlags(GameEngine.toCol(posX, posY), GameEngine.toRow(posX, posY), wdt, hgt, fp);
            } else {
                GameEngine.setTileFlags(GameEngine.toCol(posX, posY), GameEngine.toRow(posX, posY), wdt, hgt, fp);
            }
            return;
        }
    }

    /**
     * Types 14 to 16 start from 0, tag 167 overrides to 1, and type 13 adds bit 0x20. Example:
     * type 13 without tag 167 gives 2 | 0x20 = 0x22; type 15 with tag 167 gives 1.
     */
    private static int footprintFlags(MapEntry entry, int type) {
        int res = 2;
        if(type == 14 || type == 15 || type == 16) {
            res = 0;
        }
        if(entry.hasTag(167)) {
            res = 1;
        }
        if(type == 13) {
            res |= 0x20;
        }
        return res;
    }

    /**
     * Applies the shared gates in order (engine interaction, blocked tiles, flag 0x10, the mode-2
     * event and request guards, state 12000) before asking the kind. Kinds without a handler
     * return false.
     */
    public final boolean canActivate() {
        if(!GameEngine.canInteract(this)) {
            return false;
        }
        if(isBlocked()) {
            return false;
        }
        if((flags & 0x10) != 0) {
            return false;
        }
        // In game mode 2 the unit is busy while it or its partner runs an event, or while a
        // request is still pending.
        if(GameEngine.gameMode == 2) {
            if(inEvent() || partner != null && partner.inEvent()) {
                return false;
            }
            if(request != null) {
                return false;
            }
        }
        // 12000 blocks activation for every kind.
        switch(state) {
        default:
            break;

        case 12000: 
            return false;
        }
        switch(kind) {
        case 0:
            return canActivateKind0();

        case 1:
            return canActivateKind1();

        case 2:
            return canActivateKind2();

        case 3:
            return canActivateKind3();

        case 4:
            return canActivateKind4();

        case 5:
            return canActivateKind5();

        case 8:
            return canActivateKind8();

        case 13:
            return canActivateKind13();
        }
        return false;
    }

    final int actionCode() {
        return actionCodeFor(null);
    }

    /**
     * The request check compares references, so a null command passes only while no request is
     * pending. Events, ended events and construction all defer to resourceAction. Otherwise the
     * kind decides, and -3 means no action is available.
     */
    final int actionCodeFor(int command[]) {
        if(request != command) {
            return -4;
        }
        // Events, finished units and construction stages only need the resource check, since their
        // action is fixed in updateWith.
        if(inEvent()) {
            return resourceAction();
        }
        if(isFinished()) {
            return resourceAction();
        }
        if(isUnderConstruction()) {
            return resourceAction();
        }
        int ret = -3;
        switch(kind) {
        case 0:
            ret = kind0Action();
            break;

        case 1:
            ret = kind1Action();
            break;

        case 2:
            ret = kind2Action();
            break;

        case 3:
            ret = kind3Action();
            break;

        case 4:
            ret = kind4Action();
            break;

        case 5:
            ret = kind5Action(command);
            break;

        case 8:
            ret = kind8Action();
            break;

        default:
            break;

        case 13:
            ret = kind13Action();
            break;
        }
        // In mode 9 a unit marked used (0x20) reports 12 instead. The exception is 7, the code
        // resourceAction gives in mode 9 when resource 7 runs short, which is kept.
        if(ret != 7 && GameEngine.gameMode == 9 && (flags & 0x20) != 0) {
            return 12;
        } else {
            return ret;
        }
    }

    /**
     * Returns -1 when the action can go ahead, or else the index of the resource that is short.
     * Mode 9 checks resource 7; other modes check resource 5 only when checkResources is set.
     * Example: resource 5 at 0 with actionCost 1 returns 5.
     */
    private int resourceAction() {
        if(GameEngine.gameMode == 9) {
            if(GameEngine.getResource(7) >= actionCost()) {
                return -1;
            } else {
                return 7;
            }
        }
        // With checkResources off, every non-mode-9 action is allowed whatever the stock.
        if(GameEngine.checkResources) {
            if(GameEngine.getResource(5) >= actionCost()) {
                return -1;
            } else {
                return 5;
            }
        } else {
            return -1;
        }
    }

    /**
     * Passes through only the codes that stop an action outright (-4, -3, -2 and 12); shortage
     * codes and -1 all become -1.
     */
    final int blockingActionCode() {
        int code = actionCode();
        switch(code) {
        case -4: 
        case -3: 
        case -2: 
        case 12: 
            return code;
        }
        return -1;
    }

    /**
     * command[9] carries the confirmation bits that updateWith reads, so the caller must pass the
     * array the request came from.
     */
    public final void executeCommand(int command[]) {
        updateWith(command);
    }

    /**
     * cost is the amount charged at the end. Branches that only open a menu set it to 0, so the
     * charge happens only once the action really runs.
     */
    private void updateWith(int command[]) {
        // Read before the action runs, because the action can change state and with it the value
        // actionCost would give.
        int cost = actionCost();
        if(inEvent()) {
            // command[9] bit 2 means the choice is already confirmed. Without it a menu is opened and
            // nothing else happens. Bit 1 selects paying with currency over the active item.
            if((command[9] & 2) == 0) {
                // Menus are closed and reset to 0 before menu 7 opens for this unit; confirming
                // sends the command again with bit 2 set.
                GameEngine.closeMenus();
                GameEngine.setMenu(0);
                GameEngine.selectedUnit = this;
                GameEngine.setMenu(7);
                cost = 0;
            } else {
                // Confirmation resolves the running event with false, where updateEvent passes
                // true when the event's timer expires.
                switch(state) {
                default:
                    break;

                case 13000: 
                    GameEngine.notifyFirstEvent(this, false);
                    break;

                case 13002: 
                    GameEngine.notifySecondEvent(this, false);
                    break;

                case 13004: 
                    GameEngine.notifyThirdEvent(this, false);
                    break;

                case 13006: 
                    GameEngine.notifyFourthEvent(this, false);
                    break;
                }
                // Bit 1 takes one unit of currency 1; otherwise the active item, if any, is added
                // with attribute 20 as the amount.
                if((command[9] & 1) != 0) {
                    GameEngine.addCurrency(1, -1, false);
                    GameEngine.logEvent(621, -1, 0);
                } else {
                    if(GameEngine.activeItem != null) {
                        GameEngine.addItem(GameEngine.activeItem, definition.attr(20));
                    }
                    GameEngine.logEvent(621, 0, 0);
                }
                // The event reward grants type 2 with attribute 20 as amount, then restartCycle
                // returns the unit to its kind's idle state.
                Entity.grantRewards(this, new int[][] {
                    new int[] {
                        2, definition.attr(20)
                    }
                }, true, true);
                restartCycle();
            }
        } else
        if(hasDrops() && (command[9] & 2) == 0) {
            GameEngine.closeMenus();
            GameEngine.setMenu(0);
            GameEngine.selectedUnit = this;
            GameEngine.setMenu(11);
            cost = 0;
        } else
        if(isFinished()) {
            restartDefault();
        } else
        if(isUnderConstruction()) {
            // Each paid action advances one construction stage and grants 1 of reward type 8 in
            // mode 9, or of type 2 otherwise.
            advanceConstruction();
            int rewards[][] = new int[1][2];
            if(GameEngine.gameMode == 9) {
                rewards[0][0] = 8;
            } else {
                rewards[0][0] = 2;
            }
            rewards[0][1] = 1;
            Entity.grantRewards(this, rewards, true, true);
        } else {
            switch(kind) {
            case 0:
                activateKind0();
                break;

            case 1:
                activateKind1();
                break;

            case 2:
                activateKind2();
                break;

            case 3:
                activateKind3();
                break;

            case 4:
                activateKind4();
                break;

            case 5:
                activateKind5(command);
                break;

            case 8:
                activateKind8();
                break;

            case 13:
                activateKind13();
                break;

            default:
                break;
            }
        }
        // The cost is charged after the action, to whoever issued the request, so menu-only
        // branches with cost 0 charge nothing.
        MobileUnit requester = GameEngine.getRequester(request);
        if(requester == GameEngine.player) {
            // Mode 9 charges resource 7 and may mark the unit used; other modes except 17 charge
            // resource 5.
            if(GameEngine.gameMode == 9) {
                GameEngine.changeResource(7, -cost);
                markUsed();
                // When the bonus is on, something was paid and usage[7] is 0, reward type 1 with
                // amount 3 is granted; the second row of the array stays zeros.
                if(GameEngine.bonusEnabled && cost > 0 && GameEngine.usage[7] == 0) {
                    int rewards[][] = new int[2][2];
                    rewards[0][0] = 1;
                    rewards[0][1] = 3;
                    Entity.grantRewards(this, rewards, true, GameEngine.gameMode != 9);
                }
            } else
            if(GameEngine.gameMode != 17) {
                GameEngine.changeResource(5, -cost);
            }
        } else {
            // When the requester is not the player, its own stock pays the cost: the actions a
            // mode-3 unit has left before it leaves.
            requester.actionsLeft -= cost;
        }
        // Clearing the request lets actionCodeFor accept the next command.
        request = null;
    }

    /**
     * Sets 0x20, which makes actionCodeFor report 12 in mode 9. It applies in mode 9 or whenever
     * currentSlot is not 1, and never to types 13 and 18, kind 3 or tag-181 units.
     */
    private void markUsed() {
        if(GameEngine.gameMode == 9 || GameEngine.currentSlot != 1) {
            if(type != 13 && type != 18 && kind != 3 && !definition.hasTag(181)) {
                flags |= 0x20;
            }
        }
    }

    public final void refreshAppearance() {
        switch(kind) {
        case 4:
            refreshKind4();
            break;

        default:
            break;
        }
    }

    /**
     * Input needed per cycle: kind 0 uses attribute 26 plus 27 per level, kind 1 uses 27 plus 28
     * per level; other kinds report 0.
     */
    private int harvestAmount() {
        switch(kind) {
        case 0:
            return levelValue(26, 27);

        case 1:
            return levelValue(27, 28);
        }
        return 0;
    }

    /**
     * Builds two reward rows. The first is 1 of type 8 in mode 9, of type 2 for the player's
     * request, or of type -1 otherwise. The second is the resource, clipped to the room left under
     * its limit. Example: limit 100, held 95, exp 10 gives 5; with 100 held the row stays zeros.
     */
    private void giveReward(int resource, int exp) {
        int rewards[][] = new int[2][2];
        if(GameEngine.gameMode == 9) {
            rewards[0][0] = 8;
        } else
        if(GameEngine.getRequester(request) == GameEngine.player) {
            rewards[0][0] = 2;
        } else {
            rewards[0][0] = -1;
        }
        rewards[0][1] = 1;
        int amount = exp;
        // The comparison uses the room left, so an amount that would overflow the limit is cut to
        // exactly fill it.
        if(amount >= GameEngine.getResourceLimit(resource) - GameEngine.getResource(resource)) {
            amount = GameEngine.getResourceLimit(resource) - GameEngine.getResource(resource);
        }
        if(amount > 0) {
            rewards[1][0] = resource;
            rewards[1][1] = amount;
        }
        // The bonus level only matters on the player's reward at home, since the branch below
        // resets it to 0.
        int bonusSound = 0;
        if(GameEngine.bonusEnabled) {
            bonusSound = bonusLevel(definition);
        }
        // For other requesters, or off the home map, the clipped amount is also added straight to
        // the resource here and the bonus sound is dropped.
        if(GameEngine.getRequester(request) != GameEngine.player || !GameEngine.isHomeMap()) {
            GameEngine.addResource(resource, amount);
            bonusSound = 0;
        }
        Entity.grantRewardsWithBonus(this, rewards, true, GameEngine.gameMode != 9, bonusSound);
    }

    private static int bonusLevel(MapEntry entry) {
        if(entry.table != 1) {
            return 0;
        }
        int minutes;
        // Only kind 1 has a bonus level: attr(25) is the production time in minutes (as
        // setKind1State reads it), so 720 (12 h) or more gives 7, 60 (1 h) or more gives 5 and
        // anything lower gives 3.
        if((minutes = entry.attr(25)) >= 720) {
            return 7;
        }
        if(minutes >= 60) {
            return 5;
        }
        return 3;
    }

    /**
     * Player-facing effects always use hand 1; changeHappiness calls triggerEffect directly with
     * -1.
     */
    public final void playEffect(int effectId) {
        triggerEffect(effectId, 1);
    }

    /**
     * Suppresses effect 6 in state 2, effects 7 and 11 during construction, and effect 20 while
     * item 1253 is not held; every other effect goes straight to the engine.
     */
    private void triggerEffect(int effectId, int hand) {
        switch(effectId) {
        case 6:
            if(state == 2) {
                return;
            }
            break;

        case 7:
        case 11:
            if(isUnderConstruction()) {
                return;
            }
            break;

        case 20:
            if(GameEngine.findItem(1253) == -1) {
                return;
            }
            break;

        default:
            break;
        }
        GameEngine.triggerEffect(effectId, definition, this, hand);
    }

    public final void stopEffect(int effectId) {
        GameEngine.stopEffect(effectId, definition, this);
    }

    /**
     * Ended events count as finished for every kind. Otherwise kinds 0 and 4 finish at state 2,
     * kinds 1 and 8 at 3 and kind 13 at 1, while kinds 2, 3 and 5 never do.
     */
    public final boolean isFinished() {
        if(eventEnded()) {
            return true;
        }
        switch(kind) {
        case 0:
            if(state == 2) {
                return true;
            } else {
                return false;
            }

        case 1:
            if(state == 3) {
                return true;
            } else {
                return false;
            }

        case 4:
            if(state == 2) {
                return true;
            } else {
                return false;
            }

        case 8:
            if(state == 3) {
                return true;
            } else {
                return false;
            }

        case 13:
            if(state == 1) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Each kind moves into its finished state, then the level resets to 0 for kinds 0 and 1; kinds
     * 3 and 5 have no finish handler.
     */
    private void finishEvent() {
        switch(kind) {
        case 0:
            finishKind0Event();
            break;

        case 1:
            finishKind1Event();
            break;

        case 2:
            finishKind2Event();
            break;

        case 4:
            finishKind4Event();
            break;

        case 8:
            finishKind8Event();
            break;

        case 13:
            finishKind13Event();
            break;

        default:
            break;
        }
        resetLevel();
    }

    /**
     * One stage per call. Stage 11002 plus one reaches 11003: the unit is then rebuilt by
     * restartDefault, onConstructed runs, event 14 fires and true is returned. Earlier stages fire
     * event 12, show the next frame and return false.
     */
    private boolean advanceConstruction() {
        state++;
        updateOverlay(false);
        if(state >= 11003) {
            markDirty();
            restartDefault();
            onConstructed();
            GameEngine.fireEvent(14, this);
            return true;
        } else {
            GameEngine.fireEvent(12, this);
            showConstruction();
            return false;
        }
    }

    /**
     * True for a finished unit whose attribute 18 is positive, or for a unit in the first
     * construction stage with any of ref slots 0 to 2 set.
     */
    public final boolean hasDrops() {
        if(isFinished()) {
            if(definition.attr(18) > 0) {
                return true;
            } else {
                return false;
            }
        }
        // Only the first stage offers drops, so menu 11 appears at most once per construction.
        if(state == 11000) {
            for(int i = 0; i < 3; i++) {
                if(definition.ref(0 + i) > -1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Goes through the three ref slots with amounts from attributes 15 to 17, skipping slots with
     * no definition. Example: ref 1 pointing at a tag-1053 entry, with attribute 16 = 4, lowers
     * resource 4 by 4 instead of adding an item.
     */
    public final void collectDrops() {
        for(int m = 0; m < 3; m++) {
            MapEntry drop = GameEngine.getDefinition(12, definition.ref(0 + m));
            int rwdVal = definition.attr(15 + m);
            if(drop != null) {
                if(drop.hasTag(1053)) {
                    GameEngine.changeResource(4, -rwdVal);
                } else {
                    GameEngine.addItem(drop, rwdVal);
                }
            }
        }
    }

    /**
     * Kinds 2, 3, 4, 5 and 13 have no completion hook.
     */
    private void onConstructed() {
        switch(kind) {
        case 0:
            onKind0Built();
            break;

        case 1:
            onKind1Built();
            break;

        case 8:
            onKind8Built();
            break;

        default:
            break;
        }
    }

    /**
     * Runs each frame: placement flags for the selected unit, then on-screen kind logic, then
     * animation and layer upkeep. Off-screen units still animate and fix their layer, but run no
     * kind logic.
     */
    final void update(int delta) {
        placement: {
            // Modes 1, 2 and 16 check placement for the selected unit. The result is ORed in and
            // the opposite bit cleared, so flags keep only the latest result. Example: flags
            // holding 4 and ret 2 end as 2.
            if((GameEngine.gameMode == 2 || GameEngine.gameMode == 1 || GameEngine.gameMode == 16) && GameEngine.selectedUnit == this) {
                int ret = collisionFlags(true);
                flags |= ret;
                if((ret & 2) != 0 && (flags & 4) != 0) {
                    flags &= 0xfffffffb;
                    break placement;
                }
                if((ret & 4) != 0 && (flags & 2) != 0) {
                    flags &= 0xfffffffd;
                }
            }
        }
        if(isOnScreen()) {
            if(overlay != null) {
                overlay.activate();
            }
            // Units with bit 1 keep their overlay active but leave update here, skipping animation
            // and layer upkeep too.
            if((flags & 1) != 0) {
                return;
            }
            // While an event runs only its timer and child animators advance; kind logic waits
            // until the event ends.
            if(inEvent()) {
                updateEvent(delta);
                return;
            }
            // Kind logic runs only on the home map, except for kinds 4 and 5, which update
            // anywhere; state 12000 freezes it.
            if(state != 12000 && (GameEngine.isHomeMap() || kind == 4 || kind == 5)) {
                switch(kind) {
                case 0:
                    updateKind0();
                    break;

                case 1:
                    updateKind1();
                    break;

                case 2:
                    updateKind2();
                    break;

                case 4:
                    updateKind4(delta);
                    break;

                case 5:
                    updateKind5();
                    break;

                case 8:
                    updateKind8();
                    break;

                case 13:
                    updateKind13();
                    break;

                default:
                    break;
                }
            }
            if(overlay != null) {
                overlay.removeFlags(1);
            }
            // 0x1000, set by rush, lasts until the first on-screen update after it.
            if((flags & 0x1000) != 0) {
                flags &= 0xffffefff;
            }
        } else
        if(overlay != null) {
            overlay.addFlags(1);
        }
        if(animator != null) {
            animator.update(delta);
        }
        // Units with child animators draw on layer 2; when the layer has to change, update returns
        // right after setting it.
        if(hasChildAnimators()) {
            for(int n = 0; n < Entity.childAnimators[effectIndex].length; n++) {
                if(Entity.childAnimators[effectIndex] != null) {
                    Entity.childAnimators[effectIndex][n].update(delta);
                }
            }

            if(layer != 2) {
                setLayer(2);
                return;
            }
        } else
        if(layer == 2 && kind != 4) {
            setLayer(drawLayer());
        }
    }

    /**
     * Replaces kind logic while an event runs. It keeps the event timer alive in simulation mode,
     * announces expiry and releases production once the timer passes, and keeps child animators
     * running.
     */
    private void updateEvent(int delta) {
        long ts = now();
        // In simulation mode the timer is reset to 61 seconds ahead whenever the engine reports it
        // invalid, and the expiry branch below never runs.
        if(GameEngine.simulationMode) {
            if(!GameEngine.isTimerValid(timer)) {
                timer = timeFrom(61000L);
            }
        } else
        if(hasTimer() && ts >= timer) {
            // Expiry is announced only when the player's command (slot 6: target slot) is not
            // aimed at this unit.
            if(GameEngine.player.command == null || GameEngine.player.command[6] != slot) {
                switch(state) {
                default:
                    break;

                case 13000: 
                    GameEngine.notifyFirstEvent(this, true);
                    break;

                case 13002: 
                    GameEngine.notifySecondEvent(this, true);
                    break;

                case 13004: 
                    GameEngine.notifyThirdEvent(this, true);
                    break;

                case 13006: 
                    GameEngine.notifyFourthEvent(this, true);
                    break;
                }
                GameEngine.showHint(35, false);
            }
            // On expiry a producing unit gives back its energy or stat bonus through
            // releaseProduction.
            if(isProducing()) {
                releaseProduction();
            }
        }
        // Event units skip the animator upkeep at the end of update, so their child animators
        // advance here.
        if(hasChildAnimators()) {
            for(int n = 0; n < Entity.childAnimators[effectIndex].length; n++) {
                if(Entity.childAnimators[effectIndex] != null) {
                    Entity.childAnimators[effectIndex][n].update(delta);
                }
            }
        }
    }

    /**
     * Only kinds 1 and 8 use energy. During construction the check asks whether energyUse more
     * could be supplied; otherwise it asks whether any shortage exists. Pausing records the time,
     * and resuming pushes timer forward by the pause. Example: paused at t=1000, resumed at
     * t=4000, a timer of 9000 becomes 12000.
     */
    final void checkEnergy() {
        if(!usesEnergy()) {
            return;
        }
        if(pauseStart == 0L) {
            if(!inEvent() && !isFinished() && GameEngine.isEnergyShort(isUnderConstruction() ? energyUse() : 0)) {
                pauseStart = now();
                updateOverlay(true);
            }
        } else
        if(!inEvent() && !isFinished() && !GameEngine.isEnergyShort(isUnderConstruction() ? energyUse() : 0)) {
            // Shifting timer by the pause length keeps the remaining run time unchanged across the
            // shortage.
            long pausedFor = now() - pauseStart;
            timer += pausedFor;
            pauseStart = 0L;
            updateOverlay(true);
        }
    }

    /**
     * Kinds 0 and 1 keep their level in data[0]; every other kind reports level 0, so its
     * level-scaled values equal their base.
     */
    final int level() {
        switch(kind) {
        case 0:
            return data[0];

        case 1:
            return data[0];
        }
        return 0;
    }

    /**
     * Kinds 0 and 1 reset data[0] alike; the return and the break differ only in form.
     */
    private void resetLevel() {
        switch(kind) {
        case 0:
            data[0] = 0;
            return;

        case 1:
            data[0] = 0;
            break;

        default:
            break;
        }
    }

    /**
     * Per-level part only. Example: level 2 with attribute 30 = 5 gives 10.
     */
    private int levelBonus(int idx) {
        return level() * definition.attr(idx);
    }

    /**
     * Base plus level part. Example: attribute 23 = 10 and 24 = 4 at level 2 gives 10 + 2 * 4 =
     * 18.
     */
    final int levelValue(int baseIdx, int bonusIdx) {
        return definition.attr(baseIdx) + levelBonus(bonusIdx);
    }

    /**
     * Same formula one level up, so the example above gives 22.
     */
    final int nextLevelValue(int baseIdx, int bonusIdx) {
        return definition.attr(baseIdx) + (level() + 1) * definition.attr(bonusIdx);
    }

    /**
     * Kind 0 reads attributes 31 to 33 and kind 1 reads 30 to 32, chosen by level and capped at
     * the third. For kind 0: level 0 gives 31, level 1 gives 32, levels 2 and 3 give 33. Kinds
     * without upgrades report Integer.MAX_VALUE.
     */
    final int upgradeCost() {
        int idx = -1;
        switch(kind) {
        case 0:
            idx = 31;
            break;

        case 1:
            idx = 30;
            break;

        default:
            break;
        }
        if(idx < 0) {
            return 0x7fffffff;
        } else {
            return definition.attr(idx + (level() >= 2 ? 2 : level()));
        }
    }

    /**
     * Divides by 8 rounding up: a cost of 20 gives 3 and 16 gives 2. For Integer.MAX_VALUE the
     * result is 268435456.
     */
    final int upgradeCostTokens() {
        int cost = upgradeCost();
        return (int)Math.ceil((double)cost / 8D);
    }

    /**
     * Kind 0 first runs levelUpKind0 and then shares kind 1's increment of data[0]. Effect 30
     * plays for every kind, including those without levels.
     */
    final void levelUp() {
        switch(kind) {
        case 0:
            levelUpKind0();
            // fall through

        case 1:
            data[0]++;
            break;

        default:
            break;
        }
        playEffect(30);
    }

    /**
     * Level 3 is the cap for kinds 0 and 1; other kinds report level 0, so this is false for them.
     */
    final boolean isMaxLevel() {
        if(level() == 3) {
            return true;
        } else {
            return false;
        }
    }

    private boolean rushQuietly() {
        return rush(false);
    }

    /**
     * At home the timer ends at once and rushCost is charged in currency 1; then the task item is
     * consumed if there is one, or else the charge is recorded. Away from home the timer loses 30
     * minutes (1800000 ms) and 1 of reward type 8 is granted with no charge. Returns true on both
     * paths.
     */
    public final boolean rush(boolean showText) {
        flags |= 0x1000;
        if(GameEngine.isHomeMap()) {
            timer = 0L;
            int fee = rushCost();
            GameEngine.addCurrency(1, -fee, false);
            if(showText) {
                // Text 18461 is used when the fee is exactly 1, and 18440 otherwise.
                int textId = fee != 1 ? 18440 : 18461;
                Entity.spawnFloatingText(GameEngine.player.posX + 25, GameEngine.player.posY - 60, textId, fee, GameEngine.fontIndex(0), 0, 6, 0, -30, 3);
            }
            MapEntry task = taskDefinition();
            if(task != null) {
                GameEngine.consumeItem(task);
                GameEngine.logItemEvent(631, task);
            } else {
                GameEngine.recordCharge(definition, fee);
                GameEngine.logEvent(631, -fee, 0);
            }
            playEffect(2);
        } else {
            // A timer less than 30 minutes away simply ends up in the past, and the kind's update
            // finishes it.
            timer -= 1800000L;
            Entity.grantRewards(this, new int[][] {
                new int[] {
                    8, 1
                }
            }, true, false);
            GameEngine.recordCharge(definition, 0);
            GameEngine.logEvent(622, 0, 0);
        }
        return true;
    }

    /**
     * A kind 8 unit working on a task (state 1 with data[0] set) uses the task's attribute 23;
     * every other unit uses baseRushCost.
     */
    final int rushCost() {
        switch(definition.table) {
        case 8:
            if(state == 1 && data[0] >= 0) {
                return taskDefinition().attr(23);
            }
            break;

        default:
            break;
        }
        return baseRushCost(definition);
    }

    /**
     * Per table: 0 reads attribute 34, 1 reads 33, 2 and 4 read 26; other tables cost 0.
     */
    private static int baseRushCost(MapEntry entry) {
        switch(entry.table) {
        default:
            break;

        case 0:
            return entry.attr(34);

        case 1:
            return entry.attr(33);

        case 2:
            return entry.attr(26);

        case 4:
            return entry.attr(26);
        }
        return 0;
    }

    /**
     * Base frame by width (attribute 13): 2 gives 0, 3 gives 3 and anything else 6, plus the
     * stage. Example: width 3 in stage 11001 shows frame 4 of sheet 9.
     */
    private void showConstruction() {
        int baseFrame;
        if((baseFrame = definition.attr(13)) == 2) {
            baseFrame = 0;
        } else
        if(baseFrame == 3) {
            baseFrame = 3;
        } else {
            baseFrame = 6;
        }
        applySprite(9, baseFrame + (state - 11000), -1, 0, true);
        markDirty();
    }

    /**
     * States 13003 and 13005 use frames 4 to 8 for widths 1 to 5. All other states use frames 0 to
     * 3, with widths 4 and 5 sharing frame 3. Widths outside 1 to 5 get frame 0, all from sheet
     * 107.
     */
    private void showRemains(int subState) {
        int wdt = definition.attr(13);
        int frame = 0;
        if(subState == 13005 || subState == 13003) {
            switch(wdt) {
            default:
                break;

            case 1:
                frame = 4;
                break;

            case 2:
                frame = 5;
                break;

            case 3:
                frame = 6;
                break;

            case 4:
                frame = 7;
                break;

            case 5:
                frame = 8;
                break;
            }
        } else {
            switch(wdt) {
            default:
                break;

            case 1:
                frame = 0;
                break;

            case 2:
                frame = 1;
                break;

            case 3:
                frame = 2;
                break;

            case 4:
            case 5:
                frame = 3;
                break;
            }
        }
        spriteSet = 107;
        setAnimation(frame);
    }

    /**
     * Does nothing when the definition has no stats; refresh passes on to applySprite.
     */
    private void applyStats(boolean refresh) {
        int stats[];
        if((stats = statsOf(definition)) != null) {
            applySprite(stats[1], stats[2], stats[3], stats[4], refresh);
        }
    }

    /**
     * An extra frame above -1 wins over anim; with both at -1 the animation and sequence are
     * cleared. palette is stored in variant, which drawBody applies before drawing.
     */
    private void applySprite(int sheet, int anim, int extra, int palette, boolean refresh) {
        spriteSet = sheet;
        if(extra > -1) {
            setSprite(sheet, extra, -1, true);
        } else
        if(anim > -1) {
            setAnimation(anim);
        } else {
            setAnimation(-1);
            setSequence(-1, -1);
        }
        variant = palette;
        if(refresh) {
            refreshSprite();
        }
    }

    /**
     * Codes of 10000 and above are handled here. Smaller codes go to the kind's own state setter,
     * and kinds 3 and 5 ignore them.
     */
    public final void setState(int newState) {
        if(newState >= 10000) {
            switch(newState) {
            default:
                state = newState;
                break;

            case 13000: 
            case 13002: 
            case 13004: 
            case 13006: 
                // Starting an event caps a kind 0 unit's happiness at 2: 4 becomes 2 and 1 stays
                // 1.
                if(kind == 0 && data != null && happiness() > 2) {
                    changeHappiness(2 - happiness());
                }
                // Timed units get the engine's duration for this definition; untimed ones clear
                // both timers so no pause or expiry is pending.
                if(hasTimer()) {
                    if(GameEngine.simulationMode) {
                        timer = timeFrom(600000L);
                        state = newState;
                    } else {
                        timer = timeFrom(GameEngine.getDuration(definition));
                        state = newState;
                    }
                } else {
                    pauseStart = 0L;
                    timer = 0L;
                    state = newState;
                }
                break;

            // Ending an event runs finishEvent, whose kind handler sets the state; the code itself
            // is never stored here. Kind 2 keeps its own sprite instead of the remains frame.
            case 13001: 
            case 13003: 
            case 13005: 
            case 13007: 
                finishEvent();
                if(kind != 2) {
                    showRemains(newState);
                }
                break;
            }
            // Only registered units refresh their overlay; after remove, slot is -1 and this is
            // skipped.
            if(slot > -1) {
                updateOverlay(false);
            }
        } else {
            // Kinds 3 and 5 are not listed, so small codes leave them unchanged.
            switch(kind) {
            default:
                break;

            case 0:
                setKind0State(newState);
                break;

            case 1:
                setKind1State(newState);
                break;

            case 2:
                setKind2State(newState);
                break;

            case 4:
                setKind4State(newState);
                break;

            case 8:
                setKind8State(newState);
                break;

            case 13:
                setKind13State(newState);
                break;
            }
        }
    }

    /**
     * Puts each kind into the state where a new cycle begins; kind 5 has no cycle and is left as
     * it is.
     */
    public final void restartCycle() {
        switch(kind) {
        case 0:
            setKind0State(1);
            break;

        case 1:
            setKind1State(0);
            break;

        // Kind 2 resumes state 1 while its grown frame (stats[2]) shows, and otherwise regrows
        // from state 0.
        case 2:
            int stats[] = statsOf(definition);
            if(animation == stats[2]) {
                setKind2State(1);
            } else {
                setKind2State(0);
            }
            break;

        case 3:
            state = 0;
            break;

        case 4:
            setKind4State(1);
            break;

        default:
            break;

        // Kind 8 resumes its stored task in state 1, or goes idle when there is none.
        case 8:
            if(data[0] != -1) {
                setKind8Task(1, data[0]);
            } else {
                setKind8State(0);
            }
            break;

        case 13:
            setKind13State(0);
            break;
        }
    }

    /**
     * Events hide the overlay, finished units show 5 and construction shows 6 or 15; otherwise the
     * kind decides. force bypasses the bit-1 skip inside the kind overlay methods.
     */
    final void updateOverlay(boolean force) {
        if(inEvent()) {
            hideOverlay();
            return;
        }
        if(isFinished()) {
            showFinishedOverlay();
            return;
        }
        if(isUnderConstruction()) {
            showConstructionOverlay();
            return;
        }
        switch(kind) {
        case 0:
            updateKind0Overlay(force);
            break;

        case 1:
            updateKind1Overlay(force);
            break;

        case 2:
            updateKind2Overlay(force);
            break;

        case 4:
            updateKind4Overlay(force);
            break;

        case 5:
            updateKind5Overlay(force);
            break;

        case 8:
            updateKind8Overlay(force);
            break;

        case 13:
            updateKind13Overlay(force);
            break;

        default:
            break;
        }
    }

    /**
     * Creates the overlay on the first non-negative sequence, registers it if needed, and restarts
     * its animation when it is neither playing nor holding. -1 unregisters it and clears its
     * sequence but keeps the object for reuse.
     */
    private void showOverlay(int anim) {
        if(overlay == null && anim > -1) {
            overlay = Entity.createLinked(SpriteSheet.OVERLAY, 0, 0, this);
        }
        if(anim > -1) {
            if(overlay.slot < 0) {
                overlay.register();
            }
            overlay.activate();
            overlay.setSequence(anim, -1);
            if(!overlay.isAnimating() && !overlay.isHolding()) {
                overlay.animator.restart();
            }
        } else
        if(overlay != null) {
            if(overlay.slot >= 0) {
                overlay.unregister();
            }
            overlay.setSequence(-1, -1);
        }
    }

    private void hideOverlay() {
        showOverlay(-1);
    }

    private void showFinishedOverlay() {
        showOverlay(5);
    }

    /**
     * Energy kinds that cannot cover energyUse show 15 instead of 6.
     */
    private void showConstructionOverlay() {
        int overlaySeq = 6;
        if(usesEnergy() && GameEngine.isEnergyShort(energyUse())) {
            overlaySeq = 15;
        }
        showOverlay(overlaySeq);
    }

    /**
     * Draw order: placement highlight, optional layer 12, child animator setup, the kind's body,
     * then the matching teardown.
     */
    public final void draw(boolean preview) {
        boolean layerPushed = false;
        // The highlight is drawn under the selected unit in modes 1, 2 and 16, green when bit 2 is
        // set and red otherwise.
        if(!preview && (GameEngine.gameMode == 2 || GameEngine.gameMode == 1 || GameEngine.gameMode == 16) && GameEngine.selectedUnit == this) {
            drawPlacement((flags & 2) != 0);
        }
        // Layer 12 is pushed for the selected unit in mode 2, or when it has bit 1, and popped
        // after drawing; preview draws skip it.
        if(GameEngine.selectedUnit == this && (flags & 1) != 0 || GameEngine.gameMode == 2 && GameEngine.selectedUnit == this) {
            if(!preview) {
                layerPushed = true;
                GameEngine.pushLayer(12, false);
                GameEngine.layerSettings[12][1] = 150;
            }
        }
        // Child animators are drawn between begin and end calls sized by the footprint width and
        // height.
        if(hasChildAnimators()) {
            beginChildDraw(definition.attr(13), definition.attr(12));
        }
        switch(kind) {
        case 0:
            drawKind0(preview, 0, 0);
            break;

        case 1:
            drawKind1(preview, 0, 0);
            break;

        case 2:
            drawKind2(preview, 0, 0);
            break;

        case 3:
            drawKind3(preview, 0, 0);
            break;

        case 4:
            drawKind4(preview, 0, 0);
            break;

        case 5:
            drawKind5(preview, 0, 0);
            break;

        case 8:
            drawKind8(preview, 0, 0);
            break;

        case 13:
            drawKind13(preview, 0, 0);
            break;
        }
        if(hasChildAnimators()) {
            endChildDraw(definition.attr(13), definition.attr(12));
        }
        if(layerPushed) {
            GameEngine.popLayer(12, false);
        }
    }

    /**
     * Static sprites draw from the current sheet and animation; animated units move the animator
     * to screen coordinates and draw it. Previews draw static sprites as ghosts and skip animated
     * ones.
     */
    private void drawBody(boolean preview, int xOff, int yOff) {
        if(GameEngine.sprites[spriteSet] != null) {
            GameEngine.sprites[spriteSet].setPalette(variant);
        }
        if(GameEngine.debugOverlay) {
            GameEngine.pushLayer(13, false);
            GameEngine.layerSettings[13][1] = 33;
        }
        if(animator == null || sequence <= -1) {
            if(spriteSet >= 0) {
                if(preview) {
                    Entity.drawGhost(GameEngine.sprites[spriteSet], animation, posX + xOff, posY + yOff, 0);
                } else {
                    Entity.drawSprite(GameEngine.sprites[spriteSet], animation, posX + xOff, posY + yOff, 0);
                }
            }
        } else {
            if(!preview) {
                Animator anim = animator;
                anim.x = screenX;
                anim.y = screenY;
                animator.draw();
            }
        }
        if(GameEngine.debugOverlay) {
            GameEngine.popLayer(13, false);
        }
    }

    /**
     * Labels 3 and 14 show the input amount, 6 the construction progress, and 15 the energy
     * deficit; other ids return null.
     */
    public final String getLabel(int labelId) {
        switch(labelId) {
        case 6:
            // Example: state 11001 gives the ratio of 1 to 3.
            return GameEngine.formatRatio(state - 11000, 3);

        case 3:
        case 14:
            return (new StringBuffer()).append("").append(harvestAmount()).toString();

        case 15:
            if(isUnderConstruction()) {
                // Under construction the label adds this unit's energy use to the current deficit,
                // both taken as magnitudes.
                int amount = GameEngine.deficit[1] >= 0 ? GameEngine.deficit[1] : -GameEngine.deficit[1];
                amount += energyUse() >= 0 ? energyUse() : -energyUse();
                return GameEngine.formatAmount(amount, GameEngine.numberFormat);
            } else {
                int amount = GameEngine.deficit[1] >= 0 ? GameEngine.deficit[1] : -GameEngine.deficit[1];
                return GameEngine.formatAmount(amount, GameEngine.numberFormat);
            }

        default:
            return null;
        }
    }

    /**
     * Label 14 gives 46 minus happiness for kind 0; other kinds fall through to the default -1.
     */
    public final int getLabelValue(int labelId) {
        switch(labelId) {
        case 14:
            if(kind == 0) {
                return 46 - happiness();
            }

        default:
            return -1;
        }
    }

    /**
     * Kind 3 gets an extra outline, and every unit gets the filled highlight; both are green when
     * valid and red otherwise.
     */
    private void drawPlacement(boolean valid) {
        int wdt = definition.attr(13);
        int hgt = definition.attr(12);
        if(kind == 3) {
            int color = valid ? 0xff00 : 0xff0000;
            GameEngine.drawOutline(posX, posY, wdt, hgt, 2, 2, color);
        }
        int color = valid ? 0xff00 : 0xff0000;
        GameEngine.drawHighlight(posX, posY, wdt, hgt, 0, 0, 5, color);
    }

    /**
     * Event states have fixed icons, and construction or finished units show 7; otherwise the kind
     * chooses, with 0 for unknown kinds.
     */
    public final int iconId() {
        switch(state) {
            case 13000: 
                return 60;

            case 13002: 
                return 87;

            case 13004: 
                return -10;

            case 13006: 
                return -9;
        }
        if(isUnderConstruction() || isFinished()) {
            return 7;
        }
        switch(kind) {
        default:
            break;

        case 2:
            return kind2Icon();

        case 3:
            return kind3Icon();

        case 4:
            return kind4Icon();

        case 5:
            return kind5Icon();

        case 8:
            return kind8Icon();

        case 13:
            return kind13Icon();

        case 0:
            return kind0Icon();

        case 1:
            return kind1Icon();
        }
        return 0;
    }

    /**
     * Types 0 and 3 map to 11, type 1 to 28, and all others to -100.
     */
    public final int categoryId() {
        return categoryOf(type);
    }

    private static int categoryOf(int unitType) {
        switch(unitType) {
        case 0:
        case 3:
            return 11;

        case 1:
            return 28;

        default:
            return -100;
        }
    }

    /**
     * Takes the larger footprint side times adj, halved. Example: 3 by 2 with adj 5 gives 3 * 5 >>
     * 1 = 7.
     */
    final int scaledSize(int adj) {
        int wdt = definition.attr(13);
        int hgt = definition.attr(12);
        int max = wdt <= hgt ? hgt : wdt;
        return max * adj >> 1;
    }

    /**
     * Undoes construction. It optionally redraws and clears the tile flags, unregisters the
     * overlay, releases the engine slot, drops the fence, hedge or wall entry using data[0], and
     * finally lowers the counts.
     */
    public final void remove(boolean redraw, boolean clearTiles) {
        if(redraw) {
            markDirty();
        }
        if(clearTiles) {
            int hgt = definition.attr(12);
            int wdt = definition.attr(13);
            // footprintMode is recomputed here, so the flags cleared depend on the grid display at
            // removal time.
            GameEngine.clearTileFlags(GameEngine.toCol(posX, posY), GameEngine.toRow(posX, posY), wdt, hgt, footprintMode());
        }
        showOverlay(-1);
        GameEngine.unregisterUnit(slot);
        slot = -1;
        if(definition.hasTag(167)) {
            GameEngine.removeFence(data[0]);
        } else if(definition.hasTag(175)) {
            GameEngine.removeHedge(data[0]);
        } else if(definition.hasAnyTag(WALL_TAGS)) {
            GameEngine.removeWall(data[0]);
        }
        countKind(kind, -1);
        countType(type, -1);
    }

    /**
     * Tag-171 units and idle kind 8 units sell for 0; all others use the engine's price table.
     */
    public final int sellPrice(int price) {
        if(definition.hasTag(171) || kind == 8 && state == 0) {
            return 0;
        } else {
            return GameEngine.lookupPrice(price);
        }
    }

    /**
     * Construction, events and finished units cost 1. Kind 3 is free, kind 5 costs 1 only without
     * tags 171, 168, 181 and 180, kind 8 costs 1 only in state 2, and all others cost 1.
     */
    public final int actionCost() {
        if(isUnderConstruction() || inEvent() || isFinished()) {
            return 1;
        }
        switch(kind) {
        case 3:
            return 0;

        case 5:
            if(!definition.hasTag(171) && !definition.hasTag(168) && !definition.hasTag(181) && !definition.hasTag(180)) {
                return 1;
            }
            return 0;

        case 8:
            if(state == 2) {
                return 1;
            } else {
                return 0;
            }
        }
        return 1;
    }

    /**
     * Kind 3 and any unit in simulation mode have no timer; setState then clears both timers on
     * event start.
     */
    final boolean hasTimer() {
        if(kind != 3 && !GameEngine.simulationMode) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Idle means on screen and not in an event, finished, under construction or, for kind 2, in
     * state 2.
     */
    final boolean isIdle() {
        if(isOnScreen() && !inEvent() && !isFinished() && !isUnderConstruction() && (kind != 2 || state != 2)) {
            return true;
        } else {
            return false;
        }
    }

    private boolean inEvent() {
        switch(state) {
        default:
            return false;

        case 13000: 
        case 13002: 
        case 13004: 
        case 13006: 
            return true;
        }
    }

    private boolean eventEnded() {
        switch(state) {
        default:
            return false;

        case 13001: 
        case 13003: 
        case 13005: 
        case 13007: 
            return true;
        }
    }

    /**
     * Types 0 and 1 fire 19, type 3 fires 32 for kind 1 and 20 otherwise, and type 17 fires 21;
     * other types fire nothing.
     */
    private void fireClickEvent() {
        switch(type) {
        default:
            break;

        case 0:
        case 1:
            GameEngine.fireEvent(19, this);
            break;

        case 3:
            if(kind == 1) {
                GameEngine.fireEvent(32, this);
            } else {
                GameEngine.fireEvent(20, this);
            }
            break;

        case 17:
            GameEngine.fireEvent(21, this);
            break;
        }
    }

    /**
     * Blocked when the footprint leaves the map bounds or any tile it covers has flag 4.
     */
    public final boolean isBlocked() {
        int hgt = definition.attr(12);
        int wdt = definition.attr(13);
        if(!GameEngine.isInBounds(GameEngine.toCol(posX, posY), GameEngine.toRow(posX, posY), wdt, hgt) || GameEngine.areaHasFlags(GameEngine.toCol(posX, posY), GameEngine.toRow(posX, posY), wdt, hgt, 4)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Half-open overlap of two tile rectangles. Example: a unit 2 wide at column 5 overlaps a
     * rectangle starting at 6 (5 + 2 > 6) but not one starting at 7.
     */
    final boolean intersects(int rx, int ry, int rw, int rh) {
        int myX = GameEngine.toCol(posX, posY);
        int myY = GameEngine.toRow(posX, posY);
        int wdt = definition.attr(13);
        int hgt = definition.attr(12);
        if(myX + wdt > rx && rx + rw > myX && myY + hgt > ry && ry + rh > myY) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Example: type 3 gives 1 << 3 = 8.
     */
    final int typeMask() {
        return maskOf(type);
    }

    private static int maskOf(int unitType) {
        return 1 << unitType;
    }

    /**
     * Clears this unit's link bits and those of its neighbours, and redraws both, using the same
     * tag priority as spawnTail.
     */
    public final void unlink() {
        if(definition.hasTag(167)) {
            linkFences(false, true);
        } else if(definition.hasTag(175)) {
            linkHedges(false, true);
        } else if(definition.hasAnyTag(WALL_TAGS)) {
            linkWalls(false, true);
        }
    }

    /**
     * Joins this unit to its fence, hedge or wall neighbours and redraws them, then refreshes
     * neighbour bonuses and the draw layer.
     */
    public final void link() {
        if(definition.hasTag(167)) {
            linkFences(true, true);
        } else if(definition.hasTag(175)) {
            linkHedges(true, true);
        } else if(definition.hasAnyTag(WALL_TAGS)) {
            linkWalls(true, true);
        }
        // Kind 3 refreshes neighbour bonuses both around the cursor and around its own position;
        // kind 1 recomputes only its own.
        if(kind == 3) {
            refreshNeighborsAt(GameEngine.cursorX, GameEngine.cursorY);
            refreshNeighbors();
        } else if(usesNeighbors()) {
            updateNeighborBonus();
        }
        setLayer(drawLayer());
    }

    /**
     * Only restricted definitions can move, and only with tag 168, 175 or 167, attribute 7 of 6,
     * or type 2, 6, 22 or 24.
     */
    public final boolean isMovable() {
        if(GameEngine.isRestricted(definition)) {
            if(definition.hasTag(168) || definition.hasTag(175) || definition.hasTag(167) || definition.attr(7) == 6 || definition.attr(1) == 2 || definition.attr(1) == 6 || definition.attr(1) == 24 || definition.attr(1) == 22) {
                return true;
            }
        }
        return false;
    }

    public final boolean usesNeighbors() {
        switch(kind) {
        case 1:
            return true;

        default:
            return false;
        }
    }

    public final int neighborBonus() {
        return neighborBonusAt(posX, posY);
    }

    /**
     * Sums attribute 22 of the units found around x, y with the given mask; when none are found
     * the bonus is 0.
     */
    private int neighborBonusAt(int x, int y) {
        GameUnit group[] = findUnitsAt(x, y, 20971584);
        int bonus = 0;
        for(int i = 0; group != null && i < group.length; i++) {
            bonus += group[i].definition.attr(22);
        }

        return bonus;
    }

    /**
     * Types 6, 12 and 13 to 18 are decided by type and tags alone. Other units are refused during
     * construction or events, and kind 8 is refused while working in state 1.
     */
    public final boolean canStore() {
        switch(type) {
        case 6:
            if(!definition.hasTag(171) && !definition.hasTag(180)) {
                return true;
            } else {
                return false;
            }

        case 12:
            if(definition.hasTag(167) || definition.hasTag(175)) {
                return true;
            } else {
                return false;
            }

        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
            return false;
        }
        if(isUnderConstruction() || inEvent()) {
            return false;
        }
        switch(kind) {
        case 8:
            if(state != 1) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Producing means energy or a bonus is applied (bit 8) and the unit is not suspended (bit
     * 0x100).
     */
    public final boolean isProducing() {
        if((flags & 8) != 0 && (flags & 0x100) == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Kind 0 removes its full energy, kinds 1 and 8 give back reserved energy, and kind 13 removes
     * its stat bonus.
     */
    public final void releaseProduction() {
        switch(kind) {
        case 0:
            removeKind0Energy();
            break;

        case 1:
            releaseKind1Energy();
            break;

        case 8:
            releaseKind8Energy();
            break;

        case 13:
            removeKind13Bonus();
            break;

        default:
            break;
        }
    }

    /**
     * Energy a unit reserves: kind 1 reads attribute 29, kind 8 reads 22, others use none.
     */
    private int energyUse() {
        switch(kind) {
        case 1:
            return definition.attr(29);

        case 8:
            return definition.attr(22);

        default:
            return 0;
        }
    }

    private boolean usesEnergy() {
        switch(kind) {
        case 1:
        case 8:
            return true;
        }
        return false;
    }

    private boolean isActiveAtHome() {
        return GameEngine.isHomeMap() && isOperational();
    }

    /**
     * Running means built, on screen and neither in an event nor finished.
     */
    public final boolean isOperational() {
        if(!isUnderConstruction() && isOnScreen() && !inEvent() && !isFinished()) {
            return true;
        } else {
            return false;
        }
    }

    public final void tick() {}

    /**
     * Checks run in order: blocked tile, idle pairing unit in mode 0, capacity shortage for ready
     * kinds 2 and 4, energy shortage, then the panel and tag-180 messages. Only after these does
     * actionCode choose between the menu, a defend request and handleAction. fireClickEvent runs
     * on every path except a blocked tile.
     */
    public final void onClick() {
        if(isBlocked()) {
            GameEngine.showBlockedTile(tileIndex());
            return;
        }
        if(definition.hasTag(168) && state == 0 && GameEngine.gameMode == 0 && request == null) {
            GameEngine.selectedUnit = this;
            GameEngine.openPanel(true, 1, 1);
        } else
        if((isKind2Ready() || isKind4Ready()) && GameEngine.isHomeMap() && !inEvent() && GameEngine.usage[3] + definition.attr(23) > GameEngine.capacity[3]) {
            GameEngine.showShortage(0, -(GameEngine.capacity[3] - GameEngine.usage[3] - definition.attr(23)));
            GameEngine.setMessageStyle(2);
            GameEngine.showMessage(19);
        } else
        if(usesEnergy() && !inEvent() && !isFinished() && GameEngine.isEnergyShort(isUnderConstruction() ? energyUse() : 0)) {
            GameEngine.showShortage(1, -GameEngine.deficit[1]);
            GameEngine.setMessageStyle(2);
            GameEngine.showMessage(19);
        } else
        if(definition.hasTag(171) && GameEngine.canInteract(this)) {
            GameEngine.fireEvent(3, this);
            openKind5Panel();
        } else
        if(definition.hasTag(180)) {
            GameEngine.closeDialog(12, false);
            GameEngine.setMessageStyle(2);
            GameEngine.showMessage(27);
        } else {
            // -2 opens menu 6 at home; away from home -2, and -1 anywhere, send the player to the
            // unit instead.
            int ret;
            switch(ret = actionCode()) {
            case -2: 
                if(GameEngine.isHomeMap()) {
                    GameEngine.selectedUnit = this;
                    GameEngine.setMenu(6);
                } else {
                    GameEngine.player.defendWithPriority(this, 0);
                }
                break;

            case -1: 
                GameEngine.player.defendWithPriority(this, 0);
                break;

            default:
                handleAction(ret);
                break;
            }
        }
        fireClickEvent();
    }

    /**
     * Codes 0 and 1 open shops, 3 and 5 show a resource shortage, and 2, 4, 7, 10 and 12 open
     * dialog 17 with a matching dialogKind; other codes do nothing.
     */
    public static void handleAction(int code) {
        boolean dlg = false;
        switch(code) {
        default:
            break;

        case 0:
            GameEngine.openShop(0);
            break;

        case 1:
            GameEngine.openShop(1);
            break;

        case 2:
            dlg = true;
            GameEngine.dialogKind = 3;
            break;

        case 3:
            GameEngine.showResourceShortage(3);
            GameEngine.setMessageStyle(2);
            GameEngine.showMessage(18);
            break;

        case 4:
            dlg = true;
            GameEngine.dialogKind = 1;
            break;

        case 5:
            GameEngine.showResourceShortage(5);
            GameEngine.setMessageStyle(2);
            GameEngine.showMessage(18);
            break;

        case 7:
            dlg = true;
            GameEngine.dialogKind = 0;
            break;

        case 10:
            dlg = true;
            GameEngine.dialogKind = 2;
            break;

        case 12:
            dlg = true;
            GameEngine.dialogKind = 5;
            break;
        }
        if(dlg) {
            GameEngine.openDialog(17, false);
        }
    }

    /**
     * Current engine time, the base for all timers here.
     */
    private static long now() {
        return timeFrom(0L);
    }

    private static long timeFrom(long offset) {
        return GameEngine.timeFrom(offset);
    }

    /**
     * Layer 0 when attribute 14 is 0, else 1, so any non-zero layer attribute collapses to 1.
     */
    static int layerOf(GameUnit unit) {
        if(unit.definition.attr(14) == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    private int tileIndex() {
        return GameEngine.tileIndexAt(posX, posY);
    }

    /**
     * Visibility is decided per tile from the unit's position.
     */
    public final boolean isOnScreen() {
        return GameEngine.isTileVisible(tileIndex());
    }

    /**
     * Kind 0 starts in state 1, the hourly waiting state.
     */
    private void startKind0() {
        initKind0(1);
    }

    private void initKind0(int newState) {
        initKind0Data();
        applyStats(true);
        setKind0State(newState);
        // Energy is added once: bit 8 guards it, and only units without bit 1, past construction
        // and on screen qualify; updateKind0 retries later for the rest.
        if((flags & 1) == 0 && !isUnderConstruction() && isOnScreen() && (flags & 8) == 0) {
            addKind0Energy();
            flags |= 8;
        }
    }

    /**
     * Kind 0 data: [0] level, [1] helper id or -1, [2] happiness 0 to 4 (starting at 1, or 0 for
     * id 311), [3] levels held back by suspend.
     */
    private void initKind0Data() {
        data = new int[] {
            0, -1, id != 311 ? 1 : 0, 0
        };
    }

    /**
     * State 0 waits attribute 28 minutes and state 1 one hour; state 2 shows remains. The timer is
     * set before state so overlays and updates read both together.
     */
    final void setKind0State(int newState) {
        timer = now();
        switch(newState) {
        case 0:
            timer = timeFrom((long)(definition.attr(28) * 60000));
            break;

        case 1:
            timer = timeFrom(3600000L);
            break;

        case 2:
            showRemains(newState);
            break;

        default:
            break;
        }
        state = newState;
        updateKind0Overlay(false);
    }

    /**
     * In state 0 the wait ends in state 1. In state 1 each passing hour costs one happiness and
     * restarts the hour.
     */
    private void updateKind0() {
        long ts = now();
        switch(state) {
        case 0:
            if(ts >= timer) {
                setKind0State(1);
            }
            break;

        case 1:
            if(ts >= timer) {
                changeHappiness(-1);
                setKind0State(1);
            }
            break;

        default:
            break;
        }
        if(isOperational() && (flags & 8) == 0) {
            addKind0Energy();
            flags |= 8;
        }
    }

    private static boolean canActivateKind0() {
        return true;
    }

    /**
     * State 1 becomes 3 first, so handleKind0State harvests in the same call.
     */
    private void activateKind0() {
        switch(state) {
        case 1:
            setKind0State(3);
            break;

        default:
            break;
        }
        handleKind0State();
    }

    /**
     * Away from home a waiting unit is rushed without floating text; a finished unit restarts;
     * state 3 harvests.
     */
    private void handleKind0State() {
        switch(state) {
        case 0:
            if(!GameEngine.isHomeMap()) {
                rushQuietly();
            }
            break;

        case 2:
            restartKind0();
            break;

        case 3:
            harvestKind0();
            return;

        default:
            break;
        }
    }

    /**
     * At home happiness rises by 1, and the player pays attribute 26 plus 27 per level of the
     * resource named by attribute 25. The reward is attribute 23 plus 24 per level of resource
     * attribute 22, and the unit then waits in state 0.
     */
    private void harvestKind0() {
        GameEngine.fireEvent(15, this);
        if(GameEngine.isHomeMap()) {
            changeHappiness(1);
            if(request != null && GameEngine.getRequester(request) == GameEngine.player) {
                GameEngine.changeResource(definition.attr(25), -levelValue(26, 27));
            }
        }
        int rwd = definition.attr(22);
        int xp = levelValue(23, 24);
        giveReward(rwd, xp);
        // Only rewards of resource 0 are logged here, with event 618 at home and 623 away.
        if(rwd == 0) {
            if(!GameEngine.isHomeMap()) {
                GameEngine.logEvent(623, 0, xp);
            } else {
                GameEngine.logEvent(618, 0, xp);
            }
        }
        setKind0State(0);
    }

    /**
     * Away from home state 0 shows 13; state 1 shows 14 at home and 0 away; state 2 shows 5;
     * anything else hides the overlay.
     */
    private void updateKind0Overlay(boolean force) {
        if(!force && (flags & 1) != 0) {
            return;
        }
        int overlaySeq = -1;
        switch(state) {
        case 0:
            if(!GameEngine.isHomeMap()) {
                overlaySeq = 13;
            }
            break;

        case 1:
            overlaySeq = GameEngine.isHomeMap() ? 14 : 0;
            break;

        case 2:
            overlaySeq = 5;
            break;
        }
        showOverlay(overlaySeq);
    }

    private void drawKind0(boolean preview, int xOff, int yOff) {
        drawBody(preview, xOff, yOff);
    }

    /**
     * Icon 2 marks a rushable wait away from home, 9 the harvest state and 56 remains.
     */
    private int kind0Icon() {
        switch(state) {
        case 0:
            if(!GameEngine.isHomeMap()) {
                return 2;
            } else {
                return 0;
            }

        case 1:
            return 9;

        case 2:
            return 56;
        }
        return 0;
    }

    /**
     * State 0 can be rushed only away from home. State 1 needs the input at home, and when it is
     * short the code is the resource index from attribute 25, which handleAction then shows.
     */
    private int kind0Action() {
        switch(state) {
        case 0:
            if(!GameEngine.isHomeMap()) {
                return resourceAction();
            } else {
                return -2;
            }

        case 1:
            // Away from home no input is needed, matching harvestKind0, which charges only at
            // home.
            if(!GameEngine.isHomeMap() || GameEngine.getResource(definition.attr(25)) >= levelValue(26, 27)) {
                return resourceAction();
            } else {
                return definition.attr(25);
            }

        case 2:
            return resourceAction();
        }
        return -2;
    }

    /**
     * Other kinds, and kind 0 before its data exists, report 0.
     */
    public final int happiness() {
        if(kind == 0 && data != null) {
            return data[2];
        } else {
            return 0;
        }
    }

    /**
     * Crossing up to 4 plays effect 84 and, for a suspended unit with no held levels, restores its
     * energy. Crossing down from 4 plays 83. At 1 or less, with no helper assigned, a random roll
     * may send an idle helper, or any helper, with a pet.
     */
    final void changeHappiness(int delta) {
        data[2] += delta;
        if(delta > 0) {
            if(data[2] >= 4 && data[2] - delta < 4) {
                playEffect(84);
                if((flags & 0x100) != 0 && data[3] == 0) {
                    addKind0Energy();
                    flags &= 0xfffffeff;
                }
            }
        } else
        if(delta < 0) {
            if(data[2] < 4 && data[2] - delta >= 4) {
                triggerEffect(83, -1);
            }
            MapEntry pet;
            // The roll is compared with PROBABILITIES[0] = 100 at happiness 0 and PROBABILITIES[1]
            // = 7 at happiness 1; a negative value uses index 0 before the clamp below runs.
            if(data[2] <= 1 && data[1] < 0 && GameEngine.randomRange(0, 100) < PROBABILITIES[0 <= happiness() ? happiness() : 0] && (pet = GameEngine.pickPetDefinition(GameEngine.petPool)) != null) {
                MobileUnit helper = GameEngine.findIdleHelper();
                if(helper == null) {
                    helper = GameEngine.findHelper();
                }
                if(helper != null) {
                    helper.assignTarget(pet, this);
                    setHelper(helper);
                }
            }
        }
        // Clamps to 0 to 4: 5 becomes 4 and -1 becomes 0.
        data[2] = 0 > (data[2] >= 4 ? 4 : data[2]) ? 0 : data[2] >= 4 ? 4 : data[2];
    }

    /**
     * Stores the helper's id, or -1, in data[1]; changeHappiness sends a new helper only while
     * this is negative.
     */
    final void setHelper(MobileUnit helper) {
        if(helper == null) {
            data[1] = -1;
            return;
        } else {
            data[1] = helper.id;
            return;
        }
    }

    /**
     * Removes energy, sets 0x100 and moves one level into data[3], so levelUpKind0 can give it
     * back later.
     */
    final void suspend() {
        setHelper(null);
        removeKind0Energy();
        flags |= 0x100;
        if(level() > 0) {
            data[0]--;
            data[3]++;
        }
    }

    /**
     * Finished units lose all happiness and their energy; clearing bit 8 lets energy be added
     * again after a restart.
     */
    private void finishKind0Event() {
        setKind0State(2);
        changeHappiness(-happiness());
        removeKind0Energy();
        flags &= 0xfffffff7;
    }

    private void restartKind0() {
        setKind0State(1);
    }

    /**
     * Adds the level-scaled energy (attributes 29 and 30) to both energy counters 0 and 1, and
     * asks for a helper and reports when the deficit in counter 1 exceeds the limit.
     */
    private void addKind0Energy() {
        int energy = levelValue(29, 30);
        GameEngine.adjustEnergy(0, energy);
        GameEngine.adjustEnergy(1, energy);
        if(GameEngine.exceedsLimit(GameEngine.deficit[1])) {
            GameEngine.findHelper();
            GameEngine.reportDeficit(GameEngine.deficit[1]);
        }
    }

    /**
     * Adds only the per-level part of attribute 30, for a level gained while the base energy is
     * already applied.
     */
    final void addLevelEnergy() {
        int energy = levelBonus(30);
        GameEngine.adjustEnergy(0, energy);
        GameEngine.adjustEnergy(1, energy);
        if(GameEngine.exceedsLimit(GameEngine.deficit[1])) {
            GameEngine.findHelper();
            GameEngine.reportDeficit(GameEngine.deficit[1]);
        }
    }

    /**
     * Exact reverse of addKind0Energy at the current level, with floating text showing the amount.
     */
    private void removeKind0Energy() {
        int energy = levelValue(29, 30);
        GameEngine.adjustEnergy(0, -energy);
        GameEngine.adjustEnergy(1, -energy);
        Entity.spawnFloatingText(posX, posY + 10, 18447, energy, GameEngine.fontIndex(0), 0, 3, 0, -30, 3);
    }

    /**
     * A held level is returned first, without fresh energy. When the last held level returns, the
     * full energy comes back and the suspension ends; otherwise one step of attribute 30 is added.
     */
    private void levelUpKind0() {
        if(data[3] > 0) {
            data[3]--;
            if(data[3] == 0) {
                addKind0Energy();
                flags &= 0xfffffeff;
            }
            return;
        }
        int energy = definition.attr(30);
        GameEngine.adjustEnergy(0, energy);
        GameEngine.adjustEnergy(1, energy);
    }

    /**
     * Shows the level-scaled energy this unit provides.
     */
    private void onKind0Built() {
        GameEngine.statsChanged = true;
        int energy = levelValue(29, 30);
        Entity.spawnFloatingText(posX, posY + 10, 18446, energy, GameEngine.fontIndex(0), 0, 3, 0, -30, 3);
    }

    /**
     * Kind 1 starts in state 2, ready to collect.
     */
    private void startKind1() {
        initKind1(2);
    }

    /**
     * Kind 1 data: [0] level and [1] neighbour bonus percent, filled by updateNeighborBonus after
     * the state is set.
     */
    private void initKind1(int newState) {
        data = (new int[] {
            0, 0
        });
        applyStats(true);
        setKind1State(newState);
        // Energy is reserved once, guarded by bit 8, and only for units without bit 1 that are
        // built and on screen.
        if((flags & 1) == 0 && !isUnderConstruction() && isOnScreen() && (flags & 8) == 0) {
            reserveKind1Energy();
            flags |= 8;
        }
        updateNeighborBonus();
    }

    /**
     * State 1 runs attribute 25 minutes; state 3 shows remains. States 4 and 5 are only passed
     * through by activateKind1.
     */
    private void setKind1State(int newState) {
        timer = now();
        switch(newState) {
        case 1:
            timer = timeFrom((long)(definition.attr(25) * 60000));
            break;

        case 3:
            showRemains(newState);
            break;

        default:
            break;
        }
        state = newState;
        updateKind1Overlay(false);
    }

    /**
     * While the engine reports the unit inactive, its timer keeps being set one second past a full
     * run, so production cannot finish then.
     */
    private void updateKind1() {
        if(!GameEngine.isUnitActive(this)) {
            timer = 1000L + timeFrom((long)(definition.attr(25) * 60000));
        }
        switch(state) {
        case 1:
            // A unit paused by an energy shortage (checkEnergy) does not finish until it resumes.
            if(pauseStart == 0L && now() >= timer) {
                setKind1State(2);
            }
            break;

        default:
            break;
        }
        if(isOperational() && (flags & 8) == 0) {
            reserveKind1Energy();
            flags |= 8;
        }
    }

    private static boolean canActivateKind1() {
        return true;
    }

    /**
     * States 0 and 2 become the brief states 4 and 5, which handleKind1State turns into starting
     * production and collecting.
     */
    private void activateKind1() {
        switch(state) {
        case 0:
            setKind1State(4);
            break;

        case 2:
            setKind1State(5);
            break;

        default:
            break;
        }
        handleKind1State();
    }

    private void handleKind1State() {
        switch(state) {
        case 1:
            if(!GameEngine.isHomeMap()) {
                rushQuietly();
            }
            break;

        case 3:
            restartKind1();
            return;

        case 4:
            startKind1Production();
            return;

        case 5:
            harvestKind1();
            return;

        default:
            break;
        }
    }

    /**
     * Starts a run, charges the player attribute 27 plus 28 per level of the resource named by
     * attribute 26, and grants 1 of reward type 8 in mode 9 or 2 otherwise.
     */
    private void startKind1Production() {
        setKind1State(1);
        GameEngine.fireEvent(15, this);
        int xp = levelValue(27, 28);
        if(request != null && GameEngine.getRequester(request) == GameEngine.player) {
            GameEngine.changeResource(definition.attr(26), -xp);
        }
        int rewards[][] = new int[1][2];
        if(GameEngine.gameMode == 9) {
            rewards[0][0] = 8;
        } else {
            rewards[0][0] = 2;
        }
        rewards[0][1] = 1;
        Entity.grantRewards(this, rewards, true, GameEngine.gameMode != 9);
    }

    /**
     * The reward uses bonusValue, so neighbour bonuses raise it; resource 0 rewards are logged
     * with 617 at home.
     */
    private void harvestKind1() {
        int rwd = definition.attr(22);
        int xp = bonusValue(23, 24);
        giveReward(rwd, xp);
        if(rwd == 0) {
            if(!GameEngine.isHomeMap()) {
                GameEngine.logEvent(623, 0, xp);
            } else {
                GameEngine.logEvent(617, 0, xp);
            }
        }
        GameEngine.fireEvent(17, this);
        setKind1State(0);
    }

    /**
     * A paused game shows 15 regardless of state.
     */
    private void updateKind1Overlay(boolean force) {
        if(!force && (flags & 1) != 0) {
            return;
        }
        int overlaySeq = -1;
        // isPaused is checked before the state, so a running unit shows 15 rather than its state
        // icon.
        if(GameEngine.isPaused()) {
            overlaySeq = 15;
        } else {
            switch(state) {
            case 0:
                if(GameEngine.simulationMode || GameEngine.isHomeMap()) {
                    overlaySeq = 3;
                }
                break;

            case 1:
                if(!GameEngine.isHomeMap()) {
                    overlaySeq = 13;
                }
                break;

            case 2:
                overlaySeq = 0;
                break;

            case 3:
                overlaySeq = 5;
                break;
            }
        }
        showOverlay(overlaySeq);
    }

    private void drawKind1(boolean preview, int xOff, int yOff) {
        drawBody(preview, xOff, yOff);
    }

    /**
     * Icon 9 waits for input, 8 is ready to collect, 56 is remains, and 2 marks a rushable run
     * away from home.
     */
    private int kind1Icon() {
        switch(state) {
        case 0:
            return 9;

        case 1:
            if(!GameEngine.isHomeMap()) {
                return 2;
            } else {
                return 0;
            }

        case 2:
            return 8;

        case 3:
            return 56;
        }
        return 0;
    }

    /**
     * Starting a run needs the input from attribute 26, levelled by 27 and 28; a shortage returns
     * that resource index.
     */
    final int kind1Action() {
        switch(state) {
        case 0:
            // Outside simulation mode, mode 9 cannot start new runs.
            if(!GameEngine.simulationMode && GameEngine.gameMode == 9) {
                return -3;
            }
            if(GameEngine.getResource(definition.attr(26)) >= levelValue(27, 28)) {
                return resourceAction();
            } else {
                return definition.attr(26);
            }

        case 1:
            if(!GameEngine.isHomeMap()) {
                return resourceAction();
            } else {
                return -2;
            }

        case 2:
            return resourceAction();

        case 3:
            return resourceAction();
        }
        return -2;
    }

    private void finishKind1Event() {
        setKind1State(3);
    }

    private void restartKind1() {
        setKind1State(0);
    }

    /**
     * Reserving takes attribute 29 from energy counter 1; releaseKind1Energy gives the same amount
     * back.
     */
    private void reserveKind1Energy() {
        GameEngine.adjustEnergy(1, -definition.attr(29));
    }

    private void releaseKind1Energy() {
        int energy = definition.attr(29);
        GameEngine.adjustEnergy(1, energy);
        Entity.spawnFloatingText(posX, posY + 10, 18448, energy, GameEngine.fontIndex(0), 0, 3, 0, -30, 3);
    }

    private void onKind1Built() {
        GameEngine.statsChanged = false;
        int energy = definition.attr(29);
        Entity.spawnFloatingText(posX, posY + 10, 18449, energy, GameEngine.fontIndex(0), 0, 3, 0, -30, 3);
    }

    /**
     * Refreshes the stored percentage whenever neighbours change; units without data are skipped.
     */
    private void updateNeighborBonus() {
        if(data != null) {
            data[1] = neighborBonus();
        }
    }

    // adds data[1] percent to the value, rounded half up
    private int bonusValue(int baseIdx, int bonusIdx) {
        int xp = levelValue(baseIdx, bonusIdx);
        // Example: xp 37 with 15 percent gives 555; 55 is at least 50, so it becomes 655, and 655
        // / 100 = 6, giving 43.
        int bonus = xp * data[1];
        if(bonus % 100 >= 50) {
            bonus += 100;
        }
        return xp + bonus / 100;
    }

    /**
     * Kind 3 starts in state 0 and refreshes the neighbour bonus of nearby units as soon as it
     * appears.
     */
    private void startKind3() {
        initKind3(0);
    }

    private void initKind3(int newState) {
        applyStats(true);
        state = newState;
        refreshNeighbors();
    }

    private void drawKind3(boolean preview, int xOff, int yOff) {
        drawBody(preview, xOff, yOff);
    }

    private static boolean canActivateKind3() {
        return true;
    }

    public final GameUnit[] findNearby(int mask) {
        return findUnitsAt(posX, posY, mask);
    }

    /**
     * Searches a box two tiles larger on each side than the footprint. Example: a 2 by 2 unit at
     * column 10, row 4 searches columns 8 to 13 and rows 2 to 7, 36 tiles. Returns an array of
     * exactly the matches, or null when there are none.
     */
    private GameUnit[] findUnitsAt(int x, int y, int mask) {
        int col = GameEngine.toCol(x, y) - 2;
        int row = GameEngine.toRow(x, y) - 2;
        int wdt = definition.attr(13) + 4;
        int hgt = definition.attr(12) + 4;
        GameUnit found[] = new GameUnit[wdt * hgt];
        int count;
        if((count = GameEngine.findUnits(col, row, wdt, hgt, mask, found)) <= 0) {
            return null;
        } else {
            GameUnit result[] = new GameUnit[count];
            System.arraycopy(found, 0, result, 0, count);
            return result;
        }
    }

    private void refreshNeighbors() {
        refreshNeighborsAt(posX, posY);
    }

    /**
     * Mask 8 is the value maskOf gives for type 3; every found unit that uses neighbours
     * recomputes its bonus.
     */
    private void refreshNeighborsAt(int x, int y) {
        GameUnit neighbors[] = findUnitsAt(x, y, 8);
        int i = 0;
        while(neighbors != null && i < neighbors.length)  {
            if(neighbors[i].usesNeighbors()) {
                neighbors[i].updateNeighborBonus();
            }
            i++;
        }
    }

    /**
     * Tag-1293 units with a stored message can act (-1); every other kind 3 unit reports no action
     * (-3).
     */
    private int kind3Action() {
        if(definition.hasTag(1293) && data != null && data[0] > -1) {
            return -1;
        } else {
            return -3;
        }
    }

    private int kind3Icon() {
        if(definition.hasTag(1293)) {
            return 86;
        } else {
            return 0;
        }
    }

    /**
     * Tag 94 only shows message 25; tag-1293 units with data open their message.
     */
    private void activateKind3() {
        if(definition.hasTag(94)) {
            GameEngine.setMenu(0);
            GameEngine.setMessageStyle(2);
            GameEngine.showMessage(25);
        } else
        if(definition.hasTag(1293) && data != null) {
            openKind3Menu();
        }
    }

    private void openKind3Menu() {
        GameEngine.setMenu(0);
        GameEngine.selectedUnit = this;
        GameEngine.setMessageStyle(2);
        GameEngine.showMessage(29);
    }

    /**
     * Kind 3 data: [0] message id, [1] day, [2] amount, [3] text id; the array is allocated on
     * first use.
     */
    public final void setData(int messageId, int day, int amount, int textId) {
        if(data == null) {
            data = new int[4];
        }
        data[0] = messageId;
        data[1] = day;
        data[2] = amount;
        setTextId(textId);
    }

    public final void setTextId(int textId) {
        data[3] = textId;
    }

    public final int getMessageId() {
        return data[0];
    }

    public final int getAmount() {
        return data[2];
    }

    public final int getTextId() {
        return data[3];
    }

    /**
     * Kind 2 starts growing in state 0.
     */
    private void startKind2() {
        initKind2(0);
    }

    private void initKind2(int newState) {
        applyStats(true);
        setKind2State(newState);
    }

    /**
     * State 0 grows for attribute 24 minutes showing stats[2] - 2. State 1 lasts attribute 25
     * minutes showing stats[2], and state 2 shows stats[2] + 1.
     */
    private void setKind2State(int newState) {
        timer = now();
        switch(newState) {
        case 0: {
            timer = timeFrom((long)(definition.attr(24) * 60000));
            int stats[] = statsOf(definition);
            spriteSet = stats[1];
            setAnimation(stats[2] - 2);
            markDirty();
            break;
        }

        case 1: {
            timer = timeFrom((long)(definition.attr(25) * 60000));
            int stats[] = statsOf(definition);
            spriteSet = stats[1];
            setAnimation(stats[2]);
            markDirty();
            break;
        }

        case 2: {
            int stats[] = statsOf(definition);
            spriteSet = stats[1];
            setAnimation(stats[2] + 1);
            markDirty();
            break;
        }
        }
        state = newState;
        updateKind2Overlay(false);
    }

    /**
     * Growth frames advance during state 0; when state 1 expires the pairing ends and the unit
     * moves to state 2.
     */
    private void updateKind2() {
        long ts = now();
        switch(state) {
        case 0:
            if(ts >= timer) {
                setKind2State(1);
                break;
            }
            // Example: attribute 24 = 10 gives 600000 ms. After 200000 ms the elapsed time is not
            // over 300000, so step 0 shows baseFrame; after 300000 step 1 shows baseFrame + 1.
            int baseFrame = statsOf(definition)[2] - 2;
            int step = 1;
            do {
                if(step < 0) {
                    return;
                }
                // Checks step 1 and then step 0; the first step whose share of the growth time
                // (half, then none) has passed selects frame baseFrame + step. The loop returns without a
                // change once step goes negative.
                if(ts - timer + definition.attr(24) * 60000L > (step * definition.attr(24) * 60000L) / 2L) {
                    if(animation != baseFrame + step) {
                        setAnimation(baseFrame + step);
                        markDirty();
                    }
                    break;
                }
                step--;
            } while(true);
            break;

        case 1:
            if(ts >= timer) {
                // The pen ends the pairing: its pair state 2 would be overwritten at once by
                // setKind2State here if this unit ended it.
                partner.endPairing(true);
                setKind2State(2);
            }
            break;
        }
    }

    /**
     * Mode 4 blocks kind 2 activation.
     */
    private static boolean canActivateKind2() {
        if(GameEngine.gameMode == 4) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Away from home, a growing unit can be rushed. State 1 pays attribute 23 of resource
     * attribute 22, frees the partner and removes the unit without clearing tiles. State 2 pays
     * reward type 0 with attribute 10 and does the same.
     */
    private void activateKind2() {
        switch(state) {
        case 0:
            if(!GameEngine.isHomeMap()) {
                rushQuietly();
            }
            break;

        case 1:
            giveReward(definition.attr(22), definition.attr(23));
            partner.setPairState(0);
            partner = null;
            remove(true, false);
            GameEngine.fireEvent(16, this);
            return;

        case 2:
            Entity.grantRewards(this, new int[][] {
                new int[] {
                    0, definition.attr(10)
                }
            }, true, false);
            partner.setPairState(0);
            partner = null;
            remove(true, false);
            break;
        }
    }

    /**
     * Away from home a growing unit shows 13; state 1 shows 20; state 2 hides the overlay.
     */
    private void updateKind2Overlay(boolean force) {
        if(!force && (flags & 1) != 0) {
            return;
        }
        int overlaySeq = -1;
        switch(state) {
        case 0:
            if(!GameEngine.isHomeMap()) {
                overlaySeq = 13;
            }
            break;

        case 1:
            overlaySeq = 20;
            break;
        }
        showOverlay(overlaySeq);
    }

    private void drawKind2(boolean preview, int xOff, int yOff) {
        drawBody(preview, xOff, yOff);
    }

    private int kind2Icon() {
        switch(state) {
        case 0:
            if(!GameEngine.isHomeMap()) {
                return 2;
            } else {
                return 0;
            }

        case 1:
            return 6;

        case 2:
            return 6;
        }
        return 0;
    }

    private int kind2Action() {
        switch(state) {
        case 0:
            if(!GameEngine.isHomeMap()) {
                return resourceAction();
            } else {
                return -2;
            }
        }
        return resourceAction();
    }

    private void finishKind2Event() {
        setKind2State(2);
    }

    /**
     * Ready means kind 2 in state 1; onClick checks capacity for such units.
     */
    private boolean isKind2Ready() {
        if(kind == 2 && state == 1) {
            return true;
        } else {
            return false;
        }
    }

    private void startKind4() {
        initKind4(1);
    }

    /**
     * Kind 4 data: [0] uses left, [1] full uses for the counter, [2] hit display time in ms. Type
     * 13 takes its full count from definition (4, 114).
     */
    private void initKind4(int newState) {
        applyStats(true);
        data = new int[3];
        data[0] = definition.attr(24);
        if(type == 13) {
            MapEntry def = GameEngine.getDefinition(4, 114);
            data[1] = def.attr(24);
        } else {
            data[1] = definition.attr(24);
        }
        data[2] = 0;
        setKind4State(newState);
    }

    /**
     * State 1 waits attribute 25 minutes; state 3 removes the unit at once, clearing its tiles.
     */
    private void setKind4State(int newState) {
        timer = now();
        switch(newState) {
        case 1:
            timer = timeFrom((long)(definition.attr(25) * 60000));
            break;

        case 3:
            remove(true, true);
            break;

        default:
            break;
        }
        state = newState;
        updateKind4Overlay(false);
    }

    /**
     * The hit timer counts down by delta. While it runs the unit stays on layer 2, and once it
     * reaches 0 the normal layer returns. Example: 3500 with delta 50 lasts 70 frames.
     */
    private void updateKind4(int delta) {
        switch(state) {
        case 1:
            if(GameEngine.isHomeMap() && now() >= timer) {
                setKind4State(0);
            }
            break;

        default:
            break;
        }
        if(data[2] > 0) {
            data[2] -= delta;
            if(data[2] <= 0 || layer == 2) {
                if(data[2] <= 0) {
                    int idleLayer = drawLayer();
                    if(layer != idleLayer) {
                        setLayer(idleLayer);
                    }
                }
            } else {
                setLayer(2);
                return;
            }
        }
    }

    private static boolean canActivateKind4() {
        return true;
    }

    /**
     * Starts a 3500 ms hit display on layer 2; type 13 also plays a hit sequence.
     */
    final void showHitEffect() {
        data[2] = 3500;
        switch(type) {
        case 13:
            showKind4Hit();
            break;

        default:
            break;
        }
        setLayer(2);
    }

    /**
     * Away from home a waiting unit is rushed. Otherwise each use pays a reward and, unless
     * attribute 24 is -1, uses one charge. At 0 the unit is removed, and type 13 is replaced with
     * (4, 146).
     */
    private void activateKind4() {
        switch(state) {
        case 1:
            if(!GameEngine.isHomeMap()) {
                rushQuietly();
            }
            break;

        default:
            if(definition.attr(24) != -1) {
                data[0]--;
            }
            giveReward(definition.attr(22), definition.attr(23));
            // With unlimited uses data[0] stays -1, which is neither 0 nor below -1, so the unit
            // survives. Example: 1 use left becomes 0 and removes it.
            if(data[0] == 0 || data[0] < -1) {
                setKind4State(3);
                if(type == 13) {
                    MapEntry def = GameEngine.getDefinition(4, 146);
                    spawnWith(id, posX, posY, def, 1, false);
                }
            } else {
                switch(type) {
                case 13:
                    checkKind4Stage();
                    break;

                default:
                    break;
                }
                if(state == 3) {
                    // checkKind4Stage replaced the unit
                } else if(definition.attr(25) > 0) {
                    setKind4State(1);
                } else {
                    setKind4State(0);
                }
            }
            break;
        }
        switch(type) {
        case 13:
            GameEngine.fireEvent(1, this);
            return;

        case 17:
            GameEngine.fireEvent(2, this);
            break;

        default:
            break;
        }
    }

    private void refreshKind4() {
        switch(type) {
        case 13:
            resetKind4Frame();
            break;

        default:
            break;
        }
    }

    /**
     * Type 13 with 3 uses left is replaced by (4, 150) and moves to state 3, which activateKind4
     * then leaves alone.
     */
    private void checkKind4Stage() {
        if(type == 13 && data[0] == 3) {
            setKind4State(3);
            MapEntry def = GameEngine.getDefinition(4, 150);
            spawnWith(id, posX, posY, def, 1, false);
        }
        resetKind4Frame();
    }

    /**
     * Returns the new unit so finishKind4Event can copy direction and layer onto it.
     */
    private GameUnit replaceKind4() {
        setKind4State(3);
        MapEntry def = GameEngine.getDefinition(4, 146);
        return spawnWith(id, posX, posY, def, 1, false);
    }

    private void resetKind4Frame() {
        setAnimation(definition.attr(4));
        refreshSprite();
    }

    /**
     * Sequence 1 is shown at 3 uses or fewer and 21 above that.
     */
    private void showKind4Hit() {
        if(data[0] <= 3) {
            setSequence(1, -1);
        } else {
            setSequence(21, -1);
        }
    }

    /**
     * State 0 shows 2 for type 2; away from home a waiting unit shows 13.
     */
    private void updateKind4Overlay(boolean force) {
        if(!force && (flags & 1) != 0) {
            return;
        }
        int overlaySeq = -1;
        switch(state) {
        case 0:
            if(type == 2) {
                overlaySeq = 2;
            }
            break;

        case 1:
            if(!GameEngine.isHomeMap()) {
                overlaySeq = 13;
            }
            break;
        }
        showOverlay(overlaySeq);
    }

    private void drawKind4(boolean preview, int xOff, int yOff) {
        drawBody(preview, xOff, yOff);
        drawKind4Counter();
    }

    /**
     * Shows uses left over full uses under the sprite frame while a hit is displayed, only for
     * units with more than one use.
     */
    private void drawKind4Counter() {
        if(data[1] > 1 && data[2] > 0) {
            int idx = currentFrame();
            GameEngine.sprites[spriteSet].selectFrame(idx);
            int hgt = GameEngine.sprites[spriteSet].frameOffset(idx);
            int yOff = screenY + hgt;
            GameEngine.sprites[GameEngine.fontIndex(0)].setPalette(0);
            GameEngine.sprites[GameEngine.fontIndex(0)].drawText(GameEngine.textFont, GameEngine.formatRatio(data[0], data[1]), screenX, yOff, 33);
        }
    }

    /**
     * In state 0 the icon depends on type; away from home a waiting unit shows 2.
     */
    private int kind4Icon() {
        switch(state) {
        case 0:
            switch(type) {
            case 13:
                return 10;

            case 2:
                return 31;

            case 14:
            case 15:
            case 16:
            case 17:
                return 5;

            case 18:
                return 59;

            default:
                return 0;
            }

        case 1:
            if(!GameEngine.isHomeMap()) {
                return 2;
            } else {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Away from home a waiting unit can be rushed; at home it answers -2 and opens menu 6 on
     * click.
     */
    private int kind4Action() {
        switch(state) {
        case 1:
            if(!GameEngine.isHomeMap()) {
                return resourceAction();
            } else {
                return -2;
            }
        }
        return resourceAction();
    }

    /**
     * Type 13 and type 2 are replaced by new units at the same spot with the same direction; other
     * types move to state 2.
     */
    private void finishKind4Event() {
        if(type == 13) {
            GameUnit replacement = replaceKind4();
            replacement.direction = direction;
            replacement.setLayer(replacement.drawLayer());
        } else
        if(type == 2) {
            setKind4State(3);
            GameUnit replacement = spawnByCode(id, posX, posY, 4, 1298, 1, false);
            replacement.direction = direction;
            replacement.setLayer(replacement.drawLayer());
        } else {
            setKind4State(2);
        }
    }

    /**
     * Ready means type 2 in state 0; onClick checks capacity for such units.
     */
    private boolean isKind4Ready() {
        if(type == 2 && state == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Link data: [0] the engine list index from spawnTail, [1] the neighbour bit mask.
     */
    private void initKind5Data() {
        if(definition.hasTag(167)) {
            data = new int[2];
            data[0] = -1;
            data[1] = 0;
            return;
        }
        if(definition.hasTag(175)) {
            data = new int[2];
            data[0] = -1;
            data[1] = 0;
            return;
        }
        if(definition.hasAnyTag(WALL_TAGS)) {
            data = new int[2];
            data[0] = -1;
            data[1] = 0;
        }
    }

    /**
     * Pairing units (tag 168) and hedges (tag 175) start in state 0; all other kind 5 units get
     * -1.
     */
    private void startKind5() {
        if(definition.hasTag(168)) {
            initKind5(0);
        } else
        if(definition.hasTag(175)) {
            initKind5(0);
        } else {
            initKind5(-1);
        }
    }

    private void initKind5(int newState) {
        applyStats(true);
        if(definition.hasTag(168)) {
            setPairState(newState);
        } else
        if(definition.hasTag(175)) {
            setHedgeState(newState);
        } else
        if(definition.hasTag(180) && (flags & 1) == 0 && !GameEngine.musicStarted) {
            GameEngine.musicStarted = true;
            GameEngine.setMusic(true);
        }
        updateOverlay(false);
    }

    /**
     * Tag 180 shows 24 at night and 25 by day, tag 175 shows 23 while its timer runs, and tag 181
     * shows 27 or 26 by slot readiness.
     */
    private void updateKind5Overlay(boolean force) {
        if(!force && (flags & 1) != 0) {
            return;
        }
        int overlaySeq = -1;
        if(definition.hasTag(180)) {
            if(GameEngine.isNight()) {
                overlaySeq = 24;
                wasOn = true;
            } else {
                overlaySeq = 25;
                wasOn = false;
            }
        } else
        if(definition.hasTag(175)) {
            if(state == 1) {
                overlaySeq = 23;
            }
        } else
        if(definition.hasTag(181)) {
            if(GameEngine.isSlotReady(GameEngine.currentSlot)) {
                overlaySeq = 27;
            } else {
                overlaySeq = 26;
            }
        }
        showOverlay(overlaySeq);
    }

    /**
     * Tags 171 and 181 always act. Pairing units need resources and an unrestricted requested
     * definition, whose attribute 8 picks shop 0 or 1. Hedges act at home in state 1, and tag 180
     * always acts.
     */
    private int kind5Action(int command[]) {
        if(definition.hasTag(171) || definition.hasTag(181)) {
            return -1;
        }
        if(definition.hasTag(168)) {
            if(resourceAction() != -1) {
                return resourceAction();
            }
            MapEntry mEntry;
            // The definition comes from the command, or from the selected unit when there is no
            // command.
            if(GameEngine.isRestricted(mEntry = command != null ? GameEngine.getRequestedDefinition(command) : GameEngine.selectedUnit.definition)) {
                return -1;
            }
            switch(mEntry.attr(8)) {
            case 0:
                return 0;

            case 1:
                return 1;
            }
        } else
        if(definition.hasTag(175)) {
            if(state == 1 && GameEngine.isHomeMap()) {
                return -1;
            }
        } else
        if(definition.hasTag(180)) {
            return -1;
        }
        return -3;
    }

    /**
     * Keeps each tag's layer or overlay in step with the game; each branch refreshes at most once
     * per frame.
     */
    private void updateKind5() {
        if(definition.hasTag(168)) {
            if(GameEngine.gameMode == 4 && partner == null && layer != 2) {
                setLayer(2);
                return;
            }
            if(GameEngine.selectedUnit != this && GameEngine.gameMode != 4 && layer != definition.attr(14)) {
                setLayer(definition.attr(14));
                return;
            }
        } else
        if(definition.hasTag(175)) {
            if(state == 1 && now() >= timer) {
                setHedgeState(0);
                updateKind5Overlay(false);
                return;
            }
        } else
        if(definition.hasTag(180)) {
            // Refreshes only when the night state differs from the one last shown.
            if(GameEngine.isNight() && !wasOn || !GameEngine.isNight() && wasOn) {
                updateKind5Overlay(false);
                return;
            }
        } else
        if(definition.hasTag(181)) {
            // Tag 181 refreshes when the slot's readiness no longer matches overlay 26 or 27.
            switch(overlay.sequence) {
            case 26:
                if(GameEngine.isSlotReady(GameEngine.currentSlot)) {
                    updateKind5Overlay(false);
                    return;
                }
                break;

            case 27:
                if(!GameEngine.isSlotReady(GameEngine.currentSlot)) {
                    updateKind5Overlay(false);
                    return;
                }
                break;

            default:
                break;
            }
        }
    }

    /**
     * A pairing unit hides while its partner is selected in mode 2, and shows a valid placement
     * highlight in mode 4 while unpaired.
     */
    private void drawKind5(boolean preview, int xOff, int yOff) {
        if(definition.hasTag(168)) {
            if(GameEngine.gameMode == 2 && GameEngine.selectedUnit != null && partner == GameEngine.selectedUnit) {
                return;
            }
            drawBody(preview, xOff, yOff);
            if(GameEngine.gameMode == 4 && partner == null) {
                drawPlacement(true);
            }
        } else {
            if(definition.hasTag(180)) {
                prepareDraw();
            }
            drawBody(preview, xOff, yOff);
            return;
        }
    }

    /**
     * Pairing units pair, tag 171 opens the panel, hedges need item 1253 at home, and tag 181
     * collects ready slot items.
     */
    private void activateKind5(int command[]) {
        if(definition.hasTag(168)) {
            activatePairing(command);
        } else
        if(definition.hasTag(171)) {
            openKind5Panel();
        } else
        if(definition.hasTag(175)) {
            // Without item 1253 the purchase prompt opens and the hedge stays as it is.
            if(GameEngine.isHomeMap()) {
                if(GameEngine.findItem(1253) == -1) {
                    GameEngine.closeMenus();
                    GameEngine.promptPurchase(GameEngine.getDefinition(12, 1253));
                    GameEngine.setMenu(17);
                    return;
                }
                setHedgeState(0);
                updateKind5Overlay(false);
                GameEngine.focusOn(posX, posY);
                GameEngine.triggerQuest(1, 0);
            }
        } else
        if(definition.hasTag(181)) {
            int earned = 0;
            // i-- makes the loop look at the same index again after a removal; it stops after
            // index 1 or when the slot is empty.
            for(int i = 0; i < 2 && GameEngine.slotItemCount(GameEngine.currentSlot) > 0; i++) {
                if(GameEngine.isSlotItemReady(GameEngine.currentSlot, i)) {
                    earned += GameEngine.slotItemValue(GameEngine.currentSlot, i);
                    GameEngine.removeSlotItem(GameEngine.currentSlot, i);
                    i--;
                }
            }

            if(earned > 0) {
                Entity.grantRewards(this, new int[][] {
                    new int[] {
                        8, earned
                    }
                }, true, false);
                if(!GameEngine.isHomeMap()) {
                    GameEngine.refreshSlot(GameEngine.currentSlot);
                }
            } else {
                GameEngine.closeDialog(12, false);
                GameEngine.setMessageStyle(2);
                GameEngine.showMessage(25);
            }
        }
    }

    /**
     * The game modes allowed depend on the tag: pairing units, tag 171, tag 180, hedges and tag
     * 181, and all other kind 5 units each have their own list.
     */
    private boolean canActivateKind5() {
        if(definition.hasTag(168)) {
            if(GameEngine.gameMode == 0 || GameEngine.gameMode == 2 || GameEngine.gameMode == 3 || GameEngine.gameMode == 4 || GameEngine.selectedUnit == this && GameEngine.gameMode == 1) {
                return true;
            }
        } else
        if(definition.hasTag(171)) {
            if(GameEngine.gameMode == 0 || GameEngine.gameMode == 9 || GameEngine.gameMode == 2) {
                return true;
            }
        } else
        if(!definition.hasTag(175) && !definition.hasTag(181)) {
            if(definition.hasTag(180)) {
                if(GameEngine.gameMode == 0 || GameEngine.gameMode == 2 || GameEngine.gameMode == 3 || GameEngine.gameMode == 1) {
                    return true;
                }
            } else
            if(GameEngine.gameMode == 2 || GameEngine.gameMode == 3 || GameEngine.gameMode == 1) {
                return true;
            }
        } else
        if(GameEngine.gameMode == 0 || GameEngine.gameMode == 9 || GameEngine.gameMode == 2 || GameEngine.gameMode == 3 || GameEngine.gameMode == 1) {
            return true;
        }
        return false;
    }

    /**
     * Completion leaves the pairing unit in state 2 with its partner kept; cancelling frees it.
     */
    private void endPairing(boolean completed) {
        markDirty();
        if(completed) {
            setPairState(2);
        } else {
            setPairState(0);
        }
    }

    /**
     * State 0 clears flag 1, frees the partner and shows frame 0 of sheet 77; states 1 and 2 show
     * frame 1.
     */
    final void setPairState(int newState) {
        switch(newState) {
        case 0:
            removeFlags(1);
            partner = null;
            spriteSet = 77;
            setAnimation(0);
            break;

        case 1:
            spriteSet = 77;
            setAnimation(1);
            break;

        case 2:
            spriteSet = 77;
            setAnimation(1);
            break;
        }
        state = newState;
    }

    /**
     * An idle unit spawns the requested unit at its own spot with a new id and pairs with it; a
     * finished pair returns to idle.
     */
    private void activatePairing(int command[]) {
        switch(state) {
        case 0:
            GameEngine.fireEvent(29, this);
            MapEntry petDef;
            if((petDef = GameEngine.getRequestedDefinition(command)) == null) {
                return;
            }
            GameUnit pet = spawnWith(Entity.nextId(), posX, posY, petDef, 0, false);
            pairWith(pet);
            return;

        case 2:
            setPairState(0);
            break;
        }
    }

    /**
     * Idle means no pairing in progress or waiting to be cleared.
     */
    final boolean isPairIdle() {
        if(state == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Links both sides before the state change, so later endPairing calls reach this unit.
     */
    final void pairWith(GameUnit unit) {
        unit.partner = this;
        partner = unit;
        setPairState(1);
        addFlags(1);
    }

    private int kind5Icon() {
        if(definition.hasTag(168)) {
            switch(state) {
            case 0:
                return 28;

            case 2:
                return 6;

            default:
                break;
            }
        }
        if(definition.hasTag(175)) {
            return 20;
        }
        if(definition.hasTag(181)) {
            return 85;
        } else {
            return 0;
        }
    }

    /**
     * In simulation mode the panel sends the player home when away; otherwise message 13 is shown.
     */
    private static void openKind5Panel() {
        if(GameEngine.simulationMode) {
            if(!GameEngine.isHomeMap()) {
                GameEngine.navigate(1, GameEngine.homeTarget);
            }
        } else {
            GameEngine.closeDialog(12, false);
            GameEngine.setMessageStyle(2);
            GameEngine.showMessage(13);
        }
    }

    /**
     * Bit dir of data[1] marks a neighbour in that slot.
     */
    private void setFenceBit(int dir) {
        data[1] |= 1 << dir;
    }

    private void clearFenceBit(int dir) {
        data[1] &= ~(1 << dir);
    }

    /**
     * Example: neighbours above and to the left set bits 0 and 3, mask 9, frame 9.
     */
    private static int fenceFrame(int mask) {
        return 0 + (mask & 0xf);
    }

    /**
     * Joins every fence without redrawing neighbours; each fence sets its own frame in its own
     * pass.
     */
    static void linkAllFences() {
        for(int i = 0; i < GameEngine.fences.length; i++) {
            GameUnit fence;
            if((fence = GameEngine.fences[i]) != null) {
                fence.linkFences(true, false);
            }
        }
    }

    // neighbor slots: 0 above, 1 right, 2 below, 3 left
    private void linkFences(boolean join, boolean refresh) {
        int ox = GameEngine.toCol(posX, posY);
        int oy = GameEngine.toRow(posX, posY);
        int wdt = definition.attr(13);
        int hgt = definition.attr(12);
        GameUnit neighbors[] = new GameUnit[8];
        for(int i = 0; i < GameEngine.fences.length; i++) {
            if(GameEngine.fences[i] == null || GameEngine.fences[i] == this) {
                continue;
            }
            GameUnit fence = GameEngine.fences[i];
            int cx = GameEngine.toCol(fence.posX, fence.posY);
            int cy = GameEngine.toRow(fence.posX, fence.posY);
            // A neighbour one footprint height above; the sides are tested in order and the first
            // match wins.
            if(ox == cx && oy - hgt == cy) {
                neighbors[0] = fence;
                if(join) {
                    setFenceBit(0);
                    fence.setFenceBit(2);
                } else {
                    clearFenceBit(0);
                    fence.clearFenceBit(2);
                }
                continue;
            }
            if(ox == cx && oy + hgt == cy) {
                neighbors[2] = fence;
                if(join) {
                    setFenceBit(2);
                    fence.setFenceBit(0);
                } else {
                    clearFenceBit(2);
                    fence.clearFenceBit(0);
                }
                continue;
            }
            if(oy == cy && ox - wdt == cx) {
                neighbors[3] = fence;
                if(join) {
                    setFenceBit(3);
                    fence.setFenceBit(1);
                } else {
                    clearFenceBit(3);
                    fence.clearFenceBit(1);
                }
                continue;
            }
            if(oy == cy && ox + wdt == cx) {
                neighbors[1] = fence;
                if(join) {
                    setFenceBit(1);
                    fence.setFenceBit(3);
                } else {
                    clearFenceBit(1);
                    fence.clearFenceBit(3);
                }
            }
        }

        // refresh also redraws the neighbours whose bits changed just now.
        setAnimation(fenceFrame(data[1]));
        markDirty();
        if(refresh) {
            if(neighbors[0] != null) {
                neighbors[0].setAnimation(fenceFrame(neighbors[0].data[1]));
                neighbors[0].markDirty();
            }
            if(neighbors[2] != null) {
                neighbors[2].setAnimation(fenceFrame(neighbors[2].data[1]));
                neighbors[2].markDirty();
            }
            if(neighbors[1] != null) {
                neighbors[1].setAnimation(fenceFrame(neighbors[1].data[1]));
                neighbors[1].markDirty();
            }
            if(neighbors[3] != null) {
                neighbors[3].setAnimation(fenceFrame(neighbors[3].data[1]));
                neighbors[3].markDirty();
            }
        }
    }

    /**
     * Starts the three-minute hedge timer and shows overlay 23.
     */
    public final void startHedgeTimer() {
        setHedgeState(1);
        updateKind5Overlay(false);
    }

    /**
     * State 1 runs 180000 ms; updateKind5 returns the hedge to 0 when it expires.
     */
    private void setHedgeState(int newState) {
        switch(newState) {
        case 1:
            timer = timeFrom(180000L);
            break;

        default:
            break;
        }
        state = newState;
    }

    private void setHedgeBit(int dir) {
        data[1] |= 1 << dir;
    }

    private void clearHedgeBit(int dir) {
        data[1] &= ~(1 << dir);
    }

    /**
     * Uses all eight side and diagonal bits, giving frames 0 to 255.
     */
    private static int hedgeFrame(int mask) {
        return mask & 0xff;
    }

    /**
     * Joins every hedge without redrawing neighbours, as linkAllFences does.
     */
    static void linkAllHedges() {
        for(int i = 0; i < GameEngine.hedges.length; i++) {
            GameUnit hedge;
            if((hedge = GameEngine.hedges[i]) != null) {
                hedge.linkHedges(true, false);
            }
        }
    }

    // neighbor slots: 0-3 sides as for fences, 4-7 the diagonals
    private void linkHedges(boolean join, boolean refresh) {
        int ox = GameEngine.toCol(posX, posY);
        int oy = GameEngine.toRow(posX, posY);
        int wdt = definition.attr(13);
        int hgt = definition.attr(12);
        GameUnit neighbors[] = new GameUnit[8];
        for(int i = 0; i < GameEngine.hedges.length; i++) {
            if(GameEngine.hedges[i] == null || GameEngine.hedges[i] == this) {
                continue;
            }
            GameUnit hedge = GameEngine.hedges[i];
            int cx = GameEngine.toCol(hedge.posX, hedge.posY);
            int cy = GameEngine.toRow(hedge.posX, hedge.posY);
            if(ox == cx && oy - hgt == cy) {
                neighbors[0] = hedge;
                if(join) {
                    setHedgeBit(0);
                    hedge.setHedgeBit(2);
                } else {
                    clearHedgeBit(0);
                    hedge.clearHedgeBit(2);
                }
                continue;
            }
            if(ox == cx && oy + hgt == cy) {
                neighbors[2] = hedge;
                if(join) {
                    setHedgeBit(2);
                    hedge.setHedgeBit(0);
                } else {
                    clearHedgeBit(2);
                    hedge.clearHedgeBit(0);
                }
                continue;
            }
            if(oy == cy && ox - wdt == cx) {
                neighbors[3] = hedge;
                if(join) {
                    setHedgeBit(3);
                    hedge.setHedgeBit(1);
                } else {
                    clearHedgeBit(3);
                    hedge.clearHedgeBit(1);
                }
                continue;
            }
            if(oy == cy && ox + wdt == cx) {
                neighbors[1] = hedge;
                if(join) {
                    setHedgeBit(1);
                    hedge.setHedgeBit(3);
                } else {
                    clearHedgeBit(1);
                    hedge.clearHedgeBit(3);
                }
                continue;
            }
            // Slot 4 is up-right and pairs with the neighbour's 6 (down-left); 5 is down-right and
            // pairs with 7 (up-left).
            if(ox + wdt == cx && oy - hgt == cy) {
                neighbors[4] = hedge;
                if(join) {
                    setHedgeBit(4);
                    hedge.setHedgeBit(6);
                } else {
                    clearHedgeBit(4);
                    hedge.clearHedgeBit(6);
                }
                continue;
            }
            if(ox + wdt == cx && oy + hgt == cy) {
                neighbors[5] = hedge;
                if(join) {
                    setHedgeBit(5);
                    hedge.setHedgeBit(7);
                } else {
                    clearHedgeBit(5);
                    hedge.clearHedgeBit(7);
                }
                continue;
            }
            if(ox - wdt == cx && oy + hgt == cy) {
                neighbors[6] = hedge;
                if(join) {
                    setHedgeBit(6);
                    hedge.setHedgeBit(4);
                } else {
                    clearHedgeBit(6);
                    hedge.clearHedgeBit(4);
                }
                continue;
            }
            if(ox - wdt == cx && oy - hgt == cy) {
                neighbors[7] = hedge;
                if(join) {
                    setHedgeBit(7);
                    hedge.setHedgeBit(5);
                } else {
                    clearHedgeBit(7);
                    hedge.clearHedgeBit(5);
                }
            }
        }

        int frame;
        // The mask lies in 0 to 255, so the frame is always applied.
        if((frame = hedgeFrame(data[1])) > -1) {
            setAnimation(frame);
            markDirty();
        }
        if(refresh) {
            if(neighbors[0] != null) {
                neighbors[0].setAnimation(hedgeFrame(neighbors[0].data[1]));
                neighbors[0].markDirty();
            }
            if(neighbors[2] != null) {
                neighbors[2].setAnimation(hedgeFrame(neighbors[2].data[1]));
                neighbors[2].markDirty();
            }
            if(neighbors[1] != null) {
                neighbors[1].setAnimation(hedgeFrame(neighbors[1].data[1]));
                neighbors[1].markDirty();
            }
            if(neighbors[3] != null) {
                neighbors[3].setAnimation(hedgeFrame(neighbors[3].data[1]));
                neighbors[3].markDirty();
            }
            if(neighbors[4] != null) {
                neighbors[4].setAnimation(hedgeFrame(neighbors[4].data[1]));
                neighbors[4].markDirty();
            }
            if(neighbors[7] != null) {
                neighbors[7].setAnimation(hedgeFrame(neighbors[7].data[1]));
                neighbors[7].markDirty();
            }
            if(neighbors[5] != null) {
                neighbors[5].setAnimation(hedgeFrame(neighbors[5].data[1]));
                neighbors[5].markDirty();
            }
            if(neighbors[6] != null) {
                neighbors[6].setAnimation(hedgeFrame(neighbors[6].data[1]));
                neighbors[6].markDirty();
            }
        }
    }

    private void setWallBit(int dir) {
        data[1] |= 1 << dir;
    }

    private void clearWallBit(int dir) {
        data[1] &= ~(1 << dir);
    }

    /**
     * Frames start at attribute 4 plus the four side bits. Example: attribute 4 = 20 with a wall
     * only on the right gives 21.
     */
    private static int wallFrame(MapEntry entry, int mask) {
        return entry.attr(4) + (mask & 0xf);
    }

    /**
     * Joins every wall without redrawing neighbours; walls of different definitions stay separate.
     */
    static void linkAllWalls() {
        for(int i = 0; i < GameEngine.walls.length; i++) {
            GameUnit wall;
            if((wall = GameEngine.walls[i]) != null) {
                wall.linkWalls(true, false);
            }
        }
    }

    private void linkWalls(boolean join, boolean refresh) {
        int ox = GameEngine.toCol(posX, posY);
        int oy = GameEngine.toRow(posX, posY);
        int wdt = definition.attr(13);
        int hgt = definition.attr(12);
        GameUnit neighbors[] = new GameUnit[8];
        for(int i = 0; i < GameEngine.walls.length; i++) {
            // Only walls sharing this exact definition link, so different wall styles do not join.
            if(GameEngine.walls[i] == null || GameEngine.walls[i] == this || GameEngine.walls[i].definition != definition) {
                continue;
            }
            GameUnit wall = GameEngine.walls[i];
            int cx = GameEngine.toCol(wall.posX, wall.posY);
            int cy = GameEngine.toRow(wall.posX, wall.posY);
            if(ox == cx && oy - hgt == cy) {
                neighbors[0] = wall;
                if(join) {
                    setWallBit(0);
                    wall.setWallBit(2);
                } else {
                    clearWallBit(0);
                    wall.clearWallBit(2);
                }
                continue;
            }
            if(ox == cx && oy + hgt == cy) {
                neighbors[2] = wall;
                if(join) {
                    setWallBit(2);
                    wall.setWallBit(0);
                } else {
                    clearWallBit(2);
                    wall.clearWallBit(0);
                }
                continue;
            }
            if(oy == cy && ox - wdt == cx) {
                neighbors[3] = wall;
                if(join) {
                    setWallBit(3);
                    wall.setWallBit(1);
                } else {
                    clearWallBit(3);
                    wall.clearWallBit(1);
                }
                continue;
            }
            if(oy == cy && ox + wdt == cx) {
                neighbors[1] = wall;
                if(join) {
                    setWallBit(1);
                    wall.setWallBit(3);
                } else {
                    clearWallBit(1);
                    wall.clearWallBit(3);
                }
            }
        }

        setAnimation(wallFrame(definition, data[1]));
        markDirty();
        if(refresh) {
            if(neighbors[0] != null) {
                neighbors[0].setAnimation(wallFrame(neighbors[0].definition, neighbors[0].data[1]));
                neighbors[0].markDirty();
            }
            if(neighbors[2] != null) {
                neighbors[2].setAnimation(wallFrame(neighbors[2].definition, neighbors[2].data[1]));
                neighbors[2].markDirty();
            }
            if(neighbors[1] != null) {
                neighbors[1].setAnimation(wallFrame(neighbors[1].definition, neighbors[1].data[1]));
                neighbors[1].markDirty();
            }
            if(neighbors[3] != null) {
                neighbors[3].setAnimation(wallFrame(neighbors[3].definition, neighbors[3].data[1]));
                neighbors[3].markDirty();
            }
        }
    }

    /**
     * Kind 8 starts idle in state 0 with no task.
     */
    private void startKind8() {
        initKind8(0);
    }

    /**
     * Kind 8 data: [0] task id or -1. Energy is reserved once, only while neither bit 1 nor bit 8
     * is set.
     */
    private void initKind8(int newState) {
        data = (new int[] {
            -1
        });
        applyStats(true);
        setKind8State(newState);
        if(!isUnderConstruction() && isOnScreen() && (flags & 9) == 0) {
            reserveKind8Energy();
            flags |= 8;
        }
    }

    private void setKind8State(int newState) {
        setKind8Task(newState, -1);
    }

    /**
     * State 3 shows remains and then clears the task like state 0. State 1 with a task runs for
     * the task's attribute 22 minutes, and state 2 keeps the task for collection.
     */
    final void setKind8Task(int newState, int taskId) {
        timer = now();
        switch(newState) {
        case 3:
            showRemains(newState);
            // fall through

        case 0:
            data[0] = -1;
            break;

        case 1:
            if(taskId != -1) {
                data[0] = taskId;
                // The task id is stored first, because taskDefinition reads it from data[0].
                timer = timeFrom((long)(taskDefinition().attr(22) * 60000));
            }
            break;

        case 2:
            if(taskId != -1) {
                data[0] = taskId;
            }
            break;
        }
        state = newState;
        updateKind8Overlay(false);
    }

    /**
     * State 1 finishes only while not paused by an energy shortage, moving to 2 with the same
     * task.
     */
    private void updateKind8() {
        switch(state) {
        case 1:
            if(pauseStart == 0L && now() >= timer) {
                setKind8Task(2, data[0]);
            }
            break;

        default:
            break;
        }
        if(!isUnderConstruction() && isOnScreen() && (flags & 9) == 0) {
            reserveKind8Energy();
            flags |= 8;
        }
    }

    private void drawKind8(boolean preview, int xOff, int yOff) {
        drawBody(preview, xOff, yOff);
    }

    /**
     * A paused game shows 15. Otherwise working shows 13, done shows 10 for tag 165 and 9 for the
     * rest, and remains show 5.
     */
    private void updateKind8Overlay(boolean force) {
        if(!force && (flags & 1) != 0) {
            return;
        }
        int overlaySeq = -1;
        if(GameEngine.isPaused()) {
            overlaySeq = 15;
        } else {
            switch(state) {
            case 1:
                overlaySeq = 13;
                break;

            case 2:
                if(definition.hasTag(165)) {
                    overlaySeq = 10;
                } else {
                    overlaySeq = 9;
                }
                break;

            case 3:
                overlaySeq = 5;
                break;

            default:
                break;
            }
        }
        showOverlay(overlaySeq);
    }

    private static boolean canActivateKind8() {
        return true;
    }

    /**
     * Idle shows message 12 to choose a task, away from home a working unit is rushed, done grants
     * the task's item and goes idle, and remains restart.
     */
    private void activateKind8() {
        switch(state) {
        case 0:
            GameEngine.selectedUnit = this;
            GameEngine.setMessageStyle(2);
            GameEngine.showMessage(12);
            break;

        case 1:
            if(!GameEngine.isHomeMap()) {
                rushQuietly();
            }
            break;

        case 2:
            MapEntry task = taskDefinition();
            Entity.grantItems(this, new int[] {
                Entity.itemIdOf(task)
            }, true);
            setKind8State(0);
            break;

        case 3:
            restartKind8();
            break;
        }
    }

    /**
     * Idle kind 8 units act (-1) except in mode 9, where they report no action.
     */
    private int kind8Action() {
        if(state == 1) {
            if(!GameEngine.isHomeMap()) {
                return resourceAction();
            } else {
                return -2;
            }
        }
        if(state == 3) {
            return resourceAction();
        }
        if(state == 2) {
            return resourceAction();
        }
        if(GameEngine.gameMode == 9) {
            return -3;
        } else {
            return -1;
        }
    }

    /**
     * Icon 62 is idle, 63 done, 56 remains, and 2 marks a rushable task away from home.
     */
    private int kind8Icon() {
        switch(state) {
        case 0:
            return 62;

        case 1:
            if(!GameEngine.isHomeMap()) {
                return 2;
            } else {
                return 0;
            }

        case 2:
            return 63;

        case 3:
            return 56;
        }
        return 0;
    }

    /**
     * Only kind 8 units with a task have a task definition; every other unit gets null.
     */
    final MapEntry taskDefinition() {
        if(kind == 8 && data != null && data[0] >= 0) {
            return GameEngine.getDefinition(12, data[0]);
        } else {
            return null;
        }
    }

    private void finishKind8Event() {
        setKind8State(3);
    }

    /**
     * Resumes a stored task in state 1, or goes idle.
     */
    private void restartKind8() {
        if(data[0] != -1) {
            setKind8Task(1, data[0]);
        } else {
            setKind8State(0);
        }
    }

    /**
     * Takes attribute 22 from energy counter 1; releaseKind8Energy gives it back.
     */
    private void reserveKind8Energy() {
        GameEngine.adjustEnergy(1, -definition.attr(22));
    }

    private void releaseKind8Energy() {
        int energy = definition.attr(22);
        GameEngine.adjustEnergy(1, energy);
        Entity.spawnFloatingText(posX, posY + 10, 18448, energy, GameEngine.fontIndex(0), 0, 3, 0, -30, 3);
    }

    private void onKind8Built() {
        GameEngine.statsChanged = false;
        int energy = definition.attr(22);
        Entity.spawnFloatingText(posX, posY + 10, 18449, energy, GameEngine.fontIndex(0), 0, 3, 0, -30, 3);
    }

    private void startKind13() {
        initKind13(0);
    }

    private void initKind13(int newState) {
        applyStats(true);
        setKind13State(newState);
    }

    /**
     * Always forces the overlay refresh, so bit 1 units also update it.
     */
    private void setKind13State(int newState) {
        applyKind13State(newState);
        state = newState;
        updateKind13Overlay(true);
    }

    private void updateKind13() {
        applyKind13State(state);
    }

    /**
     * State 0 applies the stat bonus once at home, guarded by bit 8; state 1 removes it and shows
     * remains.
     */
    private void applyKind13State(int unitState) {
        switch(unitState) {
        case 0:
            if(((flags & 1) == 0) && !isUnderConstruction() && isActiveAtHome() && (flags & 8) == 0) {
                applyKind13Bonus();
                flags |= 8;
            }
            break;

        case 1:
            if(isActiveAtHome() && (flags & 8) != 0) {
                removeKind13Bonus();
                flags &= 0xfffffff7;
            }
            showRemains(unitState);
            break;
        }
    }

    private void drawKind13(boolean preview, int xOff, int yOff) {
        drawBody(preview, xOff, yOff);
    }

    private void updateKind13Overlay(boolean force) {
        if(!force && (flags & 1) != 0) {
            return;
        }
        int overlaySeq = -1;
        switch(state) {
        case 1:
            overlaySeq = 5;
            break;
        }
        showOverlay(overlaySeq);
    }

    private static boolean canActivateKind13() {
        return true;
    }

    private int kind13Action() {
        switch(state) {
        case 1:
            return resourceAction();
        }
        return -3;
    }

    private int kind13Icon() {
        switch(state) {
        case 1:
            return 56;
        }
        return 0;
    }

    private void activateKind13() {
        switch(state) {
        case 1:
            restartKind13();
            break;
        }
    }

    private void finishKind13Event() {
        setKind13State(1);
    }

    private void restartKind13() {
        setKind13State(0);
    }

    /**
     * Adds attribute 23 to the stat named by attribute 22.
     */
    private void applyKind13Bonus() {
        GameEngine.adjustStat(definition.attr(22), definition.attr(23));
    }

    /**
     * Exact reverse of applyKind13Bonus.
     */
    private void removeKind13Bonus() {
        GameEngine.adjustStat(definition.attr(22), -definition.attr(23));
    }
}
