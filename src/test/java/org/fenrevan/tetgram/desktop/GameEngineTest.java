/*
 * Drives GameEngine through its public fields. Each test builds an engine, sets the spawned
 * piece's shape, gravity and position by hand, and writes settled cells straight into board. It
 * then calls ticks, moves or updateAnimations and checks board, score and the animation flags, so
 * no result depends on the random spawn.
 */
package org.fenrevan.tetgram.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class GameEngineTest {

    private static final int[][] O = {{0, 0}, {1, 0}, {0, 1}, {1, 1}};
    private static final int[][] I = {{0, 0}, {1, 0}, {2, 0}, {3, 0}};

    /**
     * Checks that every {x, y} in cells holds the given faction on the board.
     */
    private static void assertPlaced(GameEngine e, List cells, int faction) {
        for (int i = 0; i < cells.size(); i++) {
            int[] c = (int[]) cells.get(i);
            assertEquals(faction, e.board[c[1]][c[0]]);
        }
    }

    @Test
    public void tickFallsAlongGravityLocksAtTheEdgeAndSpawnsTheNext() {
        // Gravity is not random, so the replacement piece must spawn falling DOWN from row 0.
        GameEngine e = new GameEngine(12, false);
        GameEngine.Piece p = e.current;
        p.cells = O;
        p.gravity = GameEngine.Gravity.LEFT;
        p.x = 2;
        p.y = 5;
        // Starting at x 2 under LEFT, the first tick reaches x 1 and the second reaches x 0
        // without locking. The third is blocked by the edge and locks.
        e.tick();
        assertEquals(1, p.x);
        assertEquals(5, p.y);
        e.tick();
        assertSame(p, e.current);
        List at = e.cellsOf(p);
        e.tick();
        assertPlaced(e, at, p.faction);
        assertEquals(1, e.score);
        assertNotSame(p, e.current);
        assertSame(GameEngine.Gravity.DOWN, e.current.gravity);
        assertEquals(0, e.current.y);
    }

    @Test
    public void movesAgainstGravityOrIntoCellsAreRefused() {
        GameEngine e = new GameEngine(12, false);
        GameEngine.Piece p = e.current;
        p.cells = O;
        p.x = 4;
        p.y = 3;
        // The O at (4, 3) falls DOWN: moving up is refused, while moving down and strafing either
        // way go through.
        e.moveAbs(0, -1);
        assertEquals(3, p.y);
        e.moveAbs(0, 1);
        assertEquals(4, p.y);
        e.strafe(true);
        assertEquals(3, p.x);
        e.strafe(false);
        assertEquals(4, p.x);
        // A settled cell at (6, 4) blocks the strafe right from x 4, since the O would then cover
        // x 5 to 6.
        e.board[4][6] = 2;
        e.strafe(false);
        assertEquals(4, p.x);
        p.x = 0;
        e.strafe(true);
        assertEquals(0, p.x);
    }

    @Test
    public void rotateTurnsClockwiseOnlyWhenTheCellsAreFree() {
        GameEngine e = new GameEngine(12, false);
        GameEngine.Piece p = e.current;
        p.cells = I;
        p.x = 4;
        p.y = 0;
        e.board[2][4] = 1;
        e.rotate();
        assertSame(I, p.cells);
        e.board[2][4] = 0;
        e.rotate();
        List cells = e.cellsOf(p);
        for (int i = 0; i < 4; i++) {
            assertEquals(4, ((int[]) cells.get(i))[0]);
        }
    }

    @Test
    public void hardDropLandsOnTheGhostOnceAnimated() {
        GameEngine e = new GameEngine(12, false);
        GameEngine.Piece p = e.current;
        List ghost = e.ghostCells();
        e.hardDrop();
        assertTrue(e.inputLocked());
        // Two 60 ms frames make up the 120 ms drop. The second reaches it, and the piece locks on
        // the ghost cells.
        e.updateAnimations(60L);
        assertTrue(e.hardDropping);
        e.updateAnimations(60L);
        assertFalse(e.hardDropping);
        assertPlaced(e, ghost, p.faction);
        assertEquals(1, e.score);
    }

    @Test
    public void exactlyEightOfOneFactionIsFlashedClearedAndPackedAlongTheVector() {
        GameEngine e = new GameEngine(16, false);
        // Amber fills x 15 over rows 0 to 3. The O under RIGHT is blocked at once by (15, 0), so
        // it locks at x 13 to 14 over rows 0 to 1 and joins those four to make eight. The nine
        // amber lower down and the 4-and-4 block are not exactly eight, so they stay.
        for (int y = 0; y < 4; y++) e.board[y][15] = 1;
        e.board[2][14] = 2;
        e.board[3][14] = 2;
        for (int y = 5; y < 14; y++) e.board[y][15] = 1;   // nine amber
        for (int y = 5; y < 9; y++) {
            e.board[y][13] = 2;                            // four green and four amber touching
            e.board[y][12] = 1;
        }
        // With 3 earlier purges this purge makes 4. The score is 1 for the lock plus 10 at level
        // 1, and then the level becomes 2.
        e.purges = 3;
        GameEngine.Piece p = e.current;
        p.cells = O;
        p.faction = 1;
        p.gravity = GameEngine.Gravity.RIGHT;
        p.x = 13;
        p.y = 0;
        e.tick();
        assertTrue(e.flushing);
        assertEquals(8, e.flashCells.size());
        assertEquals(4, e.purges);
        assertEquals(2, e.level);
        assertEquals(11, e.score);
        assertEquals(460L, e.dropIntervalMs());
        assertNull(e.current);

        // Packing right moves one green cell each in rows 2 and 3 to x 15. In rows 5 to 8 it moves
        // green from 13 to 14 and amber from 12 to 13, ten moves in all.
        e.updateAnimations(560L);
        assertFalse(e.flushing);
        assertTrue(e.packing);
        assertEquals(0, e.board[0][15]);
        assertEquals(2, e.board[2][15]);
        assertEquals(0, e.board[2][14]);
        assertEquals(10, e.packAnims.size());
        assertTrue(e.packDestKeys.contains("15,3"));

        // No group of eight remains after the pack, so settle spawns a piece.
        e.updateAnimations(200L);
        assertFalse(e.packing);
        assertNotNull(e.current);
        assertEquals(1, e.board[13][15]);
        assertEquals(2, e.board[5][14]);
        assertEquals(1, e.board[8][13]);
    }

    @Test
    public void aBlockedSpawnEndsTheGame() {
        GameEngine e = new GameEngine(12, false);
        // Starting low, the piece falls and locks at the bottom within 20 ticks. The next spawn at
        // row 0 then hits the filled row.
        e.current.y = 5;
        for (int x = 0; x < 12; x++) e.board[0][x] = 2;
        for (int i = 0; i < 20 && !e.gameOver; i++) e.tick();
        assertTrue(e.gameOver);
        assertNull(e.current);
        // Pausing is refused once the game is over.
        e.togglePause();
        assertFalse(e.paused);
    }

    @Test
    public void inputIsIgnoredWhilePaused() {
        GameEngine e = new GameEngine(12, false);
        GameEngine.Piece p = e.current;
        p.cells = I;
        p.x = 4;
        p.y = 2;
        // Every action and the tick are tried while paused, and none may move, turn or drop the
        // piece.
        e.togglePause();
        e.strafe(true);
        e.moveAbs(0, 1);
        e.rotate();
        e.hardDrop();
        e.tick();
        assertEquals(4, p.x);
        assertEquals(2, p.y);
        assertSame(I, p.cells);
        assertFalse(e.hardDropping);
        e.togglePause();
        e.strafe(true);
        assertEquals(3, p.x);
    }
}
