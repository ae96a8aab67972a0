/*
 * A full-screen Canvas that owns the frame loop and keeps all shared game state in static fields:
 * unit and entity tables, the tile grid, resources, items, definitions and the open menu box.
 * initialize builds sprites, definitions, the map and the layout, then starts a loop thread that
 * runs step about every 40 ms and repaints; step, paint, pointer input and saveProgress all
 * synchronize on lock. Taps go through tap, which routes them to the open box, the HUD buttons,
 * the placement cursor or the player's unit. Menus are one box: openBox wraps text into lines, row
 * appends tappable rows with a code, and menuTap acts on the chosen code. Progress is written to a
 * record store and read back before the layout spawns, so saved units take the place of the
 * layout's units.
 */
import java.util.Vector;
import javax.microedition.lcdui.*;

/**
 * The game engine: the canvas, the frame loop and every shared table of the game.
 */
final class GameEngine extends Canvas {
    // ---- lifecycle ----
    static GloftOTSP midlet;
    static Display display;
    /**
     * The single monitor held by step, paint, pointer input, setUp and saveProgress.
     */
    static final Object lock = new Object();
    /**
     * The loop thread keeps running only while this field still refers to it, so setting it to
     * null or to a new thread ends the old loop after its current frame.
     */
    private static volatile Thread loop;
    static int state;
    static int fileDescriptor;
    static HttpRequest network;
    static volatile boolean running;
    /**
     * Set by showScreen and setScreen; setMenu(6) shows a one-time box while it is 2 and then sets
     * it back to 0.
     */
    static int screen;

    GameEngine(GloftOTSP midlet, Display display) {
        GameEngine.midlet = midlet;
        GameEngine.display = display;
        // Stored as Object and cast to Font wherever it is measured or drawn.
        textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        setFullScreenMode(true);
        display.setCurrent(this);
    }

    void initialize() {
        // setUp runs before startLoop, so the first step already finds the tables, definitions and
        // map filled.
        synchronized(lock) {
            setUp();
        }
        startLoop();
        running = true;
        new Thread(new PeriodicTicker()).start();
    }

    private void setUp() {
        // 128 sheets cover fontIndex, which uses indices 120 and up.
        sprites = new SpriteSheet[128];
        for(int i = 0; i < sprites.length; i++) {
            sprites[i] = new SpriteSheet(i);
        }
        // Definitions come first because getDefinition, spawnLayout and restoreProgress look them
        // up.
        loadDefinitions();
        GameUnit.initCounters();
        // The 25 x 14 grid and its path finder exist before any unit is spawned into it.
        buildMap(25, 14);
        String v = midlet.getAppProperty("MIDlet-Version");
        String g = midlet.getAppProperty("GGID");
        tracker = new EventTracker(midlet, v != null ? v : "1.0.0", g != null ? g : "0");
        network = new HttpRequest();
        // restoreProgress runs first and answers whether a save was read; spawnLayout then skips
        // its U lines.
        spawnLayout(restoreProgress());
        // Linking runs once every unit, saved or laid out, exists.
        GameUnit.linkAllFences();
        GameUnit.linkAllHedges();
        GameUnit.linkAllWalls();
        // 16 is the in-play state that showScreen(0) and endLevel also return to.
        state = 16;
    }

    void resume() {
        startLoop();
    }

    void pause() {
        // Clearing loop stops the frame thread after its current frame; resume starts a fresh one
        // through startLoop.
        loop = null;
        if(tracker != null) {
            tracker.onExit();
        }
    }

    static void shutdown() {
        running = false;
        loop = null;
        if(tracker != null) {
            tracker.onExit();
        }
    }

    // Unit upkeep runs in the frame loop (deliverCommands -> tickUnits).
    static void tick() {
        // Unit upkeep is not done here; this only advances the tracker by 1000.
        if(tracker != null) {
            tracker.update(1000);
        }
    }

    private void startLoop() {
        // A loop already set is kept, so resume during play does not start a second thread.
        if(loop != null) {
            return;
        }
        loop = new Thread() {
            public void run() {
                frames(this);
            }
        };
        loop.start();
    }

    // Runs until pause/shutdown clear loop or a new loop replaces this one.
    private void frames(Thread self) {
        // last starts at the loop's start, so the first step gets a dt near 0.
        long last = System.currentTimeMillis();
        while(loop == self) {
            long now = System.currentTimeMillis();
            int dt = (int)(now - last);
            last = now;
            synchronized(lock) {
                // dt is capped at 500 ms, so after a long stall units advance at most half a
                // second in one step.
                step(dt > 500 ? 500 : dt);
            }
            // Repainting happens outside lock: paint takes lock itself, and serviceRepaints waits
            // for it, which could never finish if this thread still held the monitor.
            repaint();
            serviceRepaints();
            // The frame aims at 40 ms in all: a frame that took 28 ms sleeps 12 ms, and one that
            // took 60 ms still sleeps 5 ms.
            long wait = 40 - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch(InterruptedException e) {
            }
        }
    }

    static void step(int dt) {
        // Commands are delivered before the updates, so units act on a command in the frame it
        // arrives.
        deliverCommands();
        for(int i = 0; i < units.length; i++) {
            if(units[i] != null) {
                units[i].update(dt);
            }
        }
        for(int i = 0; i < entities.length; i++) {
            if(entities[i] != null) {
                entities[i].update(dt);
            }
        }
        // pairFrames > 2 gives the pen command a few frames to reach the player before the end is
        // checked; pairing ends once the pen has a partner or the player has no command.
        if(pairPen != null && ++pairFrames > 2 && (pairPen.partner != null || player.command == null)) {
            endPairPanel();
        }
        // The shortage line only lives for one frame, so it joins a message only when showMessage
        // runs in that same frame.
        shortage = null;
        // Hints expire 3 s after showHint and bubbles 2 s after showBubble; each is checked once
        // per frame.
        if(hintText != null && currentTime() > hintUntil) {
            hintText = null;
        }
        if(bubbleEntity != null && currentTime() > bubbleUntil) {
            bubbleEntity = null;
        }
    }

    // ---- layout, texts ----
    // The lines of a resource, without blank and `#` lines.
    static String[] readLines(String name) {
        String text = readResource(name);
        Vector v = new Vector();
        // Lines are split on '\n'; trim also removes a trailing '\r', so files with CRLF line ends
        // read the same.
        for(int start = 0, end; start < text.length(); start = end + 1) {
            end = text.indexOf('\n', start);
            end = end < 0 ? text.length() : end;
            // A missing resource reads as "" and gives an empty array.
            String line = text.substring(start, end).trim();
            if(line.length() > 0 && line.charAt(0) != '#') {
                v.addElement(line);
            }
        }
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    static int[] parseInts(String s, int from) {
        Vector v = new Vector();
        int i = from;
        // Only spaces separate values: "3  12 -4" gives {3, 12, -4}, runs of spaces give no empty
        // values, and a non-numeric token makes Integer.parseInt throw.
        while(i < s.length()) {
            while(i < s.length() && s.charAt(i) == ' ') {
                i++;
            }
            int j = i;
            while(j < s.length() && s.charAt(j) != ' ') {
                j++;
            }
            if(j > i) {
                v.addElement(s.substring(i, j));
            }
            i = j;
        }
        int[] out = new int[v.size()];
        for(int k = 0; k < out.length; k++) {
            out[k] = Integer.parseInt((String)v.elementAt(k));
        }
        return out;
    }

    private static java.util.Hashtable texts;

    static String getText(int id) {
        // The table is loaded on the first call only; later edits to texts.txt are not read again.
        if(texts == null) {
            texts = new java.util.Hashtable();
            String[] lines = readLines("/texts.txt");
            for(int i = 0; i < lines.length; i++) {
                int sp = lines[i].indexOf(' ');
                // Each line is an id, one space and the text; a line without a space is skipped,
                // and a non-numeric id makes parseInt throw.
                if(sp > 0) {
                    texts.put(new Integer(Integer.parseInt(lines[i].substring(0, sp))), lines[i].substring(sp + 1).trim());
                }
            }
        }
        String s = (String)texts.get(new Integer(id));
        // A missing text is shown as its id, e.g. "#105", and nameOf checks for that '#'.
        return s != null ? s : "#" + id;
    }

    // A definition's name is the text attr(0) names.
    static String nameOf(MapEntry e) {
        String s = getText(e.attr(0));
        // With no name text the definition shows its key, e.g. "#12/7".
        return s.charAt(0) != '#' ? s : "#" + e.table + "/" + e.id;
    }

    // layout.txt (its first lines tell the format); units restored from a save replace its U lines.
    private static void spawnLayout(boolean restored) {
        String[] lines = readLines("/layout.txt");
        GameUnit last = null;
        for(int i = 0; i < lines.length; i++) {
            // The first character picks the line kind and the numbers after it are parsed from
            // index 1.
            char k = lines[i].charAt(0);
            int[] a = parseInts(lines[i], 1);
            if(k == 'U' && !restored) {
                // Tile columns and rows are turned into pixels with TILE: a[2] = 3 places the unit
                // at x 96.
                GameUnit u = GameUnit.spawnByCode(Entity.nextId(), a[2] * TILE, a[3] * TILE, a[0], a[1], a[4], false);
                // Pairing depends on line order: a kind-2 unit is paired with the tag-168 unit
                // spawned on the line right before it.
                if(u != null && u.kind == 2 && last != null && last.definition.hasTag(168)) {
                    last.pairWith(u);
                }
                last = u;
            } else if(k == 'P') {
                // P, V and A lines are applied even when a save was restored, so the player,
                // visitors and animals always come from the layout.
                player = MobileUnit.create(Entity.nextId(), 0, a[0] * TILE, a[1] * TILE, new int[] {-1, -1, -1, -1, 900});
            } else if(k == 'V') {
                // The visitor's first value goes into the fifth data entry, where the player gets
                // 900; a fourth value names a table-14 target.
                MobileUnit v = MobileUnit.create(Entity.nextId(), 1, a[1] * TILE, a[2] * TILE, new int[] {-1, -1, -1, -1, a[0]});
                if(v != null && a.length > 3) {
                    v.setTarget(getDefinition(14, a[3]));
                }
            } else if(k == 'A') {
                // a[0] is the table-15 definition and a[1], a[2] the tile.
                new Projectile(0, a[1] * TILE, a[2] * TILE, getDefinition(15, a[0]));
            }
        }
    }

    // ---- saved progress ----
    private static final String SAVE = "otsp-save";

    static void saveProgress() {
        synchronized(lock) {
            writeSave();
        }
    }

    private static void writeSave() {
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
            // The record is a time, a unit count, one record per unit, the usage array and the
            // items, in exactly the order restoreProgress reads them.
            out.writeLong(currentTime());
            int n = 0;
            for(int i = 0; i < units.length; i++) {
                // The count must use the same test as the loop below, units with flag 1 clear, or
                // restoreProgress would read past or short of the unit records.
                if(units[i] != null && (units[i].flags & 1) == 0) {
                    n++;
                }
            }
            out.writeInt(n);
            for(int i = 0; i < units.length; i++) {
                GameUnit u = units[i];
                if(u == null || (u.flags & 1) != 0) {
                    continue;
                }
                // The unit's own slot is stored so partner links, saved as slots, can be matched
                // again.
                out.writeInt(i);
                out.writeInt(u.definition.table);
                out.writeInt(u.definition.id);
                out.writeInt(u.id);
                out.writeInt(u.posX);
                out.writeInt(u.posY);
                out.writeInt(u.state);
                out.writeLong(u.timer);
                out.writeLong(u.pauseStart);
                out.writeInt(u.direction);
                out.writeInt(u.flags);
                // -1 marks a unit without a partner.
                out.writeInt(u.partner != null ? u.partner.slot : -1);
                // A length of -1 tells restoreProgress that data was null rather than empty.
                int len = u.data != null ? u.data.length : -1;
                out.writeInt(len);
                for(int j = 0; j < len; j++) {
                    out.writeInt(u.data[j]);
                }
            }
            // usage is written without a count; restoreProgress reads usage.length values, so the
            // array must keep its length between save and load.
            for(int i = 0; i < usage.length; i++) {
                out.writeInt(usage[i]);
            }
            n = 0;
            for(int i = 0; i < items.length; i++) {
                n += items[i] != null ? 1 : 0;
            }
            out.writeInt(n);
            for(int i = 0; i < items.length; i++) {
                if(items[i] != null) {
                    out.writeInt(items[i].table);
                    out.writeInt(items[i].id);
                    out.writeInt(itemCounts[i]);
                }
            }
            byte[] b = bytes.toByteArray();
            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(SAVE, true);
            // The store holds one record; the first record added to a store gets id 1, so later
            // saves overwrite it with setRecord(1, ...).
            if(rs.getNumRecords() == 0) {
                rs.addRecord(b, 0, b.length);
            } else {
                rs.setRecord(1, b, 0, b.length);
            }
            rs.closeRecordStore();
        } catch(Exception e) {
            // A failed write is only printed, so whatever record the store held before stays.
            e.printStackTrace();
        }
    }

    // Units come back in their saved state; their timers are wall-clock times, so they kept running.
    private static boolean restoreProgress() {
        byte[] b;
        try {
            // Opening with create false throws when no store exists, which counts as no save.
            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(SAVE, false);
            b = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            rs.closeRecordStore();
        } catch(Exception e) {
            return false;
        }
        if(b == null) {
            return false;
        }
        try {
            java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(b));
            // The saved time is read only to keep the stream aligned.
            in.readLong();
            int n = in.readInt();
            // Indexed by the saved slot, so partner values can be resolved after every unit
            // exists.
            GameUnit[] bySlot = new GameUnit[units.length];
            int[] partners = new int[units.length];
            for(int k = 0; k < n; k++) {
                int slot = in.readInt();
                MapEntry def = getDefinition(in.readInt(), in.readInt());
                int id = in.readInt();
                int x = in.readInt();
                int y = in.readInt();
                int st = in.readInt();
                long timer = in.readLong();
                long pause = in.readLong();
                int dir = in.readInt();
                int flags = in.readInt();
                int partner = in.readInt();
                int len = in.readInt();
                // The data is read even for a definition that no longer exists, so the next record
                // starts at the right byte.
                int[] data = len >= 0 ? new int[len] : null;
                for(int j = 0; j < len; j++) {
                    data[j] = in.readInt();
                }
                if(def == null) {
                    continue;
                }
                // spawnWith gets the saved id and state; the timers are set afterwards and keep
                // their wall-clock values.
                GameUnit u = GameUnit.spawnWith(id, x, y, def, st, false);
                u.timer = timer;
                u.pauseStart = pause;
                u.direction = dir;
                // Bit 8 (energy counted) is the fresh spawn's; linked kinds keep their new handle.
                // A unit saved without its energy (bit 8 clear, or suspended: 0x100) gives back
                // what the spawn counted.
                boolean release = u.isProducing() && ((flags & 8) == 0 || (flags & 0x100) != 0);
                if(release) {
                    u.releaseProduction();
                }
                // Flags come from the save except flags 1 and 8; flag 8 is the saved one if
                // production was released, else the fresh spawn's. Example: saved flags 0 on a
                // producing unit releases, and 0 & 8 leaves flag 8 clear.
                u.flags = flags & ~9 | (release ? flags : u.flags) & 8;
                // Units with tag 167, 175 or a wall tag keep the data of their fresh spawn.
                if(data != null && !def.hasTag(167) && !def.hasTag(175) && !def.hasAnyTag(GameUnit.WALL_TAGS)) {
                    u.data = data;
                    // A kind-0 unit whose energy is counted re-adds its level's energy, since its
                    // level comes from the restored data.
                    if(u.kind == 0 && (u.flags & 8) != 0) {
                        u.addLevelEnergy();
                    }
                }
                bySlot[slot] = u;
                partners[slot] = partner;
            }
            // Partners are linked in a second pass because a partner may sit in a later slot than
            // the unit that names it.
            for(int i = 0; i < bySlot.length; i++) {
                if(bySlot[i] != null && partners[i] >= 0) {
                    bySlot[i].partner = bySlot[partners[i]];
                }
                // The overlays follow the restored pause and energy balance.
                if(bySlot[i] != null) {
                    bySlot[i].updateOverlay(true);
                }
            }
            // Resources are read after the units and items last, matching writeSave's order.
            for(int i = 0; i < usage.length; i++) {
                usage[i] = in.readInt();
            }
            // addItem ignores a null definition, so an item whose definition no longer exists is
            // dropped.
            for(int i = 0, m = in.readInt(); i < m; i++) {
                addItem(getDefinition(in.readInt(), in.readInt()), in.readInt());
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return true;
    }
    // ---- paint ----
    static final int TILE = 32;
    static final int HUD = 32;

    protected void paint(Graphics g) {
        synchronized(lock) {
            // Static draw helpers such as drawHighlight and Entity.drawSprite use this Graphics,
            // so it must be set before anything is drawn.
            graphics = g;
            g.setClip(0, 0, 800, 480);
            g.setFont((Font)textFont);
            g.setColor(0x203018);
            g.fillRect(0, 0, 800, 480);
            // Before setUp fills sprites only the background is painted.
            if(sprites == null) {
                return;
            }
            drawMap(g);
            boolean placing = isPlacing();
            // Units are drawn row by row of their bottom edge, top to bottom, so a unit lower on
            // the map covers those behind it; within one row, slot order decides.
            for(int r = -1; r <= mapHeight; r++) {
                for(int i = 0; i < units.length; i++) {
                    GameUnit u = units[i];
                    // The unit under the placement cursor is left out here and drawn after all
                    // others, so it is always on top.
                    if(u != null && !(placing && u == selectedUnit) && bottomRow(u, r)) {
                        u.draw(false);
                    }
                }
            }
            if(placing && selectedUnit != null) {
                selectedUnit.draw(false);
            }
            // Mobile units come after every building, so they are never covered by one.
            for(int i = 0; i < mobileUnits.length; i++) {
                if(mobileUnits[i] != null) {
                    mobileUnits[i].draw();
                }
            }
            if(player != null) {
                player.drawCommand();
            }
            for(int i = 0; i < projectiles.length; i++) {
                if(projectiles[i] != null) {
                    projectiles[i].updatePosition();
                }
            }
            for(int i = 0; i < entities.length; i++) {
                Entity e = entities[i];
                // The entity table also holds the mobile units and projectiles (registerEntity),
                // so those are excluded here.
                if(e != null && !(e instanceof MobileUnit) && !(e instanceof Projectile)) {
                    e.draw();
                }
            }
            // The full clip is restored before the HUD and boxes, whatever clip the unit drawing
            // left behind.
            g.setClip(0, 0, 800, 480);
            drawHud(g);
            if(bubbleEntity != null) {
                // The bubble's bottom edge sits 20 px above the entity's top-left, centred on its
                // tile.
                drawBox(g, bubbleEntity.screenX + 16, bubbleEntity.screenY - 20, getText(bubbleId), 0xFFFFFF);
            }
            if(hintText != null) {
                drawBox(g, 400, 450, hintText, 0xFFF0A0);
            }
            if(menu != 0) {
                drawMenu(g);
            }
        }
    }

    // Rows -1 and mapHeight take units partly off the map.
    private static boolean bottomRow(GameUnit u, int r) {
        // Bottom row is top row plus height minus one: a unit at y 64 (row 2) with attr(12) 3 ends
        // on row 4.
        int b = toRow(u.posX, u.posY) + u.definition.attr(12) - 1;
        // Units whose bottom row lies above -1 are drawn in pass -1 and those below mapHeight in
        // the last pass, so each unit is drawn exactly once.
        return b == r || r == -1 && b < -1 || r == mapHeight && b > mapHeight;
    }

    private static void drawMap(Graphics g) {
        for(int r = 0; r < mapHeight; r++) {
            for(int c = 0; c < mapWidth; c++) {
                // Flags are read through tileFlags, so they are in 0..255 even though the grid
                // stores signed bytes.
                int f = tileFlags(c, r);
                // Neighbouring tiles alternate between two shades, giving a checkerboard.
                int col = ((c + r) & 1) == 0 ? 0x5C9E3E : 0x56973A;
                // Flag 4 gets its own colour and wins over flags 0x23, which only darken the
                // checker colour by a fixed amount per channel.
                if((f & 4) != 0) {
                    col = 0x8C8C5C;
                } else if((f & 0x23) != 0) {
                    col -= 0x0C0C06;
                }
                g.setColor(col);
                g.fillRect(c * TILE, HUD + r * TILE, TILE, TILE);
            }
        }
    }

    // Coins, cash, xp, goods (of the storage), timber, energy balance; action points when they count.
    private static void drawHud(Graphics g) {
        g.setColor(0x202830);
        g.fillRect(0, 0, 800, HUD);
        g.setColor(0xFFFFFF);
        int x = 6;
        // Seven fields, i 0 to 6; field 6 shows the energy balance, deficit[1], not a resource.
        for(int i = 0; i <= 6; i++) {
            String s = i == 6 ? formatAmount(deficit[1], numberFormat) : formatAmount(getResource(i), numberFormat);
            // Goods also show their limit, e.g. "120/200".
            if(i == 3) {
                s += "/" + capacity[3];
            }
            // Field 5 is left out unless checkResources is set; its label is text 190 + i, like
            // the others.
            if(i != 5 || checkResources) {
                s = getText(190 + i) + " " + s;
                g.drawString(s, x, 8, Graphics.TOP | Graphics.LEFT);
                // Each field starts 14 px after the previous one, so the HUD width depends on the
                // font and the values.
                x += ((Font)textFont).stringWidth(s) + 14;
            }
        }
        // The right-hand button areas match tap: x >= 704 is the first button and 608..703 the
        // second; in placement modes only the first (text 109) is shown.
        boolean busy = gameMode == 1 || gameMode == 2 || gameMode == 16;
        for(int i = 0; i < (busy ? 1 : 2); i++) {
            g.setColor(0x405060);
            g.fillRect(704 - i * 96, 2, 92, 28);
            g.setColor(0xFFFFFF);
            g.drawString(getText(busy ? 109 : i == 0 ? 180 : 102), 750 - i * 96, 8, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // A small centred text box at screen (cx, y).
    private static void drawBox(Graphics g, int cx, int y, String s, int bg) {
        Font f = (Font)textFont;
        int w = f.stringWidth(s) + 12;
        // The box is clamped inside the 800 px width: with w 100 and cx 20, x becomes 0; y is the
        // box's bottom edge.
        int x = Math.max(0, Math.min(800 - w, cx - w / 2));
        g.setColor(bg);
        g.fillRect(x, y - f.getHeight() - 4, w, f.getHeight() + 4);
        g.setColor(0x202020);
        g.drawRect(x, y - f.getHeight() - 4, w - 1, f.getHeight() + 3);
        g.drawString(s, x + 6, y - 2, Graphics.BOTTOM | Graphics.LEFT);
    }

    // ---- input ----
    protected void pointerPressed(int x, int y) {
        synchronized(lock) {
            tap(x, y);
        }
    }

    protected void pointerDragged(int x, int y) {
        synchronized(lock) {
            // A drag only moves the placement cursor, and only below the HUD with no box open.
            if(menu == 0 && isPlacing() && y >= HUD) {
                moveCursor(x, y);
            }
        }
    }

    static void tap(int x, int y) {
        if(menu != 0) {
            menuTap(x, y);
            return;
        }
        // The HUD strip takes taps before the map; placement and mode 2 are checked before mode 0,
        // so the same right-hand button cancels or leaves instead of opening the shop.
        if(y < HUD) {
            if(isPlacing() && x >= 704) {
                cancelPlacement();
            } else if(gameMode == 2 && x >= 704) {
                gameMode = 0;
            } else if(gameMode == 0 && x >= 704) {
                openShop(0);
            } else if(gameMode == 0 && x >= 608) {
                selectedUnit = null;
                gameMode = 2;
            }
            return;
        }
        // Screen points become world points here, so the HUD offset is removed before any
        // footprint test.
        int wx = Entity.toWorldX(x);
        int wy = Entity.toWorldY(y);
        // Mode 2 without a selected unit: a tap opens the unit menu (move, store, sell), or leaves the mode.
        if(gameMode == 2 && selectedUnit == null) {
            GameUnit u = unitAt(wx, wy);
            if(u != null) {
                selectedUnit = u;
                gameMode = 0;
                setMenu(6);
            } else {
                gameMode = 0;
            }
            return;
        }
        if(isPlacing()) {
            // A tap inside the moving unit's footprint confirms; a tap anywhere else moves the
            // footprint there.
            if(inFootprint(selectedUnit, wx, wy)) {
                confirmPlacement();
            } else {
                moveCursor(x, y);
            }
            return;
        }
        if(player == null) {
            return;
        }
        // A targetable projectile on the tapped tile comes before any unit and before walking.
        for(int i = 0; i < projectiles.length; i++) {
            Projectile p = projectiles[i];
            if(p != null && p.isTargetable() && onTile(p, wx, wy)) {
                player.defendAgainstProjectile(p, 0);
                return;
            }
        }
        GameUnit hit = unitAt(wx, wy);
        if(hit != null) {
            // kind5Action reads selectedUnit when a pen is tapped outside pairing.
            selectedUnit = hit;
            hit.onClick();
        } else {
            // A tap on no unit sends the player walking to that point.
            player.moveToScreenPoint(x, y);
        }
    }

    // Of overlapping units the one drawn last (lowest bottom row, then latest slot) is hit.
    private static GameUnit unitAt(int wx, int wy) {
        GameUnit hit = null;
        for(int i = 0; i < units.length; i++) {
            GameUnit u = units[i];
            // Units with flag 1 cannot be tapped; the >= lets a later slot win a tie on the bottom
            // edge.
            if(u != null && (u.flags & 1) == 0 && inFootprint(u, wx, wy)
                    && (hit == null || u.posY + u.definition.attr(12) * TILE >= hit.posY + hit.definition.attr(12) * TILE)) {
                hit = u;
            }
        }
        return hit;
    }

    private static boolean inFootprint(GameUnit u, int wx, int wy) {
        // A width or height attribute of 0 still counts as one tile.
        return wx >= u.posX && wy >= u.posY && wx < u.posX + Math.max(1, u.definition.attr(13)) * TILE
            && wy < u.posY + Math.max(1, u.definition.attr(12)) * TILE;
    }

    private static boolean onTile(Entity e, int wx, int wy) {
        // Compares tiles, not pixels, so any point in the entity's tile counts.
        return toCol(wx, wy) == toCol(e.posX, e.posY) && toRow(wx, wy) == toRow(e.posX, e.posY);
    }

    // ---- placement: gameMode 1 (bought), 2 (moved), 16 (from the items) ----
    private static int placePrice;
    /**
     * placePrice in placeRes is charged only when a bought unit (mode 1) is confirmed.
     */
    private static int placeRes;
    /**
     * Where a moved unit stood; cancelPlacement puts it back there.
     */
    private static int fromX;
    private static int fromY;

    static boolean isPlacing() {
        return selectedUnit != null && (gameMode == 1 || gameMode == 2 || gameMode == 16);
    }

    // The footprint's top-left tile goes under the pointer, kept on the map.
    private static void moveCursor(int x, int y) {
        GameUnit u = selectedUnit;
        // The footprint is kept on the map: with mapWidth 25 and a width of 3, a pointer on column
        // 24 gives column 22.
        int c = Math.max(0, Math.min(mapWidth - u.definition.attr(13), toCol(Entity.toWorldX(x), Entity.toWorldY(y))));
        int r = Math.max(0, Math.min(mapHeight - u.definition.attr(12), toRow(Entity.toWorldX(x), Entity.toWorldY(y))));
        cursorX = tileToWorldX(c, r);
        cursorY = tileToWorldY(c, r);
        u.setPosition(cursorX, cursorY);
    }

    private static void beginPlacement(MapEntry def, int mode, int price, int res) {
        closeMenus();
        // Placement starts centred: a width of 3 on 25 columns starts at column 11.
        int c = (mapWidth - def.attr(13)) / 2;
        int r = (mapHeight - def.attr(12)) / 2;
        cursorX = tileToWorldX(c, r);
        cursorY = tileToWorldY(c, r);
        // The preview unit exists as selectedUnit from now on, and cancelPlacement must remove it
        // if the placement is dropped.
        selectedUnit = GameUnit.spawnWith(Entity.nextId(), cursorX, cursorY, def, -1, true);
        placePrice = price;
        placeRes = res;
        gameMode = mode;
    }

    static void beginMove(GameUnit u) {
        closeMenus();
        // The unit is unlinked and its own footprint flags cleared, so canPlace does not reject
        // the spot it stands on.
        u.unlink();
        clearTileFlags(toCol(u.posX, u.posY), toRow(u.posX, u.posY), u.definition.attr(13), u.definition.attr(12), 0x23);
        fromX = cursorX = u.posX;
        fromY = cursorY = u.posY;
        selectedUnit = u;
        gameMode = 2;
    }

    static void confirmPlacement() {
        GameUnit u = selectedUnit;
        // On a blocked spot hint 14 is shown and placement continues.
        if(!canPlace(u)) {
            showHint(14, false);
            return;
        }
        // A moved unit only marks its footprint again; no price is charged.
        if(gameMode == 2) {
            u.markFootprint(true);
            // link() refreshes kind-3 neighbours at cursorX/cursorY: the old spot.
            cursorX = fromX;
            cursorY = fromY;
        } else {
            // If pay fails it shows the shortage, and the unit stays in placement mode.
            if(gameMode == 1 && !pay(placePrice, placeRes)) {
                return;
            }
            int k = u.kind;
            // Bought units of kinds 0, 1 and 8 are reset with 11000; other kinds, and units placed
            // from the items, get -1.
            u.reset(u.posX, u.posY, gameMode == 1 && (k == 0 || k == 1 || k == 8) ? 11000 : -1, false);
        }
        // Linking runs once the final position and footprint are set.
        u.link();
        selectedUnit = null;
        gameMode = 0;
    }

    static void cancelPlacement() {
        GameUnit u = selectedUnit;
        // A cancelled move returns the unit to where it stood, marks its footprint and links it
        // again, as if it had never been picked up.
        if(gameMode == 2) {
            u.setPosition(fromX, fromY);
            u.markFootprint(true);
            cursorX = fromX;
            cursorY = fromY;
            u.link();
        } else {
            // A bought or stored unit's preview is removed; a bought one was not yet charged.
            u.remove(false, false);
            // A unit from the items gives back the item PLACE_ITEM consumed.
            if(gameMode == 16) {
                addItem(u.definition, 1);
            }
        }
        selectedUnit = null;
        gameMode = 0;
    }

    // Charges coins (0) or cash (1), or shows the shortage and answers false.
    static boolean pay(int price, int res) {
        // Example: 40 coins held and a price of 50 shows text 18 with the coin label and 50, and
        // nothing is charged.
        if(getResource(res) < price) {
            showMessageText(getText(18) + "\n" + getText(190 + res) + ": " + price);
            return false;
        }
        // changeResource clamps at 0, but after the check above the result here is never negative.
        changeResource(res, -price);
        return true;
    }
    // ---- menus, dialogs, messages: a box of text lines and tappable rows ----
    static GameUnit selectedUnit;
    static Entity selectedEntity;
    static int dialogKind;
    static int menu;
    static int messageStyle;
    /**
     * The wrapped text lines of the open box; closeMenus empties them.
     */
    private static String[] boxLines = new String[0];
    /**
     * rowText, rowCode and rowEntry are parallel, one entry per row, up to 24 rows.
     */
    private static String[] rowText = new String[24];
    private static int[] rowCode = new int[24];
    private static MapEntry[] rowEntry = new MapEntry[24];
    private static int rows;
    /**
     * A resource line waiting to be appended to the next message; step clears it each frame.
     */
    private static String shortage;
    /**
     * The pen being paired; step ends the pairing through endPairPanel.
     */
    private static GameUnit pairPen;
    /**
     * Frames since startPairing, so step waits before checking the end of pairing.
     */
    private static int pairFrames;
    private static String hintText;
    private static long hintUntil;
    private static Entity bubbleEntity;
    private static int bubbleId;
    private static long bubbleUntil;
    /**
     * Box width; text wraps at BOX_W - 20 and rows share that inner width.
     */
    private static final int BOX_W = 600;
    private static final int ROW_H = 32;
    private static final int CLOSE = 0, RUSH = 1, UPGRADE = 2, UPGRADE_TOKENS = 3, MOVE = 4, STORE = 5, SELL = 6,
        PAY_CURRENCY = 7, USE_ITEM = 8, COLLECT = 9, SMS = 10, BUY = 11, PLACE_ITEM = 12, PAIR = 13, TASK = 14,
        CASH_SHOP = 15;

    private static void openBox(int id, String text) {
        menu = id;
        // Rows are reset with the text, so callers add the box's rows after openBox.
        rows = 0;
        Font f = (Font)textFont;
        Vector v = new Vector();
        StringBuffer line = new StringBuffer();
        int i = 0;
        // Words are cut at a space or newline, whichever comes first; a word wider than the box
        // still gets a line of its own.
        while(i < text.length()) {
            int j = text.indexOf(' ', i);
            int nl = text.indexOf('\n', i);
            if(j < 0 || nl >= 0 && nl < j) {
                j = nl;
            }
            if(j < 0) {
                j = text.length();
            }
            String w = text.substring(i, j);
            // A word that would pass the 580 px inner width starts a new line.
            if(line.length() > 0 && f.stringWidth(line.toString() + " " + w) > BOX_W - 20) {
                v.addElement(line.toString());
                line.setLength(0);
            }
            line.append(line.length() > 0 ? " " : "").append(w);
            // A newline ends the line even when it is short; two newlines in a row give an empty
            // line.
            if(j < text.length() && text.charAt(j) == '\n') {
                v.addElement(line.toString());
                line.setLength(0);
            }
            i = j + 1;
        }
        if(line.length() > 0) {
            v.addElement(line.toString());
        }
        boxLines = new String[v.size()];
        v.copyInto(boxLines);
    }

    private static void row(String text, int code, MapEntry e) {
        // Rows past the 24th are dropped without notice.
        if(rows < rowText.length) {
            rowText[rows] = text;
            rowCode[rows] = code;
            rowEntry[rows] = e;
            rows++;
        }
    }

    // More than 7 rows are laid out in two columns.
    private static int cols() {
        return rows > 7 ? 2 : 1;
    }

    private static int boxHeight() {
        // Rows fill whole lines: 9 rows in 2 columns take 5 lines, 160 px, plus the text lines and
        // 16 px of margin.
        return boxLines.length * ((Font)textFont).getHeight() + (rows + cols() - 1) / cols() * ROW_H + 16;
    }

    private static int boxTop() {
        // The box is centred in the area below the HUD but never starts above it: a 200 px box
        // starts at y 156.
        return Math.max(HUD, (480 + HUD - boxHeight()) / 2);
    }

    private static int rowsTop() {
        return boxTop() + 8 + boxLines.length * ((Font)textFont).getHeight();
    }

    private static void drawMenu(Graphics g) {
        int lh = ((Font)textFont).getHeight();
        int x = (800 - BOX_W) / 2;
        int y = boxTop();
        int rw = (BOX_W - 20) / cols();
        // Message style 2 (setMessageStyle) gives the box a different background.
        g.setColor(messageStyle == 2 ? 0x303848 : 0x283828);
        g.fillRect(x, y, BOX_W, boxHeight());
        g.setColor(0xE0E0E0);
        g.drawRect(x, y, BOX_W - 1, boxHeight() - 1);
        for(int i = 0; i < boxLines.length; i++) {
            g.drawString(boxLines[i], 400, y + 8 + i * lh, Graphics.TOP | Graphics.HCENTER);
        }
        for(int i = 0; i < rows; i++) {
            // Rows run left to right, then down: in two columns row 3 is the second column of the
            // second line.
            int rx = x + 10 + i % cols() * rw;
            int ry = rowsTop() + i / cols() * ROW_H;
            g.setColor(0x506078);
            g.fillRect(rx + 2, ry + 2, rw - 4, ROW_H - 4);
            g.setColor(0xFFFFFF);
            g.drawString(rowText[i], rx + rw / 2, ry + (ROW_H - lh) / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // A tap on a row answers it, a tap outside the box closes it.
    private static void menuTap(int x, int y) {
        int bx = (800 - BOX_W) / 2;
        if(x < bx || x >= bx + BOX_W || y < boxTop() || y >= boxTop() + boxHeight()) {
            closeMenus();
            return;
        }
        // The column comes from the x offset inside the row area: with 2 columns, x = bx + 310
        // gives (300 * 2) / 580 = 1.
        int c = (x - bx - 10) * cols() / (BOX_W - 20);
        int i = y >= rowsTop() && c >= 0 && c < cols() ? (y - rowsTop()) / ROW_H * cols() + c : -1;
        // Taps inside the box but off a row, such as on the text lines, keep the box open.
        if(i < 0 || i >= rows) {
            return;
        }
        // Code, entry and unit are read before closeMenus and the action, since an action that
        // opens a new box overwrites the row arrays.
        int code = rowCode[i];
        MapEntry e = rowEntry[i];
        GameUnit u = selectedUnit;
        // The box is closed first so the chosen action can open its own box or start placement.
        closeMenus();
        switch(code) {
        case RUSH:
            // The cost is compared to resource 1 here; rush(true) then does the charging.
            if(getResource(1) < u.rushCost()) {
                showMessageText(getText(18));
            } else {
                u.rush(true);
            }
            break;
        case UPGRADE:
        case UPGRADE_TOKENS:
            // UPGRADE pays coins (resource 0), UPGRADE_TOKENS pays cash (resource 1); the level
            // rises only after a successful payment.
            if(code == UPGRADE ? pay(u.upgradeCost(), 0) : pay(u.upgradeCostTokens(), 1)) {
                u.levelUp();
            }
            break;
        case MOVE:
            beginMove(u);
            break;
        case STORE:
        case SELL:
            if(code == STORE) {
                addItem(u.definition, 1);
            } else {
                // Selling pays the coin value of attr(2) as sellPrice computes it.
                changeResource(0, u.sellPrice(u.definition.attr(2)));
            }
            // Production counted for the unit is given back before it leaves the map.
            if(u.isProducing()) {
                u.releaseProduction();
            }
            // A pen animal leaves its pen idle, as GameUnit.activateKind2 does when it is collected.
            if(u.kind == 2 && u.partner != null) {
                u.partner.setPairState(0);
            }
            u.unlink();
            u.remove(true, true);
            selectedUnit = null;
            break;
        case PAY_CURRENCY:
            if(getResource(1) < 1) {
                showMessageText(getText(18));
                break;
            }
            // fall through
        case USE_ITEM:
            // Bit 2 confirms the choice, bit 1 pays with cash, else the active item (GameUnit.updateWith).
            if(e != null) {
                // USE_ITEM rows carry their item; PAY_CURRENCY rows carry none and leave
                // activeItem as it was.
                activeItem = e;
            }
            // Priority 3 for paying with cash, 2 for using the active item.
            player.defendWithPriority(u, code == PAY_CURRENCY ? 3 : 2);
            break;
        case COLLECT:
            u.collectDrops();
            player.defendWithPriority(u, 2);
            break;
        case SMS:
            // The SMS row asks PaySms for one unit of the cash label; a refusal opens a message
            // box.
            if(!PaySms.buy(getText(191), 1)) {
                showMessageText(getText(108) + ": " + getText(191) + "\n" + NOT_PAID);
            }
            break;
        case BUY:
            // Table 12 entries are items and go straight into the inventory once paid; everything
            // else starts a placement that charges on confirm.
            if(e.table == 12) {
                if(pay(e.attr(shopRes == 0 ? 2 : 11), shopRes)) {
                    addItem(e, 1);
                }
            } else {
                beginPlacement(e, 1, e.attr(shopRes == 0 ? 2 : 11), shopRes);
            }
            break;
        case PLACE_ITEM:
            // The item is used up now; cancelPlacement gives it back for mode 16.
            consumeItem(e);
            beginPlacement(e, 16, 0, 0);
            break;
        case CASH_SHOP:
            openShop(1);
            break;
        case PAIR:
            startPairing(e);
            break;
        case TASK:
            u.setKind8Task(1, e.id);
            break;
        }
    }

    /**
     * Shown by the SMS row and menu 17 when no payment was confirmed.
     */
    private static final String NOT_PAID = "The SMS payment was not confirmed.";

    static void setMenu(int i) {
        GameUnit u = selectedUnit;
        if(i == 0) {
            closeMenus();
        } else if(i == 6 && screen == 2) {
            screen = 0;
            openBox(6, getText(23));
            row(getText(110), CLOSE, null);
        } else if(i == 6 && u != null) {
            // Only kinds 0 and 1 show a level after their name.
            openBox(6, nameOf(u.definition) + (u.kind <= 1 ? " - " + getText(112) + " " + u.level() : ""));
            // A rush row only appears while the unit's timer is still in the future.
            if(u.hasTimer() && currentTime() < u.timer) {
                row(getText(100) + ": " + u.rushCost() + " " + getText(191), RUSH, null);
            }
            // Upgrade rows are hidden at max level and when upgradeCost answers Integer.MAX_VALUE.
            if(!u.isMaxLevel() && u.upgradeCost() != 0x7fffffff) {
                row(getText(101) + ": " + u.upgradeCost() + " " + getText(190), UPGRADE, null);
                row(getText(101) + ": " + u.upgradeCostTokens() + " " + getText(191), UPGRADE_TOKENS, null);
            }
            if(u.isMovable()) {
                row(getText(102), MOVE, null);
            }
            if(u.canStore()) {
                row(getText(103), STORE, null);
            }
            row(getText(104) + ": " + u.sellPrice(u.definition.attr(2)) + " " + getText(190), SELL, null);
            row(getText(109), CLOSE, null);
        } else if(i == 7 && u != null) {
            openBox(7, nameOf(u.definition));
            row(getText(105) + ": 1 " + getText(191), PAY_CURRENCY, null);
            // One USE_ITEM row per held item, each carrying its definition.
            for(int k = 0; k < items.length; k++) {
                if(items[k] != null) {
                    row(getText(106) + ": " + nameOf(items[k]), USE_ITEM, items[k]);
                }
            }
            row(getText(109), CLOSE, null);
        } else if(i == 11 && u != null) {
            StringBuffer sb = new StringBuffer(nameOf(u.definition));
            // Up to three table-12 references with their counts in attr(15), attr(16), attr(17); a
            // reference without a definition is skipped.
            for(int m = 0; m < 3; m++) {
                MapEntry d = getDefinition(12, u.definition.ref(m));
                if(d != null) {
                    sb.append('\n').append(nameOf(d)).append(" x").append(u.definition.attr(15 + m));
                }
            }
            openBox(11, sb.toString());
            row(getText(107), COLLECT, null);
            row(getText(109), CLOSE, null);
        } else if(i == 17) {
            // promptPurchase has already asked the billing stand-in.
            MapEntry e = purchaseItem;
            // The item line is left out when no purchase item is set.
            openBox(17, (e != null ? nameOf(e) + ": " + e.attr(11) + " " + getText(191) + "\n" : "") + (purchasePaid ? getText(10) : NOT_PAID));
            row(getText(110), CLOSE, null);
        }
    }

    // Screen 0 is the home map in play: back to state 16 from the catch's state 17 (Projectile.executeCommand).
    static void showScreen(int id, int b) {
        closeMenus();
        screen = id;
        // Only screen 0 changes the game state.
        if(id == 0) {
            state = 16;
        }
    }

    static void setScreen(int i) {
        screen = i;
    }

    static void closeMenus() {
        menu = 0;
        rows = 0;
        boxLines = new String[0];
    }

    // Dialog 17: text 170 + dialogKind; the shortages of kinds 0..3 can be bought by SMS.
    static void openDialog(int i, boolean b) {
        // i is the box id and dialogKind picks the text, e.g. dialogKind 2 shows text 172 with an
        // SMS row.
        openBox(i, getText(170 + dialogKind));
        // Kinds above 3 show only the close row.
        if(dialogKind <= 3) {
            row(getText(108) + " (SMS)", SMS, null);
        }
        row(getText(109), CLOSE, null);
    }

    static void closeDialog(int i, boolean b) {
        // Closes only when that box is the one open, so another box stays.
        if(menu == i) {
            closeMenus();
        }
    }

    // Pairing: the selected pen (tag 168) asks for one of the pen animals (table 2).
    static void openPanel(boolean b, int x, int y) {
        // Every table-2 definition gets a row, in the order of defs.txt.
        MapEntry[] defs = getDefinitionsOfKind(2);
        openBox(21, nameOf(selectedUnit.definition));
        for(int i = 0; i < defs.length; i++) {
            row(nameOf(defs[i]), PAIR, defs[i]);
        }
        row(getText(109), CLOSE, null);
    }

    // trailer carries the chosen definition into the pen's command (MobileUnit.defendWithPriority);
    // the frame loop drops it once the command is over (step).
    private static void startPairing(MapEntry e) {
        GameUnit pen = selectedUnit;
        // The chosen animal is spawned at the pen as a preview and becomes the selected unit.
        trailer = GameUnit.spawnWith(Entity.nextId(), pen.posX, pen.posY, e, -1, true);
        selectedUnit = trailer;
        gameMode = 4;
        pairPen = pen;
        pairFrames = 0;
        // Priority 0 sends the player to the pen with trailer set; step finishes the pairing.
        player.defendWithPriority(pen, 0);
    }

    private static void endPairPanel() {
        // The preview is removed whether or not the pairing succeeded.
        trailer.remove(false, false);
        trailer = null;
        selectedUnit = null;
        pairPen = null;
        gameMode = 0;
    }

    /**
     * 0 for the coin shop, 1 for the cash shop; BUY rows read it to pick price and resource.
     */
    private static int shopRes;

    // Shop 0 sells for coins (attr(2)), shop 1 for cash (attr(11)) what attr(9) marks as sold in the
    // shop: units to place and items; pen animals come through a pen. Shop 0 also places stored units.
    static void openShop(int i) {
        closeMenus();
        shopRes = i == 0 ? 0 : 1;
        openBox(20, getText(180 + shopRes));
        // Tables 0 to 13 are listed except 2 (pen animals) and 9.
        for(int t = 0; t <= 13; t++) {
            MapEntry[] defs = t == 2 || t == 9 ? null : getDefinitionsOfKind(t);
            for(int j = 0; defs != null && j < defs.length; j++) {
                MapEntry d = defs[j];
                int price = d.attr(shopRes == 0 ? 2 : 11);
                // Items are found by id alone, so a held item with the same id as a definition of
                // another table also makes that unit placeable.
                if(i == 0 && t != 12 && findItem(d.id) != -1) {
                    row(getText(111) + ": " + nameOf(d), PLACE_ITEM, d);
                }
                // A definition with no price in this shop's currency is not offered, even if
                // marked for sale.
                if(d.attr(9) == 1 && price > 0) {
                    row(nameOf(d) + ": " + price + " " + getText(190 + shopRes), BUY, d);
                }
            }
        }
        // The coin shop links to the cash shop, and the cash shop offers buying cash by SMS.
        if(i == 0) {
            row(getText(181), CASH_SHOP, null);
        } else {
            row(getText(108) + " " + getText(191) + " (SMS)", SMS, null);
        }
        row(getText(109), CLOSE, null);
    }

    static void setMessageStyle(int i) {
        messageStyle = i;
    }

    // Message 29 is the visitor's note on the selected unit; 12 offers the idle kind-8 unit's tasks.
    static void showMessage(int i) {
        StringBuffer sb = new StringBuffer(getText(i));
        GameUnit u = selectedUnit;
        // The shortage is used once and cleared, so it never repeats in a later message.
        if(shortage != null) {
            sb.append('\n').append(shortage);
            shortage = null;
        }
        // The note needs the unit's data and a message id of 0 or more; it adds the message, the
        // text and the amount.
        if(i == 29 && u != null && u.data != null && u.getMessageId() >= 0) {
            sb.append('\n').append(getText(u.getMessageId())).append('\n').append(getText(u.getTextId())).append(" (+").append(u.getAmount()).append(')');
        }
        openBox(1, sb.toString());
        // Only kind-8 units get task rows, one per table-12 definition with a positive attr(22).
        if(i == 12 && u != null && u.kind == 8) {
            MapEntry[] tasks = getDefinitionsOfKind(12);
            for(int k = 0; tasks != null && k < tasks.length; k++) {
                if(tasks[k].attr(22) > 0) {
                    row(nameOf(tasks[k]) + ": " + tasks[k].attr(22) + " min", TASK, tasks[k]);
                }
            }
        }
        // rows counts the task rows added so far: with tasks the last row reads text 109, alone it
        // reads text 110.
        row(getText(rows > 0 ? 109 : 110), CLOSE, null);
    }

    static void showMessageText(String s) {
        openBox(1, s);
        row(getText(110), CLOSE, null);
    }

    static void showHint(int i, boolean b) {
        hintText = getText(i);
        // The hint stays 3 s; a new hint replaces the old one and its time.
        hintUntil = currentTime() + 3000;
    }

    // The shortage line goes with the message shown in the same frame (step drops it).
    static void showResourceShortage(int i) {
        shortage = getText(190 + i);
    }

    static void showShortage(int i, int n) {
        // Example: showShortage(1, 5) gives text 196 followed by ": -5"; reportDeficit passes the
        // negated balance.
        shortage = getText(i == 0 ? 193 : 196) + ": -" + n;
    }

    static void showBubble(int i, Entity e) {
        bubbleId = i;
        bubbleEntity = e;
        // A new bubble replaces the old one; step drops it after 2 s.
        bubbleUntil = currentTime() + 2000;
    }

    // The whole home map is on screen: there is no camera to move.
    static void focusOn(int x, int y) {
    }

    static Object homeTarget;

    // Only the home map exists, so going home just closes what is open.
    static void navigate(int i, Object target) {
        closeMenus();
    }

    // Device sound: the stand-in plays none.
    static void playSound(int i, boolean b) {
    }

    static void stopSound(int i) {
    }

    static void setMusic(boolean b) {
    }

    // ---- drawing ----
    static Graphics graphics;
    static SpriteSheet[] sprites;
    static Object textFont;
    // Group separator of formatAmount.
    static Object numberFormat = ",";
    // [l][0] is 1 while layer l is pushed, [l][1] the value callers give it (an alpha 0..255).
    static int[][] layerSettings = new int[16][2];
    static boolean debugOverlay;
    static int typeA = 1;
    static int typeB = 2;
    static int typeC = 3;
    static int scale = 2;

    // Font sheets are the last sprite sheets.
    static int fontIndex(int i) {
        // Index 0 is sheet 120; sprites has 128 sheets, so i must stay below 8.
        return 120 + i;
    }

    static String formatRatio(int a, int b) {
        return a + "/" + b;
    }

    static String formatAmount(int v, Object fmt) {
        // Example: 1234567 with "," gives "1,234,567", -4500 gives "-4,500", and a null separator
        // gives plain digits.
        String s = String.valueOf(v < 0 ? -v : v);
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < s.length(); i++) {
            if(i > 0 && (s.length() - i) % 3 == 0 && fmt != null) {
                sb.append(fmt);
            }
            sb.append(s.charAt(i));
        }
        return v < 0 ? "-" + sb : sb.toString();
    }

    static void pushLayer(int l, boolean b) {
        // Only the pushed mark is set; the alpha slot [l][1] is left unchanged.
        layerSettings[l][0] = 1;
    }

    static void popLayer(int l, boolean b) {
        layerSettings[l][0] = 0;
    }

    static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    static void setClip(Graphics g, int x, int y, int w, int h, boolean b) {
        g.setClip(x, y, w, h);
    }

    // World (x, y), w x h tiles: every other pixel row in the colour (a see-through look) and a border.
    static void drawHighlight(int x, int y, int w, int h, int a, int b, int c, int color) {
        Graphics g = graphics;
        int sx = Entity.toScreenX(x);
        int sy = Entity.toScreenY(y);
        g.setColor(color);
        // A line every 2 px: a height of 2 tiles draws 32 lines over 64 px.
        for(int j = 0; j < h * TILE; j += 2) {
            g.drawLine(sx, sy + j, sx + w * TILE - 1, sy + j);
        }
        g.drawRect(sx, sy, w * TILE - 1, h * TILE - 1);
    }

    static void drawOutline(int x, int y, int w, int h, int thickness, int b, int color) {
        Graphics g = graphics;
        g.setColor(color);
        // Each extra pass draws a rectangle 1 px further out, so thickness 3 gives a 3 px border
        // outside the area.
        for(int i = 0; i < thickness; i++) {
            g.drawRect(Entity.toScreenX(x) - i, Entity.toScreenY(y) - i, w * TILE - 1 + 2 * i, h * TILE - 1 + 2 * i);
        }
    }

    static MobileUnit player;
    // entities, mobileUnits and projectiles share one slot space (registerEntity), as long as units.
    static GameUnit[] units = new GameUnit[256];
    static Entity[] entities = new Entity[256];
    static MobileUnit[] mobileUnits = new MobileUnit[256];
    static Projectile[] projectiles = new Projectile[256];
    /**
     * Fence, hedge and wall handles index these tables; addFence and the others answer -1 when
     * full.
     */
    static GameUnit[] fences = new GameUnit[64];
    static GameUnit[] hedges = new GameUnit[64];
    static GameUnit[] walls = new GameUnit[64];
    /**
     * missionUnits holds at most four mobile units.
     */
    static MobileUnit[] missionUnits = new MobileUnit[4];
    /**
     * The pairing preview between startPairing and endPairPanel, else null.
     */
    static GameUnit trailer;
    /**
     * Units have their own slot space, separate from entities, mobile units and projectiles.
     */
    static int registerUnit(GameUnit u) {
        return addTo(units, u);
    }
    static void unregisterUnit(int slot) {
        removeFrom(units, slot);
    }
    static int registerEntity(Entity e) {
        int i = addTo(entities, e);
        if (i >= 0) {
            // Both typed tables are written for the slot even when they become null, so an entry
            // left from an earlier occupant is cleared.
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
        // Takes the first free index, so freed slots are reused lowest first; -1 when every slot
        // is taken.
        for (int i = 0; i < a.length; i++) {
            if (a[i] == null) {
                a[i] = o;
                return i;
            }
        }
        return -1;
    }
    private static void removeFrom(Object[] a, int i) {
        // An index out of range, such as an unregistered slot of -1, is ignored.
        if (i >= 0 && i < a.length) {
            a[i] = null;
        }
    }
    /**
     * Entities are kept here until removeFromWorld drops them.
     */
    static Vector entityIndex = new Vector();
    /**
     * Threats waiting for the player; tickUnits serves the first one once a second.
     */
    static Vector defenseQueue = new Vector();
    // Visitors waiting with a target other than the player's car (trackUnit), until they leave.
    static Vector visitors = new Vector();
    static void removeFromWorld(Entity e) {
        // An entity may sit in any of the three vectors; each is cleared, and one it is not in is
        // left as it was.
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
        // A visitor is listed once however often it is tracked.
        if (!visitors.contains(u)) {
            visitors.addElement(u);
        }
    }
    static void refreshUnit(MobileUnit u) {
        // A visitor is dropped once it has no target or no longer holds its own slot in
        // mobileUnits.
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
            // The first autonomous unit in slot order; an idle one must also have no target, no
            // command, no route and no queued command.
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
        // The unit reacts with command id 0 and is left with no actions.
        u.react(0);
        u.actionsLeft = 0;
    }
    static boolean isUnitActive(GameUnit u) {
        // Registered and without flag 1, the same test that keeps a unit from being saved or
        // tapped.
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
        // Off-map footprints fail through isInBounds; any tile flag at all blocks, not only
        // footprints.
        return isInBounds(c, r, w, h) && !areaHasFlags(c, r, w, h, 0xff);
    }
    static int findUnits(int x, int y, int w, int h, int mask, GameUnit[] out) {
        int n = 0;
        // Stops when out is full, so the answer is at most out.length.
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
    // defs.txt: `table id : first part : second part` a line (missing values are 0), `#` starts a
    // comment. Table 14: the first entry is the player's car, the others the pets.
    static void loadDefinitions() {
        definitions.removeAllElements();
        definitionIndex.clear();
        String[] lines = readLines("/defs.txt");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // Every line must hold two colons; a line without them makes substring throw.
            int a = line.indexOf(':');
            int b = line.indexOf(':', a + 1);
            // The key part gives the table and the id, e.g. "12 7 :" is table 12, id 7.
            int[] key = parseInts(line.substring(0, a), 0);
            MapEntry e = new MapEntry();
            e.setup(key[0], key[1], part(line.substring(a + 1, b)), part(line.substring(b + 1)), -1);
            definitions.addElement(e);
            // The lookup key puts the table above the id; a later line with the same key replaces
            // the first in the index, while both stay in definitions.
            definitionIndex.put(new Integer((e.table << 16) + e.id), e);
        }
        MapEntry[] cars = getDefinitionsOfKind(14);
        // With no table-14 definitions the player's car id is -1 and the pet pool empty.
        playerCarId = cars.length > 0 ? cars[0].id : -1;
        // The pool is every car after the first: four table-14 entries give three pets, cars[1] to
        // cars[3].
        petPool = new MapEntry[cars.length > 0 ? cars.length - 1 : 0];
        System.arraycopy(cars, cars.length - petPool.length, petPool, 0, petPool.length);
    }
    // A part's values, zero past the last one given.
    private static int[] part(String s) {
        int[] v = parseInts(s, 0);
        int[] out = new int[64];
        // A part holds at most 64 values; more would make arraycopy throw.
        System.arraycopy(v, 0, out, 0, v.length);
        return out;
    }
    static String readResource(String name) {
        try {
            java.io.InputStream in = GameEngine.class.getResourceAsStream(name);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // read answers -1 at the end; a missing resource makes in null, and the exception
            // below turns that into "".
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
        // Uses the same key as loadDefinitions, so both table and id must match.
        return (MapEntry)definitionIndex.get(new Integer((table << 16) + id));
    }
    static MapEntry getDefinitionById(int id) {
        // Answers the first definition with that id in any table, in defs.txt order.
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
        // randomRange(0, length) picks an index from 0 to length - 1.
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
        // The owner's slot goes in [0], so deliverCommands can find the owner; the command is
        // queued at once and delivered in the next step.
        int[] c = {u.slot, id, toCol(u.posX, u.posY), toRow(u.posX, u.posY), 0, -1, -1, 0, 0, 0, -1, -1, -1, -1};
        commandQueue.addElement(c);
        return c;
    }
    // Called every frame: hands each queued command to its unit, then once a second runs tickUnits.
    static void deliverCommands() {
        while (!commandQueue.isEmpty()) {
            int[] c = (int[])commandQueue.elementAt(0);
            commandQueue.removeElementAt(0);
            // A command whose owner slot no longer holds a mobile unit is freed unused.
            MobileUnit m = c[0] >= 0 && c[0] < mobileUnits.length ? mobileUnits[c[0]] : null;
            int[] old = m == null ? null : m.command;
            if (m == null) {
                freeCommand(c);
            } else {
                m.receiveCommand(c);
            }
            // If receiveCommand replaced the unit's command, the old one is freed so its target's
            // request link is cleared.
            if (old != null && m.command != old) {
                freeCommand(old);
            }
        }
        // nextUnitTick starts at 0, so the first frame runs tickUnits at once, then about once a
        // second.
        if (currentTime() >= nextUnitTick) {
            nextUnitTick = currentTime() + 1000;
            tickUnits();
        }
    }
    static void freeCommand(int[] c) {
        // Also takes the command off the queue, so an undelivered command is never delivered.
        commandQueue.removeElement(c);
        Entity t = commandTarget(c);
        // The target's request is cleared only if it is this command, so a newer request stays.
        if (t != null && t.request == c) {
            t.request = null;
        }
    }
    static Entity commandTarget(int[] c) {
        int s = c[6];
        // Slots are checked against units.length; every table here has 256 entries.
        if (s < 0 || s >= units.length) {
            return null;
        }
        // [5] picks the table: 0 units, 1 mobile units, 7 projectiles; any other type has no
        // target.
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
        // A command still waiting in the queue also makes its owner busy.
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
    // serves the first queued one (MobileUnit.defendAgainst).
    static void tickUnits() {
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null) {
                units[i].checkEnergy();
            }
        }
        for (int i = 0; i < mobileUnits.length; i++) {
            MobileUnit m = mobileUnits[i];
            // Only autonomous units without a request and not busy act here.
            if (m == null || !m.isAutonomous() || m.request != null || isBusy(m)) {
                continue;
            }
            m.requestDefense();
            GameUnit o = m.owner;
            if (o != null) {
                // Owned units walk to the tile below the middle of their owner's footprint: an
                // owner at column 4, row 2, 3 x 2 tiles, gives column 5, row 4.
                walkTo(m, toCol(o.posX, o.posY) + o.definition.attr(13) / 2, toRow(o.posX, o.posY) + o.definition.attr(12));
            } else if (m.targetEntry == null && randomRange(0, 4) == 0) {
                walkTo(m, toCol(m.posX, m.posY) + randomRange(-3, 4), toRow(m.posX, m.posY) + randomRange(-3, 4));
            }
        }
        // The player serves one threat per second at most, and only when not busy.
        if (player != null && !defenseQueue.isEmpty() && !isBusy(player)) {
            MobileUnit u = (MobileUnit)defenseQueue.elementAt(0);
            defenseQueue.removeElementAt(0);
            // A queued unit that no longer holds its slot is dropped without being served.
            if (u.slot >= 0 && mobileUnits[u.slot] == u) {
                player.defendAgainst(u, 0);
            }
        }
    }
    // Its own mark (8) does not count, so a unit already at the nearest free tile stays there.
    private static void walkTo(MobileUnit m, int col, int row) {
        int c = toCol(m.posX, m.posY);
        int r = toRow(m.posX, m.posY);
        // A unit within one tile of the goal on both axes does not move: at column 5 a goal at 6
        // gives no walk, a goal at 8 does.
        int[] t = (c - col) * (c - col) > 1 || (r - row) * (r - row) > 1 ? nearestFree(col, row, 94 & ~8) : null;
        // No walk is started when the nearest free tile is the unit's own tile.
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
        // The grid starts with no flags on any tile.
        tileFlags = new byte[w * h];
        lastPath.prepare(w, h, tileFlags, 10, 14, 5, 4);
    }
    // Shifts floor negative coordinates, so a point above or left of the map is off it.
    static int toCol(int x, int y) {
        // 32-px tiles: x 70 is column 2 and x -1 is column -1, off the map.
        return x >> 5;
    }
    static int toRow(int x, int y) {
        return y >> 5;
    }
    static int alignX(int x, int y) {
        // Rounds down to a tile edge: 70 gives 64.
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
        // Row-major index: column c, row r gives r * mapWidth + c; -1 off the map.
        return isOnMap(x, y) ? (y >> 5) * mapWidth + (x >> 5) : -1;
    }
    static boolean isOnMap(int x, int y) {
        return x >= 0 && y >= 0 && x < mapWidth << 5 && y < mapHeight << 5;
    }
    // A tile off the map has every flag.
    static int tileFlags(int col, int row) {
        // The & 0xff turns the stored signed byte back into 0..255.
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
        // w and h are in tiles; the footprint must end on or before the last row and column.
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
                // Tiles off the map are skipped, so a footprint partly off the map changes only
                // its on-map part.
                if (isInBounds(c, r, 1, 1)) {
                    int i = r * mapWidth + c;
                    tileFlags[i] = (byte)(set ? tileFlags[i] | flags : tileFlags[i] & ~flags);
                }
            }
        }
    }
    static int[] findNearestTile(int tileIndex, int mask) {
        // A negative index gives null instead of a search.
        return tileIndex < 0 ? null : nearestFree(tileIndex % mapWidth, tileIndex / mapWidth, mask);
    }
    // Searches rings of growing distance around (col, row) for a map tile without the mask flags.
    private static int[] nearestFree(int col, int row, int mask) {
        // Ring d = 0 is the tile itself; the search stops after mapWidth + mapHeight rings and
        // then answers null.
        for (int d = 0; d < mapWidth + mapHeight; d++) {
            for (int r = row - d; r <= row + d; r++) {
                for (int c = col - d; c <= col + d; c++) {
                    // Only the ring's edge tiles are tested; within a ring the first match by row,
                    // then column, is returned.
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
        // Modes 1, 2, 4 and 16 show the grid highlight: the three placement modes and pairing.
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
        // Clearing the length first means a start or goal off the map leaves no earlier path for
        // newRoute to copy.
        lastPath.pathLength = -1;
        if (!isInBounds(c0, r0, 1, 1) || !isInBounds(c1, r1, 1, 1)) {
            return false;
        }
        lastPath.mask = mask;
        lastPath.findPathSimple(c0, r0, dir, c1, r1);
        // Success means a path of at least one point.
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
        // When every route slot is taken the table doubles and the route goes into the first new
        // slot.
        int id = addTo(routes, new short[n * 2]);
        if (id < 0) {
            short[][] grown = new short[routes.length * 2][];
            System.arraycopy(routes, 0, grown, 0, routes.length);
            routes = grown;
            id = addTo(routes, new short[n * 2]);
        }
        for (int k = 0; k < n; k++) {
            // Point k comes from finder point n - 1 - k: for n = 3 the route holds finder points
            // 2, 1, 0.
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
        // Each call gives a new pair; a step past the end, or a released route, gives null.
        return r == null || step < 0 || step * 2 >= r.length ? null : new short[] {r[step * 2], r[step * 2 + 1]};
    }
    // A destination set for one entity (pathOwner = e, pathTarget = {col, row}) is taken on its next pick.
    static Entity pathOwner;
    static int[] pathTarget;
    static boolean hasPendingPath(Entity e) {
        return e == pathOwner && pathTarget != null;
    }
    static void claimPath(Entity e) {
        // Only the owner is cleared; the target stays for takePathStep.
        pathOwner = null;
    }
    static int[] takePathStep() {
        // The target is handed out once and then cleared.
        int[] t = pathTarget;
        pathTarget = null;
        return t;
    }
    static java.util.Random random = new java.util.Random();
    static int randomRange(int lo, int hi) {
        // hi is exclusive: (-3, 4) gives -3 to 3, and hi <= lo always gives lo.
        return hi > lo ? lo + random.nextInt(hi - lo) : lo;
    }
    // Direction of (dx, dy) in 0..255: 0 is +x, 64 is +y (down the screen), 128 is -x, 192 is -y.
    static int angle(int dx, int dy) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        if (ax == 0 && ay == 0) {
            return 0;
        }
        // Steep directions are mirrored from the flat octant: dx 10, dy 10 gives octantAngle 32, a
        // quarter of the way to 128.
        int a = ax >= ay ? octantAngle(ay, ax) : 64 - octantAngle(ax, ay);
        if (dx < 0) {
            // Mirrors for -x: 32 becomes 96.
            a = 128 - a;
        }
        if (dy < 0) {
            // Mirrors for -y: dx -10, dy -10 goes from 96 to 160.
            a = 256 - a;
        }
        // & 0xff wraps 256 to 0, for a direction along +x with dy < 0 and a = 0.
        return a & 0xff;
    }
    // atan(n/d) for n <= d in 256ths of a turn (0..32): pi/4 t + 0.273 t(1-t), t = n/d in 8.8.
    private static int octantAngle(int n, int d) {
        // t is n/d with 8 fractional bits: n 10, d 10 gives 256.
        int t = (int)(((long)n << 8) / d);
        // The +128 rounds the final shift: t 256 gives (8192 + 128) >> 8 = 32, and t 0 gives 0.
        return (32 * t + 11 * t * (256 - t) / 256 + 128) >> 8;
    }
    // Integer square root (floor): a 32-unit move gives 32. The bits argument (24) needs no handling.
    static int fixedSqrt(int v, int bits) {
        int r = 0;
        // One result bit per pass, from the top pair of bits down: 1000 gives 31, 1024 gives 32.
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
        // A timer must be positive and less than 31,536,000,000 ms, 365 days, ahead of now.
        return t > 0 && t - currentTime() < 31536000000L;
    }
    // Event length: the definition's attr(19) minutes, 60 when it has none.
    static long getDuration(MapEntry e) {
        // Example: attr(19) 30 gives 1,800,000 ms.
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
        // Local hour 20 to 5 inclusive counts as night.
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
    static int[] usage = {500, 10, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    // Limits by type, 0 = none.
    static int[] capacity = {0, 0, 0, 200, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    // [0] energy produced, [1] energy balance (negative = short).
    static int[] deficit = new int[2];
    static int getResource(int i) {
        // Out-of-range types read as 0 instead of failing.
        return i >= 0 && i < usage.length ? usage[i] : 0;
    }
    static int getResourceLimit(int i) {
        // A capacity of 0 means no limit, reported as 999999999.
        return i >= 0 && i < capacity.length && capacity[i] > 0 ? capacity[i] : 999999999;
    }
    static void changeResource(int i, int d) {
        if (i >= 0 && i < usage.length) {
            // Amounts never go below 0: 10 minus 15 gives 0.
            usage[i] = usage[i] + d > 0 ? usage[i] + d : 0;
        }
    }
    static void addResource(int i, int d) {
        changeResource(i, d);
    }
    static void addCurrency(int i, int d, boolean b) {
        changeResource(i, d);
    }
    static void adjustEnergy(int i, int d) {
        // The balance is not clamped and may go negative, which isEnergyShort(0) reads as short.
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
        // Integer division: a price of 5 sells for 2.
        return price / 2;
    }
    // Charges held against a definition by the stun and defence commands; any charge is overdue.
    static java.util.Hashtable accounts = new java.util.Hashtable();
    private static int account(MapEntry e) {
        // A definition never charged, or null, has 0.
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
            // Charges add up until releaseAccount clears the definition.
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
        // A charge recorded by recordCharge goes out with this event and is then cleared, so it is
        // sent once.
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
        // Any positive n uses up one held weapon, whatever definition was hit.
        if (w != null && n > 0) {
            consumeItem(w);
        }
    }
    private static MapEntry heldWeapon() {
        // Item 1054 is preferred over 1051 when both are held.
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
        // A new slot is taken only for a positive amount; with all 32 slots full a new item is not
        // added.
        if (i < 0 && e != null && n > 0) {
            i = addTo(items, e);
        }
        if (i >= 0) {
            itemCounts[i] += n;
            // A count of 0 or less frees the slot; if it was the active item, activeItem is
            // cleared so menu 7 cannot use it.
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
        // Splits the table from the high 16 bits and the id from the low bits, the inverse of
        // makeItemId.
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
        // The item is added only when PaySms answered paid; without an entry nothing is bought.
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
            // A due time of 0 marks an empty letter place.
            if (slotDue[slot][i] == 0) {
                // The first letter is due 5 minutes from now and the second 5 minutes after the
                // first; each is worth 5.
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
        // Always 2, since filling first leaves both places set.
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
            // Taking letter 0 moves letter 1 forward; the emptied second place is refilled 5
            // minutes after the new first one on the next fill.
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
        // Ids outside 0..63 are not counted.
        if (id >= 0 && id < progress.length) {
            progress[id]++;
        }
    }
    static void triggerEvent(int id, boolean b) {
        showHint(id, b);
    }
    static void triggerQuest(int id, int b) {
        fireEvent(id, null);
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
        // A resolved event (expired false) keeps its state, and GameUnit.updateWith goes on from
        // there.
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
            // Every projectile running this script gets the signal.
            if (projectiles[i] != null && projectiles[i].script == e) {
                projectiles[i].react(signal);
            }
        }
    }
    // The animal's attacker: a mobile unit on a tile next to it (index into mobileUnits), -1 none.
    static int findTarget(Projectile p) {
        for (int i = 0; i < mobileUnits.length; i++) {
            // The first mobile unit in slot order on a neighbouring tile or the same tile wins.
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
        // Within one tile on both axes, diagonals included.
        return dc * dc <= 1 && dr * dr <= 1;
    }
}
