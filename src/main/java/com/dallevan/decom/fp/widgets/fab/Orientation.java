package com.dallevan.decom.fp.widgets.fab;

/**
 * How the options of an ExpandableFabLayout are laid out.
 */
public enum Orientation {
    /** Stacked in one column above the ExpandableFab. */
    PORTRAIT
}
