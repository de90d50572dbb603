/**
 * One cell's chip. x and y are its pixel position, row and column the cell it belongs to; update
 * moves it there, falling or swapping, and plays its dying frames.
 */
public final class Chip {
    static int originX = 0;
    static int originY = 0;
    static int cellWidth = 0;
    static int cellHeight = 0;
    // a fall moves 2 pixels per 5 ms, a swap 1 pixel per 7 ms
    private static final int FALL_PIXELS = 2;
    private static final int FALL_TIME = 5;
    private static final int SWAP_TIME = 7;
    // ms per dying frame
    private static final int DIE_FRAME_TIME = 50;
    byte type;
    int x;
    int y;
    int row;
    int column;
    // ms before the chip starts to move
    short delay;
    byte lockLevel;
    byte freezeLevel;
    byte bonus = -1;
    boolean hasCrystal;
    boolean survives;
    boolean dying;
    // 0-4 while dying, 5 once done
    byte dieFrame;
    boolean destroyed;
    boolean swapping;
    // set when the board's value at the chip's cell must be taken from the chip
    boolean typeChanged;
    private int dieTimer;
    // movement carried over between updates, in ms
    private int moveTime;

    /**
     * Places a chip of the given value at its cell; row may lie above the field before a fall.
     */
    final void init(byte value, int col, int row, byte freeze) {
        type = value;
        column = col;
        this.row = row;
        x = targetX();
        y = targetY();
        freezeLevel = freeze;
        lockLevel = 0;
        bonus = -1;
        delay = 0;
        hasCrystal = false;
        survives = false;
        dying = false;
        dieFrame = 0;
        destroyed = false;
        swapping = false;
        // the board takes the new chip's type
        typeChanged = true;
        dieTimer = 0;
        moveTime = 0;
    }

    // the chip belongs rows further down and falls there after delay; that cell takes its type
    final void setFallDistance(int rows) {
        row += rows;
        typeChanged = true;
    }

    // the other cell of a swap
    final void moveTo(int col, int row) {
        column = col;
        this.row = row;
        swapping = true;
    }

    private int targetX() {
        return originX + (column - 1) * cellWidth;
    }

    private int targetY() {
        return originY + (row - 1) * cellHeight;
    }

    /**
     * Returns true while the chip still waits, moves or dies.
     */
    final boolean update(long elapsed) {
        boolean busy = false;
        if (dying) {
            dieTimer += elapsed;
            while (dieTimer >= DIE_FRAME_TIME && dieFrame < 5) {
                dieTimer -= DIE_FRAME_TIME;
                dieFrame++;
            }
            if (dieFrame == 5) {
                dying = false;
                destroyed = true;
            }
            busy = true;
        }
        if (x == targetX() && y == targetY()) {
            moveTime = 0;
            return busy;
        }
        if (delay > 0) {
            delay = (short) Math.max(0, delay - elapsed);
            return true;
        }
        moveTime += elapsed;
        int step = swapping ? moveTime / SWAP_TIME : moveTime * FALL_PIXELS / FALL_TIME;
        if (step == 0) {
            return true;
        }
        moveTime = 0;
        x = approach(x, targetX(), step);
        y = approach(y, targetY(), step);
        return true;
    }

    private static int approach(int from, int to, int step) {
        return from < to ? Math.min(to, from + step) : Math.max(to, from - step);
    }
}
