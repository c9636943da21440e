/*
 * Runs a Swing window for a falling-block game. It builds a banner, a center column (HUD cells,
 * board, status line, command buttons, settings) and a side column (score log, name entry, brief
 * text). A 16 ms Swing Timer drives gameFrame, which either advances engine animations or turns
 * elapsed time into gravity ticks and replays held movement keys. It then refreshes the HUD and
 * repaints the board. Keyboard and button handlers call the engine directly; engine stays null
 * until INIT builds a GameEngine from the size and gravity settings. A UI scale taken from the
 * screen work area sets fonts, gaps and board size caps, and after game over the TX button saves
 * the score through ScoreStore and reloads the log.
 */
package org.fenrevan.tetgram.desktop;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

/**
 * Main game frame: HUD, board, controls, score log and brief.
 */
public final class TameGramApp extends JFrame {

    /**
     * Shown in the title bar and in the banner text.
     */
    public static final String VERSION = "1.2.0-java";
    public static final String APP_NAME = "TameGram";

    /** Design size the UI scale is computed from, and the smallest usable size. */
    private static final int DESIGN_W = 1024;
    /**
     * With DESIGN_W this gives the lower bound for the scale: 640/1024 and 480/768 are both 0.625.
     */
    private static final int DESIGN_H = 768;
    /**
     * Minimum usable width and height; the available area is raised to these before the scale is
     * computed.
     */
    private static final int MIN_W    = 640;
    private static final int MIN_H    = 480;

    /**
     * Loads and stores score entries; its data directory path appears in the brief and in the
     * confirmation after a submit.
     */
    private final ScoreStore  scores = new ScoreStore();
    /**
     * Draws the engine state and is the main key receiver, so most handlers hand focus back to it.
     */
    private final GamePanel   board  = new GamePanel();

    /**
     * HUD values; lab gives them a 13 pt monospaced font and the amber bright color until
     * applyThemeChrome and applyUiScale restyle them.
     */
    private final JLabel lblScore    = lab("0");
    private final JLabel lblLevel    = lab("01");
    private final JLabel lblPurges   = lab("0");
    private final JLabel lblGravity  = lab("—");
    private final JLabel lblFaction  = lab("—");
    private final JLabel lblNext     = lab("—");

    private final JLabel lblStatus = new JLabel("STATUS: CONDITIONING ACTIVE");
    /**
     * Read-only score listing, rebuilt as a whole by refreshScoreboard.
     */
    private final JTextArea lblLog = new JTextArea(8, 18);
    private final JTextField fldName = new JTextField("ANON", 8);
    /**
     * Enabled by gameFrame once the engine reports game over and this game has not yet been saved;
     * disabled again by startGame and by a successful submit.
     */
    private final JButton btnSubmit = new JButton("// TX");
    /**
     * Index 1 selects SULFUR; any other index selects AMBER.
     */
    private final JComboBox<String> cboPalette = new JComboBox<String>(new String[]{"AMBER", "SULFUR"});
    /**
     * Board size handed to the GameEngine constructor on INIT; the constructor preselects 32. No
     * listener is attached, so a change only counts at the next INIT.
     */
    private final JComboBox<Integer> cboSize = new JComboBox<Integer>(new Integer[]{
        Integer.valueOf(12), Integer.valueOf(16), Integer.valueOf(20), Integer.valueOf(24),
        Integer.valueOf(32), Integer.valueOf(40), Integer.valueOf(48)
    });
    /**
     * Passed to GameEngine as the random-gravity flag and saved with the score as "random" or
     * "fixed".
     */
    private final JCheckBox chkRandomGravity = new JCheckBox("Rnd vec", true);

    private final JLabel lblBanner = new JLabel();
    private final JLabel lblKeys   = new JLabel();
    private final JLabel lblFoot   = new JLabel();
    private final JLabel lblPal    = new JLabel("PHOS");
    private final JLabel lblSize   = new JLabel("MAT");
    private final JTextArea lblWarn = new JTextArea();

    /**
     * Kept as fields so scaling, fitting and recoloring can reach them after construction; they
     * are null until the build methods run, hence the null checks elsewhere.
     */
    private JPanel sidePanel;
    private JPanel bannerPanel;
    private JPanel footPanel;
    private JPanel rootPad;
    private JPanel scorePanel;
    private JScrollPane scoreScroll;
    /**
     * Buttons made by smallBtn, recolored on every theme change.
     */
    private final ArrayList chromeButtons = new ArrayList();

    /**
     * Null until the first INIT; every handler checks this before touching it.
     */
    private GameEngine engine;
    private Theme theme = Theme.AMBER;
    /**
     * Stopped when the window is closing.
     */
    private Timer loop;
    /**
     * Time of the previous frame; 0 means unset, so the first frame sees dt = 0.
     */
    private long lastTickMs;
    /**
     * Play time not yet spent on gravity ticks; carries the remainder between frames.
     */
    private long dropAccMs;

    /**
     * Boxed key codes that are currently down. The key listener ignores repeated keyPressed events
     * for keys already in the set, and hold-repeat checks membership before moving.
     */
    private final Set held = new HashSet();
    /**
     * Delay from the first press to the first repeat, then ARR_MS between repeats. A press at
     * t=1000 moves once; further moves come on the first frames at or after 1220, then about 70 ms
     * apart.
     */
    private static final long DAS_MS = 220L;
    private static final long ARR_MS = 70L;

    /**
     * Direction codes used only to pick which next-repeat time armRepeat sets.
     */
    private static final int DIR_LEFT = 1;
    private static final int DIR_RIGHT = 2;
    private static final int DIR_UP = 3;
    private static final int DIR_DOWN = 4;

    /**
     * Next repeat time per direction in epoch milliseconds; 0 means no repeat armed.
     */
    private long leftNextMs;
    private long rightNextMs;
    private long upNextMs;
    private long downNextMs;
    /**
     * Blocks saving the same finished game twice; reset by startGame.
     */
    private boolean scoreSubmitted;

    /** UI scale factor, 0.625 .. 1.0, relative to the 1024x768 design. */
    private float uiScale = 1.0f;
    // derived pixel sizes
    private int fontBase = 11;
    /**
     * Defaults used until applyUiScale recomputes them; smallBtn and titled fall back to 9 if
     * fontTiny is not positive.
     */
    private int fontHud  = 13;
    private int fontTiny = 9;
    private int gap = 4;
    private int pad = 4;

    /**
     * The panels must exist before wiring, theming and scaling touch them, and the scale must be
     * computed before applyUiScale reads it.
     */
    public TameGramApp() {
        super(APP_NAME + " — Social Conditioning Engine  [" + VERSION + "]");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // The border and gaps of 4 here are replaced by scaled values in applyUiScale.
        rootPad = new JPanel(new BorderLayout(4, 4));
        rootPad.setBorder(new EmptyBorder(4, 4, 4, 4));
        // Replaced by theme.chrome in applyThemeChrome.
        rootPad.setBackground(new Color(13, 0, 0));
        setContentPane(rootPad);

        rootPad.add(buildTop(), BorderLayout.NORTH);
        rootPad.add(buildCenter(), BorderLayout.CENTER);
        rootPad.add(buildSide(), BorderLayout.EAST);
        rootPad.add(buildFoot(), BorderLayout.SOUTH);

        // Key handling goes to both the board and the frame; wireTabAsRotate then turns off Tab
        // focus traversal so Tab acts as a game key.
        wireKeys();
        wireTabAsRotate();
        wireActions();
        refreshScoreboard();
        // Needs the build methods above to have run so every panel has its theme colors.
        applyThemeChrome();

        // Fit sub-1024x768 / high-DPI desktops
        computeScaleFromScreen();
        // Must follow computeScaleFromScreen, which sets uiScale.
        applyUiScale();
        // Default matrix size for the first game.
        cboSize.setSelectedItem(Integer.valueOf(32));

        // Timer actions run on the event dispatch thread, as key and button events do, so engine
        // and component state are touched from one thread only.
        loop = new Timer(16, new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                gameFrame();
            }
        });
        loop.start();

        // Stops frame updates before the window closes.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                if (loop != null) loop.stop();
            }
        });

        // Every resize or maximize recomputes the board cap from the new client area.
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                fitBoardToClient();
            }
        });

        // pack sets the preferred size, which fitWindowToScreen then clamps, so the order matters.
        pack();
        fitWindowToScreen();
        setLocationRelativeTo(null);
        // The board must own focus for its key listener to receive input.
        board.requestFocusInWindow();
    }

    /**
     * Returns the work-area insets (such as task bars) of the frame's screen, or of the default
     * screen when the frame has no configuration yet; any exception gives zero insets, so callers
     * fall back to the full screen.
     */
    private Insets screenInsets() {
        try {
            GraphicsConfiguration gc = getGraphicsConfiguration();
            if (gc == null) {
                gc = GraphicsEnvironment.getLocalGraphicsEnvironment().
                        getDefaultScreenDevice().getDefaultConfiguration();
            }
            return Toolkit.getDefaultToolkit().getScreenInsets(gc);
        } catch (Exception e) {
            return new Insets(0, 0, 0, 0);
        }
    }

    /** Scale from 1024x768; cap 1.0; floor 0.625 (640x480). */
    private void computeScaleFromScreen() {
        // Work area = screen minus insets, less 8 px wide and 28 px high for the window frame and
        // title. For a 1366x768 screen with a 40 px task bar: aw = 1358, ah = 700, sx ≈ 1.33, sy ≈
        // 0.911, so uiScale ≈ 0.911.
        Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
        Insets in = screenInsets();
        int aw = scr.width - in.left - in.right;
        int ah = scr.height - in.top - in.bottom;
        aw = Math.max(MIN_W, aw - 8);
        ah = Math.max(MIN_H, ah - 28);
        float sx = aw / (float) DESIGN_W;
        float sy = ah / (float) DESIGN_H;
        float s = Math.min(sx, sy);
        // Never enlarges past the design size.
        if (s > 1.0f) s = 1.0f;
        // Both ratios are 0.625; since aw and ah were already raised to 640 and 480, s cannot fall
        // below this here.
        float floor = Math.min(MIN_W / (float) DESIGN_W, MIN_H / (float) DESIGN_H);
        if (s < floor) s = floor;
        uiScale = s;
    }

    private void applyUiScale() {
        // Each derived size has a minimum. At scale 0.625: fontTiny round(5.6) → 8, fontBase
        // round(6.9) → 9, fontHud round(8.1) → 10, gap and pad round(2.5) = 3.
        fontTiny = Math.max(8, Math.round(9f * uiScale));
        fontBase = Math.max(9, Math.round(11f * uiScale));
        fontHud  = Math.max(10, Math.round(13f * uiScale));
        gap = Math.max(2, Math.round(4f * uiScale));
        pad = Math.max(2, Math.round(4f * uiScale));

        // Replaces the fixed 4 px border and gaps set in the constructor.
        rootPad.setBorder(new EmptyBorder(pad, pad, pad, pad));
        ((BorderLayout) rootPad.getLayout()).setHgap(gap);
        ((BorderLayout) rootPad.getLayout()).setVgap(gap);

        lblBanner.setFont(mono(fontTiny));
        lblFoot.setFont(mono(fontTiny));
        lblKeys.setFont(mono(fontTiny));
        lblStatus.setFont(mono(fontTiny));

        // Only the value labels scale; the captions made in hudCell stay at 8 pt.
        lblScore.setFont(mono(fontHud));
        lblLevel.setFont(mono(fontHud));
        lblPurges.setFont(mono(fontHud));
        lblGravity.setFont(mono(fontHud));
        lblFaction.setFont(mono(fontHud));
        lblNext.setFont(mono(fontHud));

        lblLog.setFont(mono(fontTiny));
        lblWarn.setFont(mono(fontTiny));
        fldName.setFont(mono(fontBase));
        btnSubmit.setFont(mono(fontTiny));
        cboPalette.setFont(mono(fontTiny));
        cboSize.setFont(mono(fontTiny));
        chkRandomGravity.setFont(mono(fontTiny));

        // Side column size with minimums; at 0.625 the width is round(125) → 140 and the height
        // 300.
        int sideW = Math.max(140, Math.round(200f * uiScale));
        int sideH = Math.max(280, Math.round(480f * uiScale));
        if (sidePanel != null) sidePanel.setPreferredSize(new Dimension(sideW, sideH));

        // viewport caps: leave room for chrome on low-res screens
        int maxBoard = Math.round(440f * uiScale);
        // Screen height less a scaled allowance for the surrounding controls; it lowers the cap
        // only when it lies between 120 and maxBoard. On a 900 px screen at scale 0.9, maxBoard =
        // 396 and scrH = 702, so 396 stays.
        int scrH = Toolkit.getDefaultToolkit().getScreenSize().height
            - Math.round(220f * uiScale);
        if (scrH > 120 && scrH < maxBoard) maxBoard = scrH;
        // First cap only; fitBoardToClient replaces it once the window is shown and resized.
        board.setMaxBoardPx(maxBoard);

        if (scoreScroll != null) {
            // Log height follows the scale; the width leaves 8 px inside the side column.
            scoreScroll.setPreferredSize(new Dimension(sideW - 8, Math.round(140f * uiScale)));
        }

        // Borders are rebuilt here because titled reads fontTiny for the title font; revalidate
        // then lays out again with the new sizes.
        applyThemeChrome();
        revalidate();
    }

    /** Re-fit board after resize / maximize. */
    private void fitBoardToClient() {
        // Skips work until the frame is on screen and the content area is at least 80x80.
        if (!isShowing()) return;
        int w = getContentPane().getWidth();
        int h = getContentPane().getHeight();
        if (w < 80 || h < 80) return;

        // Uses the laid-out side width; falls back to the scaled 200 when the panel is missing or
        // not yet wider than 80.
        int sideW = sidePanel != null ? sidePanel.getWidth() : Math.round(200f * uiScale);
        if (sideW < 80) sideW = Math.round(200f * uiScale);
        // Fallback heights when the panels are missing.
        int banH = bannerPanel != null ? bannerPanel.getHeight() : 18;
        int stripH = footPanel != null ? footPanel.getHeight() : 16;

        // Reserve below the board for the status line, button row, settings row and key legend.
        int bottomRows = Math.round(110f * uiScale);
        // The board must fit both ways. Example at scale 1.0, content 1000x740, side 200, banner
        // 18, footer 16, pad and gap 4: byW = 780, byH = 588, min 588 − 8 = 580, capped to 520.
        int boardByW = (w - sideW - pad * 3 - gap * 2);
        int boardByH = (h - banH - stripH - bottomRows - pad * 2);
        int pxBoard = Math.min(boardByW, boardByH);
        pxBoard -= 8;
        // Clamp range is 100 up to the scaled hard cap.
        if (pxBoard < 100) pxBoard = 100;
        int hardCap = Math.round(520f * uiScale);
        if (pxBoard > hardCap) pxBoard = hardCap;
        // Changes of 4 px or less are ignored, so small size jitter does not reset the board cap.
        if (Math.abs(pxBoard - board.getMaxBoardPx()) > 4) {
            board.setMaxBoardPx(pxBoard);
        }
    }

    /** Keep initial window inside the work area (title bar should be visible). */
    private void fitWindowToScreen() {
        // Sizes the frame to the smallest of the packed preferred size, the work area less 4 px,
        // and the scaled design size plus 8. At scale 1.0, a preferred size of 1100x800 on a large
        // screen gives 1032x776.
        Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
        Insets in = screenInsets();
        int aw = scr.width - in.left - in.right - 4;
        int ah = scr.height - in.top - in.bottom - 4;
        Dimension pref = getPreferredSize();
        int w = Math.min(pref.width, aw);
        int h = Math.min(pref.height, ah);
        int targetW = Math.min(w, Math.round(DESIGN_W * uiScale) + 8);
        int targetH = Math.min(h, Math.round(DESIGN_H * uiScale) + 8);
        if (targetW > aw) targetW = aw;
        if (targetH > ah) targetH = ah;
        setSize(targetW, targetH);
    }

    /**
     * Top hazard strip; its 9 pt font is replaced by the scaled fontTiny in applyUiScale.
     */
    private JPanel buildTop() {
        bannerPanel = new JPanel(new BorderLayout());
        bannerPanel.setBackground(theme.hazard);
        lblBanner.setText(" ⚠ RESTRICTED · TAME-GRAM-JAVA · " + VERSION);
        lblBanner.setForeground(theme.bright);
        lblBanner.setFont(mono(9));
        lblBanner.setBorder(new EmptyBorder(2, 4, 2, 4));
        bannerPanel.add(lblBanner, BorderLayout.CENTER);
        return bannerPanel;
    }

    /**
     * Vertical stack: HUD row, board, status line, command buttons, settings row, key legend.
     */
    private JPanel buildCenter() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setOpaque(false);

        // HUD row
        JPanel pHudRow = new JPanel(new GridLayout(1, 6, 3, 3));
        pHudRow.setOpaque(false);
        // The capped height keeps BoxLayout from stretching the HUD row; the board wrapper has no
        // cap and takes the spare height.
        pHudRow.setMaximumSize(new Dimension(Short.MAX_VALUE, 48));
        pHudRow.add(hudCell("THREAT", lblScore));
        pHudRow.add(hudCell("SEC", lblLevel));
        pHudRow.add(hudCell("PURGE", lblPurges));
        pHudRow.add(hudCell("VEC", lblGravity));
        pHudRow.add(hudCell("FAC", lblFaction));
        pHudRow.add(hudCell("NEXT", lblNext));
        p.add(pHudRow);

        p.add(Box.createVerticalStrut(3));

        // Reset again in applyThemeChrome on theme changes.
        board.setBorder(new LineBorder(theme.fg, 1));
        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setOpaque(false);
        // Left alignment matches the status and legend labels so BoxLayout lines them up.
        wrap.setAlignmentX(Component.LEFT_ALIGNMENT);
        wrap.add(board, BorderLayout.CENTER);
        p.add(wrap);

        p.add(Box.createVerticalStrut(2));
        lblStatus.setFont(mono(9));
        lblStatus.setForeground(theme.dim);
        lblStatus.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(lblStatus);

        p.add(Box.createVerticalStrut(2));
        JPanel ac = new JPanel(new FlowLayout(FlowLayout.CENTER, 3, 1));
        ac.setOpaque(false);
        ac.setMaximumSize(new Dimension(Short.MAX_VALUE, 36));
        // INIT always builds a fresh engine, discarding any game in progress.
        ac.add(smallBtn("// INIT", new ActionListener() {
            public void actionPerformed(ActionEvent e) { startGame(); }
        }));
        // Clicking a button takes focus, so each handler returns it to the board or keys would
        // stop reaching the game.
        ac.add(smallBtn("◀", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (engine != null) engine.strafe(true);
                board.requestFocusInWindow();
            }
        }));
        ac.add(smallBtn("▶", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (engine != null) engine.strafe(false);
                board.requestFocusInWindow();
            }
        }));
        ac.add(smallBtn("ROT", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (engine != null) engine.rotate();
                board.requestFocusInWindow();
            }
        }));
        ac.add(smallBtn("DROP", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (engine != null) engine.hardDrop();
                board.requestFocusInWindow();
            }
        }));
        // Refreshes the HUD and board at once instead of waiting for the next frame.
        ac.add(smallBtn("HALT", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (engine != null) {
                    engine.togglePause();
                    updateHud();
                    board.repaint();
                }
                board.requestFocusInWindow();
            }
        }));
        p.add(ac);

        // Size and gravity settings are read only on INIT; the palette applies immediately through
        // wireActions.
        JPanel sets = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        sets.setOpaque(false);
        sets.setMaximumSize(new Dimension(Short.MAX_VALUE, 28));
        lblPal.setForeground(theme.dim);
        lblPal.setFont(mono(9));
        sets.add(lblPal);
        cboPalette.setFont(mono(9));
        sets.add(cboPalette);
        lblSize.setForeground(theme.dim);
        lblSize.setFont(mono(9));
        sets.add(lblSize);
        cboSize.setFont(mono(9));
        sets.add(cboSize);
        chkRandomGravity.setFont(mono(9));
        chkRandomGravity.setOpaque(false);
        chkRandomGravity.setForeground(theme.fg);
        sets.add(chkRandomGravity);
        p.add(sets);

        // Legend of key bindings; it matches the branches in wireKeys.
        lblKeys.setText("A/D ←→ move · W/S ↑↓ · R/Z/Tab rot · Enter drop · Space halt");
        lblKeys.setFont(mono(8));
        lblKeys.setForeground(theme.dim);
        lblKeys.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(lblKeys);

        return p;
    }

    /**
     * Side column: scrolling score log, name field with submit button, and a read-only brief.
     */
    private JPanel buildSide() {
        sidePanel = new JPanel();
        sidePanel.setLayout(new BoxLayout(sidePanel, BoxLayout.Y_AXIS));
        sidePanel.setOpaque(false);
        // Overwritten with scaled values in applyUiScale.
        sidePanel.setPreferredSize(new Dimension(200, 480));

        lblLog.setEditable(false);
        lblLog.setFont(mono(9));
        // Replaces the 8 rows given in the field initializer.
        lblLog.setRows(7);
        scoreScroll = new JScrollPane(lblLog);
        scoreScroll.setBorder(titled("// LOG"));
        scoreScroll.setPreferredSize(new Dimension(190, 140));
        sidePanel.add(scoreScroll);

        sidePanel.add(Box.createVerticalStrut(4));

        scorePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 1));
        scorePanel.setOpaque(false);
        scorePanel.setBorder(titled("// TX"));
        fldName.setFont(mono(11));
        fldName.setColumns(7);
        scorePanel.add(fldName);
        btnSubmit.setFont(mono(9));
        // Stays off until a game ends.
        btnSubmit.setEnabled(false);
        scorePanel.add(btnSubmit);
        sidePanel.add(scorePanel);

        sidePanel.add(Box.createVerticalStrut(2));
        // The brief includes the score data directory from ScoreStore.
        lblWarn.setText(
            "Not a game — training.\n" +
            scores.getDataDirPath() + "\n" +
            "Exact 8 same-faction\n" +
            "purge. Factions never mix.\n\n" +
            "KEYS\n" +
            "A/D or ←→  strafe\n" +
            "W/S or ↑↓  move\n" +
            "(no move against gravity)\n" +
            "R/Z/X/Tab  rotate\n" +
            "Enter  hard drop\n" +
            "Space  halt/resume\n" +
            "P  halt/resume\n\n" +
            "Sam Rivers · maker.example");
        lblWarn.setEditable(false);
        lblWarn.setFont(mono(9));
        lblWarn.setOpaque(false);
        lblWarn.setBorder(titled("// BRIEF"));
        // Row count sets the brief's preferred height in the side column.
        lblWarn.setRows(14);
        sidePanel.add(lblWarn);
        return sidePanel;
    }

    /**
     * Centered footer line under the whole layout.
     */
    private JPanel buildFoot() {
        footPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        footPanel.setOpaque(false);
        lblFoot.setText("TameGram Java · 1.4+ Swing · Free");
        lblFoot.setFont(mono(8));
        footPanel.add(lblFoot);
        return footPanel;
    }

    /**
     * A palette change restyles the board and chrome at once, even during a game.
     */
    private void wireActions() {
        cboPalette.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                theme = cboPalette.getSelectedIndex() == 1 ? Theme.SULFUR : Theme.AMBER;
                board.setTheme(theme);
                applyThemeChrome();
                board.requestFocusInWindow();
            }
        });
        btnSubmit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { submitScore(); }
        });
    }

    /**
     * Turns off Tab focus traversal on the frame and its main focusable parts so Tab is not
     * consumed for focus moves, then binds Tab in the root pane's focused-window input map, which
     * fires whichever component in the window has focus.
     */
    private void wireTabAsRotate() {
        setFocusTraversalKeysEnabled(false);
        rootPad.setFocusTraversalKeysEnabled(false);
        board.setFocusTraversalKeysEnabled(false);
        fldName.setFocusTraversalKeysEnabled(false);
        cboPalette.setFocusTraversalKeysEnabled(false);
        cboSize.setFocusTraversalKeysEnabled(false);
        if (getRootPane() != null) {
            getRootPane().setFocusTraversalKeysEnabled(false);
            getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke('\t', 0), "tamegram-rotate");
            getRootPane().getActionMap().put("tamegram-rotate", new AbstractAction() {
                public void actionPerformed(ActionEvent e) { doRotateFromKey(); }
            });
        }
    }

    /**
     * Same guards as the key path: no rotation with no game, while paused, after game over or
     * while the engine locks input.
     */
    private void doRotateFromKey() {
        if (engine == null || engine.paused || engine.gameOver || engine.inputLocked()) return;
        engine.rotate();
        updateHud();
        board.repaint();
        board.requestFocusInWindow();
    }

    /**
     * One adapter serves the board and the frame. The held set is filled before the engine check,
     * so keys pressed before any game are still tracked.
     */
    private void wireKeys() {
        KeyAdapter ka = new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                int code = e.getKeyCode();
                Integer ik = Integer.valueOf(code);
                // Auto-repeat keyPressed events for a key already down are consumed and dropped;
                // repetition comes only from processHoldRepeat.
                if (held.contains(ik)) { e.consume(); return; }
                held.add(ik);
                if (engine == null) return;
                long now = System.currentTimeMillis();

                // Pause works in any state, including while paused, so it can resume.
                if (code == KeyEvent.VK_SPACE || code == KeyEvent.VK_P) {
                    engine.togglePause();
                    updateHud(); board.repaint(); e.consume(); return;
                }
                // Other keys are ignored here without consuming the event.
                if (engine.paused || engine.gameOver || engine.inputLocked()) return;

                if (code == KeyEvent.VK_LEFT || code == KeyEvent.VK_A) {
                    engine.strafe(true); armRepeat(DIR_LEFT, now); e.consume();
                } else if (code == KeyEvent.VK_RIGHT || code == KeyEvent.VK_D) {
                    engine.strafe(false); armRepeat(DIR_RIGHT, now); e.consume();
                } else if (code == KeyEvent.VK_UP || code == KeyEvent.VK_W) {
                    engine.moveAbs(0, -1); armRepeat(DIR_UP, now); e.consume();
                } else if (code == KeyEvent.VK_DOWN || code == KeyEvent.VK_S) {
                    engine.moveAbs(0, 1); armRepeat(DIR_DOWN, now); e.consume();
                } else if (code == KeyEvent.VK_R || code == KeyEvent.VK_Z
                    || code == KeyEvent.VK_X || code == KeyEvent.VK_TAB) {
                    engine.rotate(); e.consume();
                } else if (code == KeyEvent.VK_ENTER) {
                    engine.hardDrop(); e.consume();
                }
                updateHud(); board.repaint();
            }

            // A direction's repeat is disarmed only when neither of its two keys is still down;
            // releasing A while Left is held keeps left repeating.
            public void keyReleased(KeyEvent e) {
                int code = e.getKeyCode();
                held.remove(Integer.valueOf(code));
                if (code == KeyEvent.VK_LEFT || code == KeyEvent.VK_A) {
                    if (!isHeld(KeyEvent.VK_LEFT) && !isHeld(KeyEvent.VK_A)) leftNextMs = 0L;
                } else if (code == KeyEvent.VK_RIGHT || code == KeyEvent.VK_D) {
                    if (!isHeld(KeyEvent.VK_RIGHT) && !isHeld(KeyEvent.VK_D)) rightNextMs = 0L;
                } else if (code == KeyEvent.VK_UP || code == KeyEvent.VK_W) {
                    if (!isHeld(KeyEvent.VK_UP) && !isHeld(KeyEvent.VK_W)) upNextMs = 0L;
                } else if (code == KeyEvent.VK_DOWN || code == KeyEvent.VK_S) {
                    if (!isHeld(KeyEvent.VK_DOWN) && !isHeld(KeyEvent.VK_S)) downNextMs = 0L;
                }
            }
        };
        // Registered on both so keys work whether the board or the frame holds focus.
        board.addKeyListener(ka);
        addKeyListener(ka);
        // A key released while another window has focus sends no keyReleased, so focus loss
        // lets go of every held key.
        addWindowFocusListener(new WindowAdapter() {
            // Armed repeat times may stay non-zero, but processHoldRepeat also needs the key in
            // held, so nothing moves.
            public void windowLostFocus(WindowEvent e) { held.clear(); }
        });
    }

    private boolean isHeld(int kc) { return held.contains(Integer.valueOf(kc)); }

    /**
     * First repeat is due DAS_MS after the press.
     */
    private void armRepeat(int dir, long now) {
        long t = now + DAS_MS;
        if (dir == DIR_LEFT) leftNextMs = t;
        else if (dir == DIR_RIGHT) rightNextMs = t;
        else if (dir == DIR_UP) upNextMs = t;
        else if (dir == DIR_DOWN) downNextMs = t;
    }

    /**
     * Used on a new game so no repeat carries over.
     */
    private void clearAllRepeats() {
        leftNextMs = rightNextMs = upNextMs = downNextMs = 0L;
    }

    /**
     * Each direction fires at most once per frame, only when armed, due and one of its keys is
     * still held; the next time counts from this frame's now. Opposite directions held together
     * both fire.
     */
    private void processHoldRepeat(long now) {
        if (engine == null || engine.paused || engine.gameOver || engine.inputLocked()) return;
        if (leftNextMs > 0L && now >= leftNextMs
            && (isHeld(KeyEvent.VK_LEFT) || isHeld(KeyEvent.VK_A))) {
            engine.strafe(true); leftNextMs = now + ARR_MS;
        }
        if (rightNextMs > 0L && now >= rightNextMs
            && (isHeld(KeyEvent.VK_RIGHT) || isHeld(KeyEvent.VK_D))) {
            engine.strafe(false); rightNextMs = now + ARR_MS;
        }
        if (upNextMs > 0L && now >= upNextMs
            && (isHeld(KeyEvent.VK_UP) || isHeld(KeyEvent.VK_W))) {
            engine.moveAbs(0, -1); upNextMs = now + ARR_MS;
        }
        if (downNextMs > 0L && now >= downNextMs
            && (isHeld(KeyEvent.VK_DOWN) || isHeld(KeyEvent.VK_S))) {
            engine.moveAbs(0, 1); downNextMs = now + ARR_MS;
        }
    }

    /**
     * Reads the settings, builds a new engine and resets every per-game field. lastTickMs is set
     * to now so the first frame's dt excludes time spent before INIT.
     */
    private void startGame() {
        theme = cboPalette.getSelectedIndex() == 1 ? Theme.SULFUR : Theme.AMBER;
        board.setTheme(theme);
        applyThemeChrome();
        int sz = ((Integer) cboSize.getSelectedItem()).intValue();
        boolean rnd = chkRandomGravity.isSelected();
        engine = new GameEngine(sz, rnd);
        board.setEngine(engine);
        scoreSubmitted = false;
        btnSubmit.setEnabled(false);
        dropAccMs = 0L;
        clearAllRepeats();
        lastTickMs = System.currentTimeMillis();
        // A new matrix size may change the board layout, so the cap is recomputed.
        fitBoardToClient();
        board.requestFocusInWindow();
        updateHud();
        board.repaint();
    }

    private void gameFrame() {
        long now = System.currentTimeMillis();
        if (lastTickMs == 0L) lastTickMs = now;
        // dt is capped at 50 ms so a stall, such as a window drag, does not release a burst of
        // ticks; a 300 ms gap counts as 50.
        long dt = Math.min(50L, now - lastTickMs);
        lastTickMs = now;
        if (engine == null) return;

        // While the engine animates, only animations advance; gravity time and key repeats wait.
        if (engine.flushing || engine.packing || engine.hardDropping) {
            engine.updateAnimations(dt);
        } else if (!engine.paused && !engine.gameOver) {
            processHoldRepeat(now);
            dropAccMs += dt;
            long itv = engine.dropIntervalMs();
            // Several ticks can run in one frame when the interval is short: interval 20 and
            // accumulated 50 give two ticks with 10 left over. The loop stops as soon as a tick
            // ends the game or starts an animation.
            while (dropAccMs >= itv) {
                dropAccMs -= itv;
                engine.tick();
                if (engine.gameOver || engine.flushing || engine.packing || engine.hardDropping) break;
            }
        }

        // Enables saving once per finished game.
        if (engine.gameOver && !scoreSubmitted) btnSubmit.setEnabled(true);
        updateHud();
        board.repaint();
    }

    /**
     * Copies engine state into the HUD labels and picks one status line; game over outranks pause,
     * then purge, pack and hard drop.
     */
    private void updateHud() {
        if (engine == null) return;
        lblScore.setText(String.valueOf(engine.score));
        lblLevel.setText(pad2(engine.level));
        lblPurges.setText(String.valueOf(engine.purges));
        if (engine.current != null) {
            lblGravity.setText(engine.current.gravity.symbol);
            // Faction 1 shows as AMB in the amber color; any other value shows as GRN in green.
            lblFaction.setText(engine.current.faction == 1 ? "AMB" : "GRN");
            lblFaction.setForeground(engine.current.faction == 1
                ? theme.amber : theme.green);
        } else {
            lblGravity.setText("—");
            lblFaction.setText("—");
        }
        // Next piece as its type followed by A for faction 1 or G otherwise.
        lblNext.setText(engine.nextType + "/" + (engine.nextFaction == 1 ? "A" : "G"));

        if (engine.gameOver) {
            lblStatus.setText("// SYSTEM FAILURE //  THREAT " + engine.score);
            lblStatus.setForeground(theme.warn);
        } else if (engine.paused) {
            lblStatus.setText("// PROTOCOL HALTED //");
            lblStatus.setForeground(theme.bright);
        } else if (engine.flushing) {
            lblStatus.setText("STATUS: PURGE SEQUENCE");
            lblStatus.setForeground(theme.bright);
        } else if (engine.packing) {
            lblStatus.setText("STATUS: VECTOR PACK");
            lblStatus.setForeground(theme.dim);
        } else if (engine.hardDropping) {
            lblStatus.setText("STATUS: HARD DROP");
            lblStatus.setForeground(theme.dim);
        } else {
            lblStatus.setText("STATUS: CULL CYCLE ARMED");
            lblStatus.setForeground(theme.dim);
        }
    }

    /**
     * Zero-pads single digits: 7 gives "07", 12 gives "12".
     */
    private static String pad2(int n) {
        return n < 10 ? ("0" + n) : String.valueOf(n);
    }

    /**
     * Saves only a finished, unsaved game. A score below 10 with no purges is refused with a
     * warning.
     */
    private void submitScore() {
        if (engine == null || !engine.gameOver || scoreSubmitted) return;
        if (engine.score < 10 && engine.purges < 1) {
            JOptionPane.showMessageDialog(this,
                "Threat too low to log (need score ≥ 10 or ≥ 1 purge).",
                APP_NAME, JOptionPane.WARNING_MESSAGE);
            return;
        }
        try {
            // Sends name, score, purges, level, matrix size, gravity mode and theme name to the
            // store.
            scores.submit(fldName.getText(), engine.score, engine.purges, engine.level,
                engine.size, engine.randomGravity ? "random" : "fixed", theme.name);
        } catch (IOException ex) {
            // On a write failure scoreSubmitted stays false and the button stays on, so the player
            // can retry.
            JOptionPane.showMessageDialog(this,
                "Score transmission failed:\n" + ex.getMessage(),
                APP_NAME, JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Marked only after a successful write.
        scoreSubmitted = true;
        btnSubmit.setEnabled(false);
        refreshScoreboard();
        JOptionPane.showMessageDialog(this,
            "Score transmitted to local JSON casualty log:\n" + scores.getDataDirPath(),
            APP_NAME, JOptionPane.INFORMATION_MESSAGE);
        board.requestFocusInWindow();
    }

    /**
     * Lists entries in the order loadScores returns them, numbered from 1. Name is padded or cut
     * to 8 and the score right-aligned to 5, e.g. "#1 ANON        42 P3". ts is treated as seconds
     * since the epoch; entries with ts ≤ 0 get no time line.
     */
    private void refreshScoreboard() {
        List entries = scores.loadScores();
        StringBuffer sb = new StringBuffer();
        if (entries.isEmpty()) {
            sb.append("// LOG EMPTY\n");
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
            for (int i = 0; i < entries.size(); i++) {
                ScoreStore.Entry e = (ScoreStore.Entry) entries.get(i);
                sb.append("#").append(i + 1).append(" ");
                sb.append(padRight(e.callsign, 8)).append(" ");
                sb.append(padLeft(String.valueOf(e.threat), 5));
                sb.append(" P").append(e.purges);
                sb.append("\n");
                if (e.ts > 0L) {
                    sb.append("   ").append(sdf.format(new Date(e.ts * 1000L))).append("\n");
                }
            }
        }
        lblLog.setText(sb.toString());
        // Scrolls the log back to the first entry.
        lblLog.setCaretPosition(0);
    }

    /**
     * Pads with spaces to width w, or cuts to w: "ANON" becomes "ANON    ", "LONGCALLSIGN" becomes
     * "LONGCALL"; null counts as empty.
     */
    private static String padRight(String s, int w) {
        if (s == null) s = "";
        StringBuffer sb = new StringBuffer(s);
        while (sb.length() < w) sb.append(' ');
        if (sb.length() > w) return sb.substring(0, w);
        return sb.toString();
    }
    /**
     * Right-aligns: "42" at width 5 becomes "   42"; longer strings are returned uncut; null
     * counts as empty.
     */
    private static String padLeft(String s, int w) {
        if (s == null) s = "";
        StringBuffer sb = new StringBuffer();
        while (sb.length() + s.length() < w) sb.append(' ');
        sb.append(s);
        return sb.toString();
    }

    /**
     * Recolors every themed part. Borders are rebuilt because their colors are set when they are
     * made.
     */
    private void applyThemeChrome() {
        if (rootPad != null) rootPad.setBackground(theme.chrome);
        board.setBorder(new LineBorder(theme.fg, 1));
        if (bannerPanel != null) bannerPanel.setBackground(theme.hazard);
        lblBanner.setForeground(theme.bright);
        lblStatus.setForeground(theme.dim);
        lblKeys.setForeground(theme.dim);
        lblFoot.setForeground(theme.dim);
        lblPal.setForeground(theme.dim);
        lblSize.setForeground(theme.dim);
        chkRandomGravity.setForeground(theme.fg);
        lblWarn.setForeground(theme.dim);

        lblScore.setForeground(theme.bright);
        lblLevel.setForeground(theme.bright);
        lblPurges.setForeground(theme.bright);
        lblGravity.setForeground(theme.bright);
        lblNext.setForeground(theme.bright);
        // While a piece exists, updateHud owns the faction label color.
        if (engine == null || engine.current == null) lblFaction.setForeground(theme.bright);

        lblLog.setBackground(theme.chrome);
        lblLog.setForeground(theme.fg);
        lblLog.setCaretColor(theme.bright);
        lblLog.setSelectedTextColor(theme.chrome);
        lblLog.setSelectionColor(theme.fg);
        if (scoreScroll != null) {
            scoreScroll.getViewport().setBackground(theme.chrome);
            scoreScroll.setBorder(titled("// LOG"));
        }
        if (scorePanel != null) scorePanel.setBorder(titled("// TX"));
        lblWarn.setBorder(titled("// BRIEF"));

        fldName.setBackground(theme.panel);
        fldName.setForeground(theme.fg);
        fldName.setCaretColor(theme.bright);
        fldName.setSelectionColor(theme.fg);
        fldName.setSelectedTextColor(theme.chrome);
        fldName.setBorder(new LineBorder(theme.dim, 1));

        btnSubmit.setBackground(theme.panel);
        btnSubmit.setForeground(theme.fg);
        cboPalette.setBackground(theme.panel);
        cboPalette.setForeground(theme.fg);
        cboSize.setBackground(theme.panel);
        cboSize.setForeground(theme.fg);

        // Covers every button made by smallBtn.
        for (int bi = 0; bi < chromeButtons.size(); bi++) {
            JButton b = (JButton) chromeButtons.get(bi);
            b.setBackground(theme.panel);
            b.setForeground(theme.fg);
        }
        recolorHudCell(lblScore);
        recolorHudCell(lblLevel);
        recolorHudCell(lblPurges);
        recolorHudCell(lblGravity);
        recolorHudCell(lblFaction);
        recolorHudCell(lblNext);
    }

    /**
     * Recolors the hudCell panel around a value label and dims its caption; the value label itself
     * is left alone. It does nothing if the label has no JPanel parent.
     */
    private void recolorHudCell(JLabel value) {
        Container par = value.getParent();
        if (!(par instanceof JPanel)) return;
        JPanel cell = (JPanel) par;
        cell.setBackground(theme.panel);
        cell.setBorder(BorderFactory.createCompoundBorder(
            new LineBorder(theme.fg, 1), new EmptyBorder(1, 3, 1, 3)));
        Component[] kids = cell.getComponents();
        for (int ki = 0; ki < kids.length; ki++) {
            if (kids[ki] instanceof JLabel && kids[ki] != value) {
                ((JLabel) kids[ki]).setForeground(theme.dim);
            }
        }
    }

    /**
     * Static and tied to Theme.AMBER because it runs from field initializers, before the theme
     * field is assigned.
     */
    private static JLabel lab(String s) {
        JLabel l = new JLabel(s);
        l.setFont(mono(13));
        l.setForeground(Theme.AMBER.bright);
        return l;
    }

    /**
     * Caption on top, value below, on the theme's panel color with a one-pixel frame.
     */
    private JPanel hudCell(String title, JLabel value) {
        JPanel cell = new JPanel(new BorderLayout());
        cell.setBackground(theme.panel);
        cell.setBorder(BorderFactory.createCompoundBorder(
            new LineBorder(theme.fg, 1), new EmptyBorder(1, 3, 1, 3)));
        JLabel cap = new JLabel(title);
        cap.setFont(mono(8));
        cap.setForeground(theme.dim);
        cell.add(cap, BorderLayout.NORTH);
        cell.add(value, BorderLayout.CENTER);
        return cell;
    }

    /**
     * The font is set once here; applyUiScale does not revisit these buttons. Each button is
     * recorded in chromeButtons for later recoloring.
     */
    private JButton smallBtn(String text, ActionListener al) {
        JButton b = new JButton(text);
        b.setFont(mono(fontTiny > 0 ? fontTiny : 9));
        b.setMargin(new Insets(1, 4, 1, 4));
        b.setBackground(theme.panel);
        b.setForeground(theme.fg);
        b.setOpaque(true);
        b.addActionListener(al);
        chromeButtons.add(b);
        return b;
    }

    /**
     * Title uses the theme accent color and the current fontTiny.
     */
    private TitledBorder titled(String t) {
        TitledBorder tb = BorderFactory.createTitledBorder(new LineBorder(theme.fg, 1), t);
        tb.setTitleFont(mono(fontTiny > 0 ? fontTiny : 9));
        tb.setTitleColor(theme.accent);
        return tb;
    }

    /**
     * Logical monospaced font at the given point size.
     */
    private static Font mono(int sz) {
        return new Font(Font.MONOSPACED, Font.PLAIN, sz);
    }

    /**
     * A failure to set the cross-platform look and feel is ignored and the default stays; the
     * frame is built and shown on the event dispatch thread.
     */
    public static void main(String[] args) {
        try {
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception e) {}
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                TameGramApp app = new TameGramApp();
                app.setVisible(true);
            }
        });
    }
}
