/*
 * Keeps a square board of settled faction cells and one falling piece, and runs that piece from
 * spawn to lock. A piece spawns on the edge opposite its gravity. It then steps, strafes and
 * rotates while canAct allows, and locks when a gravity step is blocked. Locking writes the piece
 * into board and calls settle, which either starts a purge flash or spawns the next piece.
 * updateAnimations drives the rest: it finishes a hard drop, then at the end of a flash clears and
 * packs, and at the end of a pack settles again, so purges can chain. While any animation runs,
 * inputLocked turns every player action and tick into a no-op.
 */
package org.fenrevan.tetgram.desktop;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Game state and rules, with no Swing in it. TameGramApp drives it from its frame timer and
 * GamePanel paints its public fields.
 *
 * <p>Each piece falls along its own gravity vector and can never be moved against it. When a
 * piece locks, every 4-connected group of exactly 8 cells of one faction is purged: the cells
 * flash, are cleared, and the rest packs along the locked piece's vector.
 */
public final class GameEngine {

    /** Board value of an empty cell; factions are 1 (amber) and 2 (green). */
    private static final int EMPTY = 0;
    /** A group of exactly this many same-faction cells is purged. */
    private static final int PURGE_SIZE = 8;

    /**
     * Lengths in ms. updateAnimations ends a stage once its elapsed time reaches its length, and
     * the progress methods divide by these values, so 60 ms into a hard drop reads 0.5.
     */
    private static final long FLASH_MS = 560L;
    private static final long PACK_MS = 200L;
    private static final long HARD_DROP_MS = 120L;

    /**
     * One letter per shape. spawn uses indexOf on this string to pick the SHAPES entry, so the two
     * must keep the same order.
     */
    private static final String TYPES = "IOTSZLJ";
    /** Cell offsets of the seven tetrominoes, in the order of TYPES, each with min x and y 0. */
    private static final int[][][] SHAPES = {
        {{0, 0}, {1, 0}, {2, 0}, {3, 0}},
        {{0, 0}, {1, 0}, {0, 1}, {1, 1}},
        {{0, 0}, {1, 0}, {2, 0}, {1, 1}},
        {{1, 0}, {2, 0}, {0, 1}, {1, 1}},
        {{0, 0}, {1, 0}, {1, 1}, {2, 1}},
        {{0, 0}, {0, 1}, {0, 2}, {1, 2}},
        {{1, 0}, {1, 1}, {1, 2}, {0, 2}}
    };

    /**
     * Gravity vectors. The constructor is private, so these four are the only instances and
     * reference comparison is valid.
     */
    public static final class Gravity {
        /**
         * A unit step along one axis. purge also uses the four vectors as its neighbour offsets.
         */
        public final int dx, dy;
        public final String symbol;

        private Gravity(int dx, int dy, String symbol) {
            this.dx = dx; this.dy = dy; this.symbol = symbol;
        }

        public static final Gravity DOWN  = new Gravity(0, 1, "↓");
        public static final Gravity UP    = new Gravity(0, -1, "↑");
        public static final Gravity LEFT  = new Gravity(-1, 0, "←");
        public static final Gravity RIGHT = new Gravity(1, 0, "→");

        /**
         * spawn draws a random entry from this array, and purge walks it to visit the four
         * neighbours of a cell.
         */
        static final Gravity[] ALL = {DOWN, UP, LEFT, RIGHT};
    }

    /** The falling polyomino. x and y are the top-left corner of its cells' bounding box. */
    public static final class Piece {
        /**
         * Offsets as {x, y}. spawn points this at a SHAPES entry itself, and rotate swaps in a new
         * array rather than writing into the old one, so the shared table is never changed.
         */
        public int[][] cells;
        public int x, y;
        public int faction;
        public Gravity gravity;
    }

    /**
     * A board position. purge builds groups from these, and flashCells holds them.
     */
    public static final class Cell {
        public final int x, y;
        Cell(int x, int y) { this.x = x; this.y = y; }
    }

    /**
     * One cell's move during a pack, from its old to its new position, kept for drawing. board
     * already holds the destination by the time this is created.
     */
    public static final class AnimCell {
        public final int fromX, fromY, toX, toY, faction;
        AnimCell(int fromX, int fromY, int toX, int toY, int faction) {
            this.fromX = fromX; this.fromY = fromY;
            this.toX = toX; this.toY = toY; this.faction = faction;
        }
    }

    public final int size;
    /** board[y][x]: EMPTY or the faction of a settled cell. */
    public final int[][] board;
    public final boolean randomGravity;
    private final Random rnd = new Random();

    /**
     * Null from a lock until the next spawn, so during a flash or pack, and for good once the game
     * is over. canAct checks it before any move.
     */
    public Piece current;
    public String nextType;
    public int nextFaction;

    public int score;
    public int level = 1;
    public int purges;
    public boolean paused;
    public boolean gameOver;

    // Animations. The lists are never null, so GamePanel can read them unchecked.
    public boolean flushing;
    /**
     * The cells of the groups being flashed. They leave board only when the flash ends.
     */
    public List flashCells = new ArrayList();
    public long flashMs;
    public boolean packing;
    public List packAnims = new ArrayList();
    /**
     * Destinations of packAnims as "x,y" strings, for example "15,3".
     */
    public Set packDestKeys = new HashSet();
    private long packMs;
    public boolean hardDropping;
    public int hardDropFromX, hardDropFromY, hardDropToX, hardDropToY;
    private long hardDropMs;
    /** Gravity of the piece that locked last; the pack runs along it. */
    private Gravity packGravity = Gravity.DOWN;

    /**
     * pickNext must run first, because spawn builds the piece from nextType and nextFaction and
     * then picks again for the preview.
     */
    public GameEngine(int size, boolean randomGravity) {
        this.size = size;
        this.board = new int[size][size];
        this.randomGravity = randomGravity;
        pickNext();
        spawn();
    }

    private void pickNext() {
        nextType = String.valueOf(TYPES.charAt(rnd.nextInt(TYPES.length())));
        // 1 or 2, each equally likely.
        nextFaction = 1 + rnd.nextInt(2);
    }

    /**
     * The next piece enters centred on the edge its gravity comes from. If any of its cells is
     * taken, the game is over.
     */
    private void spawn() {
        Piece p = new Piece();
        p.cells = SHAPES[TYPES.indexOf(nextType)];
        p.faction = nextFaction;
        // Without randomGravity every piece falls DOWN.
        p.gravity = randomGravity ? Gravity.ALL[rnd.nextInt(Gravity.ALL.length)] : Gravity.DOWN;
        int w = extent(p.cells, 0), h = extent(p.cells, 1);
        // The piece is centred on both axes first, then moved to the start edge along gravity's
        // axis. For example, an O piece on a 12 board gets x = 5 and, with DOWN, y = 0.
        p.x = (size - w) / 2;
        p.y = (size - h) / 2;
        if (p.gravity == Gravity.DOWN) p.y = 0;
        else if (p.gravity == Gravity.UP) p.y = size - h;
        else if (p.gravity == Gravity.RIGHT) p.x = 0;
        else p.x = size - w;
        // The preview is picked before the fit test, so it changes even when this spawn ends the
        // game.
        pickNext();
        if (!fits(p.cells, p.x, p.y)) {
            gameOver = true;
            current = null;
            return;
        }
        current = p;
    }

    /** Width (axis 0) or height (axis 1) of a shape. */
    private static int extent(int[][] cells, int axis) {
        int max = 0;
        for (int i = 0; i < cells.length; i++) max = Math.max(max, cells[i][axis]);
        return max + 1;
    }

    /** Board cells of a piece at its anchor, as int[]{x, y}. */
    public List cellsOf(Piece p) {
        return cellsAt(p.cells, p.x, p.y);
    }

    private static List cellsAt(int[][] cells, int ax, int ay) {
        List out = new ArrayList();
        for (int i = 0; i < cells.length; i++) {
            out.add(new int[]{ax + cells[i][0], ay + cells[i][1]});
        }
        return out;
    }

    /**
     * Fails when any cell would leave the board or cover a settled cell. Moves, rotations, the
     * landing search and spawning all go through this check.
     */
    private boolean fits(int[][] cells, int ax, int ay) {
        for (int i = 0; i < cells.length; i++) {
            int x = ax + cells[i][0], y = ay + cells[i][1];
            if (x < 0 || y < 0 || x >= size || y >= size || board[y][x] != EMPTY) return false;
        }
        return true;
    }

    private boolean canAct() {
        // Every player action and tick checks this first. A hard drop, flash or pack keeps input
        // locked until updateAnimations ends it.
        return current != null && !paused && !gameOver && !inputLocked();
    }

    /** One gravity step; a piece that cannot take it locks. */
    public void tick() {
        if (!canAct()) return;
        // A blocked gravity step is the only way a tick locks a piece; a block to the side never
        // does.
        if (!step(current.gravity.dx, current.gravity.dy)) lock();
    }

    public void strafe(boolean left) {
        // Always horizontal. Under RIGHT gravity moveAbs refuses a left strafe, and under LEFT
        // gravity a left strafe moves with gravity.
        moveAbs(left ? -1 : 1, 0);
    }

    /** Moves by (dx, dy) unless that points against gravity or is blocked; never locks. */
    public void moveAbs(int dx, int dy) {
        if (!canAct()) return;
        // A negative dot product means the move has a part against gravity. With DOWN, (0, -1)
        // gives -1 and is refused, while (1, 0) gives 0 and is allowed.
        if (dx * current.gravity.dx + dy * current.gravity.dy < 0) return;
        step(dx, dy);
    }

    /** Moves the current piece by (dx, dy) if its cells stay free; false when blocked. */
    private boolean step(int dx, int dy) {
        if (!fits(current.cells, current.x + dx, current.y + dy)) return false;
        current.x += dx;
        current.y += dy;
        return true;
    }

    /** Quarter turn clockwise in place, or nothing when the turned cells are not free. */
    public void rotate() {
        if (!canAct()) return;
        int maxY = extent(current.cells, 1) - 1;
        int[][] turned = new int[current.cells.length][];
        for (int i = 0; i < turned.length; i++) {
            turned[i] = new int[]{maxY - current.cells[i][1], current.cells[i][0]};
        }
        // There is no wall kick: a blocked turn is simply dropped.
        if (fits(turned, current.x, current.y)) current.cells = turned;
    }

    /** Steps along gravity until the next step is blocked; returns that anchor. */
    private int[] landing() {
        int x = current.x, y = current.y;
        // Stops at the last free anchor. If the piece already rests on something, that anchor is
        // the current position.
        while (fits(current.cells, x + current.gravity.dx, y + current.gravity.dy)) {
            x += current.gravity.dx;
            y += current.gravity.dy;
        }
        return new int[]{x, y};
    }

    /** Where the current piece would lock. */
    public List ghostCells() {
        // Returns an empty list when there is no piece, so the panel can draw the result without a
        // null check.
        if (current == null) return new ArrayList();
        int[] at = landing();
        return cellsAt(current.cells, at[0], at[1]);
    }

    public void hardDrop() {
        if (!canAct()) return;
        // Only records the start and end anchors and starts the timer. The piece moves and locks
        // when updateAnimations finishes the drop.
        int[] at = landing();
        hardDropFromX = current.x;
        hardDropFromY = current.y;
        hardDropToX = at[0];
        hardDropToY = at[1];
        hardDropMs = 0L;
        hardDropping = true;
    }

    public void togglePause() {
        if (!gameOver) paused = !paused;
    }

    public boolean inputLocked() {
        return flushing || packing || hardDropping;
    }

    /** 500 ms at level 1, 40 ms less each level, never below 100 ms. */
    public long dropIntervalMs() {
        // For example, level 2 gives 460 ms, and from level 11 on the 100 ms floor holds.
        return Math.max(100L, 500L - 40L * (level - 1));
    }

    public float flashProgress() { return progress(flashMs, FLASH_MS); }
    public float packProgress() { return progress(packMs, PACK_MS); }
    public float hardDropProgress() { return progress(hardDropMs, HARD_DROP_MS); }

    private static float progress(long ms, long len) {
        // Clamped to 0..1 because the last frame usually runs past the stage's length.
        return Math.max(0f, Math.min(1f, ms / (float) len));
    }

    /** Advances whichever animation runs; at its end the next stage starts. */
    public void updateAnimations(long dtMs) {
        // Only one stage advances per call, and time past a stage's end is not carried into the
        // next stage.
        if (hardDropping) {
            hardDropMs += dtMs;
            if (hardDropMs < HARD_DROP_MS) return;
            hardDropping = false;
            // lock runs settle, which may start a flash at once.
            current.x = hardDropToX;
            current.y = hardDropToY;
            lock();
        } else if (flushing) {
            flashMs += dtMs;
            if (flashMs < FLASH_MS) return;
            flushing = false;
            // Cells leave board only now, so the whole flash shows them still in place.
            for (int i = 0; i < flashCells.size(); i++) {
                Cell c = (Cell) flashCells.get(i);
                board[c.y][c.x] = EMPTY;
            }
            pack();
            // If nothing moved there is no pack to wait for, so settle runs at once. It can find
            // new groups and start another flash.
            if (!packing) settle();
        } else if (packing) {
            packMs += dtMs;
            if (packMs < PACK_MS) return;
            packing = false;
            // A pack can join cells into new groups of eight, so settling here lets purges chain
            // until none remain and a piece spawns.
            settle();
        }
    }

    private void lock() {
        List cells = cellsOf(current);
        for (int i = 0; i < cells.size(); i++) {
            int[] c = (int[]) cells.get(i);
            board[c[1]][c[0]] = current.faction;
        }
        // Each locked piece scores 1.
        score += 1;
        // Saved before current is cleared, because a later pack runs along it.
        packGravity = current.gravity;
        current = null;
        settle();
    }

    /** Purges what there is to purge, else spawns the next piece. */
    private void settle() {
        if (!purge()) spawn();
    }

    /**
     * Finds every 4-connected same-faction group of exactly PURGE_SIZE cells and starts the flash
     * for them. Returns false when there is none.
     */
    private boolean purge() {
        // seen marks a cell when it is pushed, so each cell joins exactly one group and is popped
        // once.
        boolean[][] seen = new boolean[size][size];
        List hit = new ArrayList();
        int groups = 0;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Each settled cell not yet seen seeds a flood fill of its own faction.
                if (board[y][x] == EMPTY || seen[y][x]) continue;
                List group = new ArrayList();
                List todo = new ArrayList();
                todo.add(new Cell(x, y));
                seen[y][x] = true;
                while (!todo.isEmpty()) {
                    // The list works as a stack, taking from the end, so the flood fill runs depth
                    // first.
                    Cell c = (Cell) todo.remove(todo.size() - 1);
                    group.add(c);
                    for (int d = 0; d < Gravity.ALL.length; d++) {
                        int nx = c.x + Gravity.ALL[d].dx, ny = c.y + Gravity.ALL[d].dy;
                        if (nx < 0 || ny < 0 || nx >= size || ny >= size) continue;
                        // A neighbour joins only if it matches the seed cell's faction.
                        if (seen[ny][nx] || board[ny][nx] != board[y][x]) continue;
                        seen[ny][nx] = true;
                        todo.add(new Cell(nx, ny));
                    }
                }
                // Exactly eight: a group of nine or more stays on the board.
                if (group.size() == PURGE_SIZE) {
                    hit.addAll(group);
                    groups++;
                }
            }
        }
        if (groups == 0) return false;
        purges += groups;
        // Scored at the level before this purge raises it. For example, one group at level 1 adds
        // 10, and purges going from 3 to 4 then moves level to 2.
        score += 10 * level * groups;
        // The level goes up by one every 4 purges.
        level = 1 + purges / 4;
        flashCells = hit;
        flashMs = 0L;
        flushing = true;
        return true;
    }

    /**
     * In each line along packGravity, settled cells keep their order and close up against the
     * edge it points to. board takes the packed layout at once; packing stays false when nothing
     * moved.
     */
    private void pack() {
        // New collections rather than cleared ones, so lists handed out earlier keep their
        // content.
        packAnims = new ArrayList();
        packDestKeys = new HashSet();
        for (int line = 0; line < size; line++) {
            int filled = 0;
            // k counts from the target edge outward. filled counts the cells already closed up, so
            // to is the next free slot from that edge.
            for (int k = 0; k < size; k++) {
                int[] from = linePos(line, k);
                int fac = board[from[1]][from[0]];
                if (fac == EMPTY) continue;
                int[] to = linePos(line, filled++);
                // A cell already in its slot gets no animation.
                if (to[0] == from[0] && to[1] == from[1]) continue;
                // to is never further from the edge than from, and that slot was already read in
                // this pass, so no settled cell is overwritten.
                board[from[1]][from[0]] = EMPTY;
                board[to[1]][to[0]] = fac;
                packAnims.add(new AnimCell(from[0], from[1], to[0], to[1], fac));
                packDestKeys.add(to[0] + "," + to[1]);
            }
        }
        packMs = 0L;
        // When nothing moved, packing stays false and updateAnimations settles at once.
        packing = !packAnims.isEmpty();
    }

    /** The k-th cell of a line, counted from the edge packGravity points to. */
    private int[] linePos(int line, int k) {
        // For example, with size 16 and RIGHT, k = 0 is x = 15 and k = 2 is x = 13. UP and LEFT
        // count up from 0.
        int far = size - 1 - k;
        if (packGravity.dx > 0) return new int[]{far, line};
        if (packGravity.dx < 0) return new int[]{k, line};
        if (packGravity.dy > 0) return new int[]{line, far};
        return new int[]{line, k};
    }
}
