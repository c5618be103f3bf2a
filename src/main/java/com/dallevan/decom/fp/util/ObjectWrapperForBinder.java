package com.dallevan.decom.fp.util;

import android.os.Binder;

/**
 * Binder that wraps an arbitrary object so it can be handed over
 * (e.g. inside a Bundle) without being parcelled.
 */
public class ObjectWrapperForBinder extends Binder {
    private final Object mData;

    public ObjectWrapperForBinder(Object data) {
        mData = data;
    }

    /**
     * Returns the same instance passed to the constructor; nothing is copied.
     */
    public Object getData() {
        return mData;
    }
}
