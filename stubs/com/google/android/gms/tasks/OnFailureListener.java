// Stands for com.google.android.gms.tasks.OnFailureListener of Google Play services (not on Maven
// Central): told the exception of a task that failed.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
