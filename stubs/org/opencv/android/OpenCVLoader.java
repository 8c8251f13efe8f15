/*
 * Replacement for OpenCV's Android glue (org.opencv.android), which the desktop OpenCV package
 * (org.openpnp:opencv) lacks. It loads the package's native library for this machine (x86_64 or
 * aarch64) with nu.pattern.OpenCV; there is no OpenCV Manager to bind to.
 */
package org.opencv.android;

import android.content.Context;

public class OpenCVLoader {
    private static boolean loaded;

    public static synchronized boolean initDebug() {
        if (!loaded) {
            try {
                nu.pattern.OpenCV.loadLocally();
                loaded = true;
            } catch (Throwable e) {
                return false;
            }
        }
        return true;
    }

    /** No OpenCV Manager here: loads the local library and reports the result. */
    public static boolean initAsync(String version, Context context, LoaderCallbackInterface callback) {
        boolean ok = initDebug();
        callback.onManagerConnected(ok ? LoaderCallbackInterface.SUCCESS : LoaderCallbackInterface.INIT_FAILED);
        return ok;
    }
}
