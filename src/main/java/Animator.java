/**
 * Plays the sequences of a SpriteSheet. Every sequence has FRAMES frames of FRAME_MS ms each, and
 * frame i of sequence s is sheet frame s * FRAMES + i. Mode -1 loops, any other mode stops on the
 * last frame and then reports finished.
 */
final class Animator {
    static final int FRAMES = 4;
    static final int FRAME_MS = 100;

    int x;
    int y;
    int variant;
    int currentSequence;
    SpriteSheet frames;
    private int mode;
    private int elapsed;

    Animator() {
        // -1 means no sequence: update does nothing, frame() answers -1 and draw draws nothing.
        currentSequence = -1;
        variant = -1;
    }

    // Playing the sequence already running keeps its frame, so callers may play it every update.
    void play(int seq, int mode) {
        // The mode changes even when the sequence is kept, so a loop can be switched to play-once
        // midway.
        this.mode = mode;
        if(seq < 0) {
            currentSequence = -1;
        } else if(seq != currentSequence) {
            currentSequence = seq;
            elapsed = 0;
        }
    }

    void update(int dt) {
        if(currentSequence < 0) {
            return;
        }
        elapsed += dt;
        if(mode == -1) {
            // Wraps into one 400 ms cycle: elapsed 390 plus dt 40 gives 30, which is frame 0
            // again.
            elapsed %= FRAMES * FRAME_MS;
        } else if(elapsed > FRAMES * FRAME_MS) {
            // Held at the end so isFinished stays true and elapsed never grows without bound.
            elapsed = FRAMES * FRAME_MS;
        }
    }

    boolean isFinished() {
        return currentSequence < 0 || mode != -1 && elapsed >= FRAMES * FRAME_MS;
    }

    boolean isPlayingOnce() {
        return mode == 1;
    }

    void restart() {
        elapsed = 0;
    }

    int frame() {
        if(currentSequence < 0) {
            return -1;
        }
        int i = elapsed / FRAME_MS;
        // elapsed 400 gives i 4, shown as the last frame 3; frame 3 of sequence 2 is sheet frame
        // 11.
        return currentSequence * FRAMES + (i < FRAMES ? i : FRAMES - 1);
    }

    void draw() {
        if(currentSequence < 0 || frames == null) {
            return;
        }
        if(variant >= 0) {
            frames.setPalette(variant);
        }
        frames.drawFrame(GameEngine.graphics, frame(), x, y, 0, 0, 0);
    }

    void setSheet(SpriteSheet s) {
        frames = s;
    }
}
