/*
 * Draws an attached GameEngine as a square grid of cells with Java2D, reading the engine's public
 * fields on every repaint and keeping no game state of its own. resizeForEngine sets only the
 * preferred size. paintComponent works out the cell size again from the panel's real width and
 * height on each frame, so the board fits whatever space the layout gives it. Layers are painted
 * in this order: background, grid, settled cells, the pack glide, the flash overlay, then the
 * current piece with its ghost, scanlines and border. Each later layer paints over the earlier
 * ones.
 */
package org.fenrevan.tetgram.desktop;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;

/**
 * Custom Java2D panel that paints the game engine state as square
 * pixels. When an {@link GameEngine} is attached, the panel sizes itself
 * to the engine's board dimensions, bounded by {@link #getMaxBoardPx()}.
 */
public final class GamePanel extends JPanel {

    private GameEngine engine;
    /**
     * setTheme maps null to AMBER, so paintComponent can read theme fields without a null check.
     */
    private Theme theme = Theme.AMBER;

    /** Last cell size computed from engine. */
    private int lastCellPx = 18;

    /** Upper bound for the natural preferred size. */
    private int maxBoardPx = 420;

    public GamePanel() {
        super();
        setBackground(Color.BLACK);
        setFocusable(true);
        setPreferredSize(new Dimension(288, 288));
    }

    public void setEngine(GameEngine engine) {
        // Passing null puts the panel back into the placeholder state, with a square of
        // min(maxBoardPx, 288).
        this.engine = engine;
        resizeForEngine();
        repaint();
    }

    public void setTheme(Theme theme) {
        this.theme = theme != null ? theme : Theme.AMBER;
        repaint();
    }

    public Theme getTheme() { return theme; }

    public void setMaxBoardPx(int px) {
        this.maxBoardPx = Math.max(120, px);
        resizeForEngine();
    }

    public int getMaxBoardPx() { return maxBoardPx; }

    private void resizeForEngine() {
        if (engine == null) {
            // With no engine the side is min(maxBoardPx, 288). For example, 420 gives 288 and 200
            // gives 200.
            int s = Math.min(maxBoardPx, 288);
            setPreferredSize(new Dimension(s, s));
            revalidate();
            return;
        }
        int size = engine.size;
        // Cell size between 4 and 22 px, fitting maxBoardPx.
        int cell = Math.max(4, Math.min(22, maxBoardPx / size));
        lastCellPx = cell;
        // The board is square, with engine.size cells a side. For example, maxBoardPx 420 and size
        // 32 give 420/32 = 13, so the preferred size is 416. Size 10 gives 42, clamped to 22, so
        // 220. Size 200 gives 2, raised to 4, so 800, which can exceed maxBoardPx.
        int px = cell * size;
        setPreferredSize(new Dimension(px, px));
        revalidate();
    }

    @Override
    protected void paintComponent(Graphics g0) {
        super.paintComponent(g0);
        Graphics2D g = (Graphics2D) g0;
        // Antialiasing is turned off so that cell edges land on whole pixels.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

        int w = getWidth(), h = getHeight();

        // Background
        g.setColor(theme.bg);
        g.fillRect(0, 0, w, h);

        if (engine == null) {
            g.setColor(theme.dim);
            g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
            g.drawString("// AWAITING PROTOCOL //", 12, h / 2);
            return;
        }

        int size = engine.size;
        // Fit board to actual panel size.
        int cell = Math.min(w, h) / size;
        // For example, w=500, h=400 and size 32 give cell 12, boardPx 384, offX 58 and offY 8.
        // When the floor of 3 applies, boardPx can exceed the panel and the offsets go negative.
        if (cell < 3) cell = 3;
        int boardPx = cell * size;
        int offX = (w - boardPx) / 2;
        int offY = (h - boardPx) / 2;

        // Grid lines
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int px = offX + x * cell, py = offY + y * cell;
                g.setColor(theme.grid);
                // A width of cell-1 makes each outline cover exactly cell pixels, so neighbouring
                // outlines meet without overlapping.
                g.drawRect(px, py, cell - 1, cell - 1);
            }
        }

        // Flash overlay info (if any cleared cells are visible in this frame)
        Set<String> flashSet = null;
        // Keys use the same "x,y" text form as packDestKeys. The settled-cell pass uses them to
        // leave out cells that the flash overlay will draw.
        if (engine.flushing && engine.flashCells != null && !engine.flashCells.isEmpty()) {
            flashSet = new HashSet<String>();
            for (int i = 0; i < engine.flashCells.size(); i++) {
                GameEngine.Cell fc = (GameEngine.Cell) engine.flashCells.get(i);
                flashSet.add(fc.x + "," + fc.y);
            }
        }

        // Static settled cells (skip ones currently being packed/flashed)
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Destination cells are skipped while packing, so a block is not also shown at its
                // final spot while its moving copy is still gliding there.
                if (engine.packing && engine.packDestKeys.contains(x + "," + y)) continue;
                if (flashSet != null && flashSet.contains(x + "," + y)) continue;
                // The board is indexed [y][x]. 0 is empty, 1 is amber, and any other non-zero
                // value is green.
                int fac = engine.board[y][x];
                if (fac == 0) continue;
                int px = offX + x * cell, py = offY + y * cell;
                fillCell(g, px, py, cell, fac == 1 ? theme.amber : theme.green, 1f);
            }
        }

        // Pack animation: cells glide to destinations
        if (engine.packing && engine.packAnims != null) {
            float t = engine.packProgress();
            for (int i = 0; i < engine.packAnims.size(); i++) {
                GameEngine.AnimCell ac = (GameEngine.AnimCell) engine.packAnims.get(i);
                // Linear interpolation in cell units, scaled to pixels after the blend. For
                // example, fromX 3, toX 5 and t 0.5 give 4.0, so px = offX + 4*cell.
                float cx = ac.fromX + (ac.toX - ac.fromX) * t;
                float cy = ac.fromY + (ac.toY - ac.fromY) * t;
                int px = offX + Math.round(cx * cell);
                int py = offY + Math.round(cy * cell);
                fillCell(g, px, py, cell, ac.faction == 1 ? theme.amber : theme.green, 1f);
            }
        }

        // Flash overlay shrinking + bright cycling
        if (engine.flushing) {
            float prog = engine.flashProgress();
            // Toggles every 70 ms of flashMs: 0 to 69 is hot, 70 to 139 is not, and so on.
            boolean hot = ((engine.flashMs / 70L) % 2L) == 0L;
            float shrink = 1f;
            float alpha = 1f;
            // For the first 55% of progress the flash stays full size and opaque. After that k
            // rises from 0 to 1. For example, prog 0.775 gives k 0.5, shrink 0.575 and alpha 0.5.
            if (prog > 0.55f) {
                float k = (prog - 0.55f) / 0.45f;
                shrink = 1f - k * 0.85f;
                alpha = 1f - k;
            }
            for (int i = 0; i < engine.flashCells.size(); i++) {
                GameEngine.Cell fc = (GameEngine.Cell) engine.flashCells.get(i);
                // The cold phase uses a fixed pale yellow with alpha 120 whatever the theme. When
                // alpha < 1, the computed alpha replaces the colour's own alpha.
                Color col = hot ? theme.bright : new Color(255, 255, 200, 120);
                if (alpha < 1f) {
                    int a = Math.max(0, Math.min(255, Math.round(alpha * 255)));
                    col = new Color(col.getRed(), col.getGreen(), col.getBlue(), a);
                }
                int px = offX + fc.x * cell, py = offY + fc.y * cell;
                if (shrink < 0.99f) {
                    // For example, cell 12 and shrink 0.575 give an inset of round(0.425*10*0.5) =
                    // 2 per side, so s = 10 - 4 = 6. s never drops below 1.
                    int inset = Math.round((1f - shrink) * (cell - 2) * 0.5f);
                    int s = Math.max(1, cell - 2 - inset * 2);
                    g.setColor(col);
                    g.fillRect(px + 1 + inset, py + 1 + inset, s, s);
                } else {
                    g.setColor(col);
                    g.fillRect(px + 1, py + 1, cell - 2, cell - 2);
                }
            }
        }

        // Polyomino (live or falling) + ghost
        if (engine.current != null && !engine.flushing && !engine.packing) {
            // Live trajectory: during hard-drop, the polyomino cells follow
            // the animation path; otherwise they sit at engine.current.x/y.
            float liveX = engine.current.x;
            float liveY = engine.current.y;
            // While hard-dropping, the ghost is not drawn and the piece follows the interpolated
            // origin instead of its resting one.
            if (engine.hardDropping) {
                float t = engine.hardDropProgress();
                liveX = engine.hardDropFromX + (engine.hardDropToX - engine.hardDropFromX) * t;
                liveY = engine.hardDropFromY + (engine.hardDropToY - engine.hardDropFromY) * t;
            } else {
                List<int[]> ghost = engine.ghostCells();
                g.setColor(theme.ghost);
                for (int i = 0; i < ghost.size(); i++) {
                    int[] gc = ghost.get(i);
                    int gx = offX + gc[0] * cell + 2;
                    int gy = offY + gc[1] * cell + 2;
                    // Ghost outlines are inset 2 px and are cell-5 wide (at least 1), so they sit
                    // inside the grid line.
                    g.drawRect(gx, gy, Math.max(1, cell - 5), Math.max(1, cell - 5));
                }
            }
            List<int[]> cells = engine.cellsOf(engine.current);
            Color col = engine.current.faction == 1 ? theme.amber : theme.green;
            if (engine.hardDropping) {
                int shapeX0 = engine.current.x, shapeY0 = engine.current.y;
                for (int i = 0; i < cells.size(); i++) {
                    int[] c = cells.get(i);
                    // cellsOf gives absolute board cells. Subtracting current.x and current.y
                    // turns them into offsets within the shape, which are then added to the moving
                    // origin.
                    float fx = liveX + (c[0] - shapeX0);
                    float fy = liveY + (c[1] - shapeY0);
                    int px = offX + Math.round(fx * cell);
                    int py = offY + Math.round(fy * cell);
                    fillCell(g, px, py, cell, col, 1f);
                }
            } else {
                for (int i = 0; i < cells.size(); i++) {
                    int[] c = cells.get(i);
                    int px = offX + c[0] * cell, py = offY + c[1] * cell;
                    fillCell(g, px, py, cell, col, 1f);
                }
            }
        }

        // CRT scanlines (subtle)
        g.setColor(new Color(0, 0, 0, 28));
        // Every second pixel row across the whole panel, margins included, is darkened with alpha
        // 28.
        for (int y = 0; y < h; y += 2) g.fillRect(0, y, w, 1);

        // Outer border
        g.setColor(theme.fg);
        // The border sits one pixel outside the board on every side. A width of cell*size+1 spans
        // boardPx+2 pixels.
        g.drawRect(offX - 1, offY - 1, cell * size + 1, cell * size + 1);
    }

    /** Fills a cell with optional alpha and a light highlight along the
     *  top edge. */
    private void fillCell(Graphics2D g, int px, int py, int cell, Color col, float alpha) {
        // Cells of 2 px or less are filled solid, with no inset or highlight.
        if (cell <= 2) {
            g.setColor(col);
            g.fillRect(px, py, Math.max(1, cell), Math.max(1, cell));
            return;
        }
        // An alpha below 0.99 replaces the colour's own alpha. Every call shown passes 1f, so the
        // colour is used unchanged.
        if (alpha < 0.99f) {
            int a = Math.max(0, Math.min(255, Math.round(alpha * 255)));
            g.setColor(new Color(col.getRed(), col.getGreen(), col.getBlue(), a));
        } else {
            g.setColor(col);
        }
        // Body
        g.fillRect(px + 1, py + 1, cell - 2, cell - 2);
        // Highlight top edge
        g.setColor(new Color(255, 255, 220, 40));
        // A translucent strip at most 2 px tall is laid over the top of the body.
        g.fillRect(px + 1, py + 1, cell - 2, Math.min(2, cell - 2));
    }
}
