/*
 * Replacement for OpenCV's Android glue (org.opencv.android), which the desktop OpenCV package
 * (org.openpnp:opencv) lacks. Written from the app's callers: the loader's status callback.
 */
package org.opencv.android;

public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    /**
     * Unlike OpenCV's interface, this stub lacks the other status codes.
     */
    int INIT_FAILED = 255;

    void onManagerConnected(int status);
}
