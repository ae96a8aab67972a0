import javax.microedition.lcdui.*;

/**
 * A sprite sheet whose art is missing: every frame is a filled rectangle with a 1 px darker
 * outline, its colour taken from the sheet id, the palette and the sequence (frame / 4), its height
 * growing with the frame inside the sequence so animations show.
 * The draw point (x, y) is the top-left corner of the tile the sprite stands on: a frame is centred
 * on that 32 px tile and stands on its bottom edge. Sheet 84 (shadows) lies flat on the tile
 * bottom, sheet 72 (overlay icons) floats above the tile, and sheet 94 holds the progress bar
 * (frames 178-180, centred 16 px above y), the command icons (left of the bar), the command marker
 * (sequence 88) and the effect groups (sequences 90 and up, even ones under the unit, odd ones
 * above it).
 */
final class SpriteSheet {
    static final int OVERLAY = 72;
    static final int SHADOW = 84;
    static final int UI = 94;
    static final int EFFECTS = 90;

    private static final int[] COLOURS = {
        0xC04040, 0x40A040, 0x4060D0, 0xD0B030, 0xA040C0, 0x30B0B0, 0xE08030, 0x808080,
        0x906030, 0x60C080, 0xD06090, 0x5050A0, 0xB0D040, 0x3080E0, 0xE0E0A0, 0x607040
    };
    private static final int[] TEXT_COLOURS = {
        0xFFFFFF, 0x60FF60, 0xFF6060, 0xFFE040, 0x60E0FF, 0xFF80FF, 0xFFA040, 0xA0C0FF
    };

    final int id;
    private int palette;
    private int left;
    private int top;
    private int width;
    private int height;

    SpriteSheet(int id) {
        this.id = id;
    }

    // ghost != 0 draws the outline only.
    void drawFrame(Graphics g, int frame, int x, int y, int ghost, int b, int c) {
        if(g == null || frame < 0) {
            return;
        }
        selectFrame(frame);
        int colour = colour(frame);
        if(ghost == 0) {
            g.setColor(colour);
            g.fillRect(x + left, y + top, width, height);
        }
        // Halving each channel and masking bit 7 of each stops bits spilling between channels,
        // e.g. 0xC04040 gives 0x602020.
        g.setColor((colour >> 1) & 0x7F7F7F);
        // MIDP drawRect covers w+1 by h+1 pixels, so the minus 1 keeps the outline on the fill.
        g.drawRect(x + left, y + top, width - 1, height - 1);
    }

    int frameOffsetX(int frame) {
        selectFrame(frame);
        return left;
    }

    int frameWidth(int frame) {
        selectFrame(frame);
        return width;
    }

    int frameOffset(int frame) {
        selectFrame(frame);
        return top;
    }

    /**
     * Every query rewrites the shared box fields, so read them only right after this call.
     */
    void selectFrame(int frame) {
        int seq = frame / Animator.FRAMES;
        int step = frame % Animator.FRAMES;
        if(id == SHADOW) {
            place(28, 8, 24);
        } else if(id == OVERLAY) {
            place(14, 14 + step, -18 - step);
        } else if(id == UI && frame >= 178 && frame <= 180) {
            // Frame 178 is 2 px larger each way than 179 and 180 (50x8 at -17 against 48x6 at
            // -16), so it frames them.
            place(frame == 178 ? 50 : 48, frame == 178 ? 8 : 6, frame == 178 ? -17 : -16);
        } else if(id == UI && (frame >= 181 && frame <= 185 || frame >= 208 && frame <= 210 || frame == 317)) {
            place(12, 12, -19);
            // Overrides the centred left: icons span x-22 to x-10, just left of the bar, which
            // starts at x-9.
            left = -22;
        } else if(id == UI && seq == 88) {
            // Top moves up as the height grows, so the bottom stays at the tile edge: 28 - step +
            // 4 + step = 32.
            place(28, 4 + step, 28 - step);
        } else if(id == UI && seq >= EFFECTS && (seq & 1) == 0) {
            place(36 + step * 2, 8, 28);
        } else if(id == UI && seq >= EFFECTS) {
            place(8, 8, -10 - step * 3);
        } else {
            // Same rule here: 8 - 2*step + 24 + 2*step = 32, so the frame always stands on the
            // tile bottom.
            place(24, 24 + step * 2, 8 - step * 2);
        }
    }

    private void place(int w, int h, int t) {
        width = w;
        height = h;
        // Centres the frame on the 32 px tile, e.g. w=50 gives left -9.
        left = 16 - w / 2;
        top = t;
    }

    void setPalette(int p) {
        palette = p;
    }

    void drawText(Object font, String text, int x, int y, int anchor) {
        // Draws on the shared engine Graphics rather than a passed one, and does nothing while it
        // is null.
        Graphics g = GameEngine.graphics;
        if(g == null || text == null) {
            return;
        }
        if(font instanceof Font) {
            g.setFont((Font)font);
        }
        g.setColor(0);
        // A black copy 1 px down-right goes first as a drop shadow.
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(TEXT_COLOURS[palette & 7]);
        g.drawString(text, x, y, anchor);
    }

    private int colour(int frame) {
        if(id == UI && frame >= 178 && frame <= 180) {
            return frame == 179 ? 0x40D040 : 0x303030;
        }
        // & 15 keeps any sum, negative ones included, inside the 16 colours.
        return COLOURS[(id + palette * 3 + frame / Animator.FRAMES) & 15];
    }
}
