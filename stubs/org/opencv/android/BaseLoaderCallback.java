/*
 * Replacement for OpenCV's Android glue (org.opencv.android), which the desktop OpenCV package
 * (org.openpnp:opencv) lacks. Written from the app's callers: subclasses override onManagerConnected.
 */
package org.opencv.android;

import android.content.Context;

public class BaseLoaderCallback implements LoaderCallbackInterface {
    protected Context mAppContext;

    public BaseLoaderCallback(Context context) {
        mAppContext = context;
    }

    @Override
    public void onManagerConnected(int status) {
    }
}
