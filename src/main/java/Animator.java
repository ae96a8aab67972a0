final class Animator {
    int x;
    int y;
    int variant;
    int currentSequence;
    SpriteSheet frames;
    Animator() {
    }
    void play(int seq, int mode) {
    }
    void update(int dt) {
    }
    boolean isFinished() {
        return false;
    }
    void restart() {
    }
    void draw() {
    }
    void setSheet(SpriteSheet s) {
    }
}
