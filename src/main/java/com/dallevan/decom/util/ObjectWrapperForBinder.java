package com.dallevan.decom.util;

import android.os.Binder;

/*
* Wrap an object within a {@link Binder}.
*/
public class ObjectWrapperForBinder extends Binder {
    /**
     * getData returns this same reference; nothing is copied or parcelled.
     */
    private final Object mData;

    public ObjectWrapperForBinder(Object data) {
        mData = data;
    }

    public Object getData() {
        return mData;
    }
}
