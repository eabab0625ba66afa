package com.lanmezo.universal.internal.model;

/**
 * The proposition template of a usecase: the dialog title, the label of the accept button, and
 * whether acceptance leads to a signature stage.
 */
public class Options {

    public final String title;

    public final String acceptLabel;

    /**
     * True when the proposition must be signed: after acceptance the dialog refreshes into its
     * signature stage instead of closing.
     */
    public final boolean refreshAfterAccept;

    public Options(String title, String acceptLabel, boolean signature) {
        this.title = title;
        this.acceptLabel = acceptLabel;
        this.refreshAfterAccept = signature;
    }
}
