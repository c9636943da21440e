package org.fenrevan.tetgram.desktop;

/**
 * Legacy entry point; delegates straight to {@link TameGramApp}.
 */
public final class TetGramApp {

    private TetGramApp() {}

    public static void main(String[] args) {
        // Arguments pass through unchanged to TameGramApp.main.
        TameGramApp.main(args);
    }
}
