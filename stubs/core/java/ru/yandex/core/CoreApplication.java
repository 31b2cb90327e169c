/*
 * Stand-in for the outside core library (not available here). It initialises once per process and keeps the
 * parameters of that first call; it loads no native code.
 */
package ru.yandex.core;

import android.content.Context;

public final class CoreApplication {

    private static CoreApplicationParams params;

    private CoreApplication() {
    }

    public static synchronized void initOnce(Context context, CoreApplicationParams appParams) {
        if (params == null) {
            params = appParams;
        }
    }

    public static synchronized CoreApplicationParams getParams() {
        return params;
    }
}
