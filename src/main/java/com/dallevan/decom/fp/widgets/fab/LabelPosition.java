package com.dallevan.decom.fp.widgets.fab;

/**
 * Where a Label sits next to its FabOption.
 */
public enum LabelPosition {
    /** Centred under the option. */
    BOTTOM
}
