import javax.microedition.lcdui.*;

final class SpriteSheet {
    void drawFrame(Graphics g, int frame, int x, int y, int a, int b, int c) {
    }
    int frameOffsetX(int frame) {
        return 0;
    }
    int frameWidth(int frame) {
        return 0;
    }
    int frameOffset(int frame) {
        return 0;
    }
    void selectFrame(int frame) {
    }
    void setPalette(int p) {
    }
    void drawText(Object font, String text, int x, int y, int anchor) {
    }
}
