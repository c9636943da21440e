/*
 * An immutable named palette of thirteen colours. The AMBER and SULFUR constants are the only
 * instances the class creates, because the constructor is private. GamePanel reads the fields
 * directly while painting. fromName turns a stored name back into one of the two constants.
 */
package org.fenrevan.tetgram.desktop;

import java.awt.Color;

/**
 * Color palettes for the desktop UI.
 */
public final class Theme {
    public final String name;
    /**
     * The GamePanel code shown reads bg, grid, dim, amber, green, ghost, bright and fg.
     */
    public final Color bg, panel, fg, dim, bright, grid;
    public final Color warn, hazard, amber, green, ghost, accent, chrome;

    /**
     * Arguments are positional and all of type Color, so swapping two of them still compiles.
     */
    private Theme(String name,
                  Color bg, Color panel, Color fg, Color dim, Color bright, Color grid,
                  Color warn, Color hazard, Color amber, Color green, Color ghost,
                  Color accent, Color chrome) {
        this.name = name;
        this.bg = bg; this.panel = panel; this.fg = fg; this.dim = dim;
        this.bright = bright; this.grid = grid;
        this.warn = warn; this.hazard = hazard;
        this.amber = amber; this.green = green; this.ghost = ghost;
        this.accent = accent; this.chrome = chrome;
    }

    /**
     * The ghost colour has alpha 0x6E, so ghost outlines blend with what is under them.
     */
    public static final Theme AMBER = new Theme(
            "AMBER",
            new Color(0x05, 0x03, 0x01),
            new Color(0x0E, 0x09, 0x02),
            new Color(0xF0, 0xB0, 0x28),
            new Color(0xC8, 0x90, 0x30),
            new Color(0xFF, 0xD0, 0x60),
            new Color(0x2A, 0x18, 0x00),
            new Color(0xFF, 0x78, 0x48),
            new Color(0x24, 0x10, 0x00),
            new Color(0xFF, 0xB4, 0x28),
            new Color(0x40, 0xE0, 0x54),
            new Color(0xF0, 0xB0, 0x28, 0x6E),
            new Color(0xF0, 0xD0, 0x70),
            new Color(0x0A, 0x05, 0x02));

    /**
     * The amber slot holds the same value as in AMBER, so faction-1 cells look the same in both
     * themes.
     */
    public static final Theme SULFUR = new Theme(
            "SULFUR",
            new Color(0x01, 0x08, 0x01),
            new Color(0x02, 0x10, 0x02),
            new Color(0x48, 0xF0, 0x48),
            new Color(0x3C, 0xC8, 0x3C),
            new Color(0x9C, 0xFF, 0x9C),
            new Color(0x06, 0x20, 0x06),
            new Color(0xD0, 0xFF, 0x40),
            new Color(0x04, 0x1A, 0x04),
            new Color(0xFF, 0xB4, 0x28),
            new Color(0x48, 0xEC, 0x5C),
            new Color(0x48, 0xF0, 0x48, 0x6E),
            new Color(0xB0, 0xFF, 0xB0),
            new Color(0x01, 0x0C, 0x01));

    public static Theme fromName(String s) {
        // The match ignores case, so "sulfur" also gives SULFUR. Null or any other name gives
        // AMBER.
        if (s != null && s.equalsIgnoreCase("SULFUR")) return SULFUR;
        return AMBER;
    }
}
