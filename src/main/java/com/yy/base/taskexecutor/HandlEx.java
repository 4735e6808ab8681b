package com.yy.base.taskexecutor;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler that keeps its name, so it shows in logs and traces.
 */
public class HandlEx extends Handler {

    private final String mName;

    public HandlEx(String name, Looper looper) {
        super(looper);
        mName = name;
    }

    @Override
    public String toString() {
        // The name comes first, then Handler's usual text.
        return mName + " " + super.toString();
    }
}
