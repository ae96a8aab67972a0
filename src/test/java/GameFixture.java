import java.util.Arrays;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The game without a screen: MicroEmulator's default device (no UI), empty RMS and the engine
 * statics back at their start values, then GameEngine's own setUp (what initialize() runs before
 * it starts the frame loop and the ticker). Tests drive time with GameEngine.step(dt).
 */
final class GameFixture {
    /**
     * The MicroEmulator device is installed once for the whole run, and reused by every later
     * call.
     */
    private static boolean device;

    /**
     * Each call gives a new midlet and clears GloftOTSP.engine, so startApp creates an engine
     * again.
     */
    static synchronized GloftOTSP midlet() throws Exception {
        MidpTestSupport.init();
        if (!device) {
            EmulatorContext ctx = new EmulatorContext() {
                final DisplayComponent component = new NoUiDisplayComponent();
                final InputMethod input = new J2SEInputMethod();
                final DeviceDisplay display = new J2SEDeviceDisplay(this);
                final FontManager fonts = new J2SEFontManager();
                public DisplayComponent getDisplayComponent() { return component; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return display; }
                public FontManager getDeviceFontManager() { return fonts; }
                // Device resources come from the test classpath.
                public java.io.InputStream getResourceAsStream(String name) { return GameFixture.class.getResourceAsStream(name); }
                public boolean platformRequest(String url) { return false; }
            };
            DeviceFactory.setDevice(DeviceImpl.create(ctx, GameFixture.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
            device = true;
        }
        GloftOTSP.engine = null;
        return new GloftOTSP();
    }

    /** Clears what a previous test left in the engine (and RMS unless keepSave). */
    static void reset(boolean keepSave) throws Exception {
        midlet();
        if (!keepSave) {
            MidpTestSupport.clearRecordStores();
        }
        // The tables are emptied in place, so their lengths and the static references stay.
        for (Object[] a : new Object[][] {GameEngine.units, GameEngine.entities, GameEngine.mobileUnits, GameEngine.projectiles,
                GameEngine.fences, GameEngine.hedges, GameEngine.walls, GameEngine.items, GameEngine.routes, GameEngine.missionUnits}) {
            Arrays.fill(a, null);
        }
        Arrays.fill(GameEngine.itemCounts, 0);
        GameUnit.clearCounters();
        GameEngine.commandQueue.removeAllElements();
        GameEngine.entityIndex.removeAllElements();
        GameEngine.defenseQueue.removeAllElements();
        GameEngine.visitors.removeAllElements();
        GameEngine.accounts.clear();
        // New arrays on every reset, so tests can write into them freely. The start gives 500 of
        // resource 0 and a cap of 200 on resource 3.
        GameEngine.usage = new int[] {500, 10, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        GameEngine.capacity = new int[] {0, 0, 0, 200, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        GameEngine.deficit = new int[2];
        GameEngine.player = null;
        GameEngine.selectedUnit = null;
        GameEngine.activeItem = null;
        GameEngine.selectedItem = -1;
        GameEngine.checkedOutUnit = null;
        GameEngine.gameMode = 0;
        GameEngine.features = 0;
        GameEngine.state = 0;
        GameEngine.closeMenus();
    }

    /** A fresh game: the layout (or the save, when keepSave and there is one) as setUp spawns it. */
    static GameEngine start(boolean keepSave) throws Exception {
        reset(keepSave);
        GloftOTSP m = midlet();
        GameEngine e = new GameEngine(m, Display.getDisplay(m));
        // setUp is private, so it is invoked by reflection. This skips the frame loop and the
        // ticker.
        java.lang.reflect.Method setUp = GameEngine.class.getDeclaredMethod("setUp");
        setUp.setAccessible(true);
        setUp.invoke(e);
        return e;
    }

    /** Frames of 40 ms, as the frame loop runs them, for ms of play. */
    static void play(int ms) {
        // A length that is not a multiple of 40 rounds up: 2100 ms runs 53 frames, which is 2120
        // ms.
        for (int t = 0; t < ms; t += 40) {
            GameEngine.step(40);
        }
    }

    /** One frame in which the once-a-second upkeep (GameEngine.tickUnits) is due. */
    static void upkeep() throws Exception {
        // With the next tick at time 0, the coming frame runs the upkeep.
        java.lang.reflect.Field next = GameEngine.class.getDeclaredField("nextUnitTick");
        next.setAccessible(true);
        next.setLong(null, 0L);
        GameEngine.step(40);
    }

    /** Plays frames until done or 30 s of game time, the player's walk and command included. */
    static boolean playUntil(java.util.function.BooleanSupplier done) {
        // At most 750 frames. done is checked before each frame and once after the last.
        for (int t = 0; t < 30000; t += 40) {
            if (done.getAsBoolean()) {
                return true;
            }
            GameEngine.step(40);
        }
        return done.getAsBoolean();
    }

    static GameUnit unit(int table, int id, int col, int row) {
        for (GameUnit u : GameEngine.units) {
            // Matches the top-left tile, at 32 px per tile.
            if (u != null && u.definition.table == table && u.definition.id == id && u.posX == col * 32 && u.posY == row * 32) {
                return u;
            }
        }
        return null;
    }

    /** A tap on the world point (wx, wy), in screen coordinates as the canvas gets it. */
    static void tapWorld(int wx, int wy) {
        // The screen lies 32 px below the world in y, so world y 0 is screen y 32.
        GameEngine.tap(wx, wy + 32);
    }
}
