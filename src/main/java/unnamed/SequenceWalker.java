/*
 * Produces a series of colours by passing each RGB channel of start through the inherited curves
 * table at a level that moves by shift on each call, keeping the alpha byte. setup chooses the
 * starting level and direction from scale.
 */
package unnamed;

/**
 * Walks through an oscillating sequence.
 *
 */
public final class SequenceWalker extends ToneTable {
    public int start;
    public int current;

    public SequenceWalker(int start, int scale) {
        setup(start, scale);
    }

    public SequenceWalker() {
        this(0, 0);
    }

    public final void reset() {
        level = 0;
        shift = 1;

        // reset leaves start and current at -1 until setup assigns the real colour.
        start = -1;
        current = start;
    }

    /**
     * reset runs first, so a scale other than 0, 1 or 2 starts at level 0 going up, with current
     * still -1.
     */
    public final void setup(int colorSet, int scale) {
        reset();
        this.start = colorSet;
        this.scale = scale;

        if (scale == 0) { // walks up from the first level
            level = 0;
            shift = 1;
            current = start;
        } else if (scale == 1) { // walks down from the last level
            level = curves.length - 1;
            shift = -1;
            current = -1;
        } else if (scale == 2) { // begins at zero level
            level = 0;
            shift = 1;
            current = this.start;
        }
    }

    public final int next() {
        // Scale 1 stops at level 0 and scale 2 at the last level; since level no longer moves
        // after that, every later call returns start.
        if (scale == 1 && level == 0 ||
                 scale == 2 && level == curves.length - 1) {
            return start;
        }

        // The arithmetic shift makes a negative when the top bit is set, but a << 24 puts the same
        // bits back.
        int a = (start & 0xff000000) >> 24;
        int r = (start & 0x00ff0000) >> 16;
        int g = (start & 0x0000ff00) >> 8;
        int b = (start & 0x000000ff);

        current = (a << 24) +
                   (curves[level][r] << 16) +
                   (curves[level][g] << 8) +
                   (curves[level][b]);

        // The level bounces, repeating each end: with three curves and scale 0 the levels used are
        // 0, 1, 2, 2, 1, 0, 0, 1 and so on.
        level += shift;

        if (level >= curves.length) {
            shift = -1;
            level = curves.length - 1;
        } else if (level < 0) {
            shift = 1;
            level = 0;
        }

        return current;
    }
}
