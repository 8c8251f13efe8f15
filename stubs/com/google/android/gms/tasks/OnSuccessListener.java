// Stands for com.google.android.gms.tasks.OnSuccessListener of Google Play services (not on Maven
// Central): told the result of a task that succeeded.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
