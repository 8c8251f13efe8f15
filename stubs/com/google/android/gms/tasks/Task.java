// Stands for com.google.android.gms.tasks.Task of Google Play services (not on Maven Central): work
// that finishes later; its success listeners are called on their executors once it has a result,
// its failure listeners once it has failed.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class Task<TResult> {

    private final List<Runnable> pending = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception failure;

    Task() {
    }

    public Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> listener) {
        return whenComplete(() -> {
            if (failure == null) executor.execute(() -> listener.onSuccess(result));
        });
    }

    public Task<TResult> addOnFailureListener(Executor executor, OnFailureListener listener) {
        return whenComplete(() -> {
            if (failure != null) executor.execute(() -> listener.onFailure(failure));
        });
    }

    /** Runs the call once the task has succeeded or failed: now if it has, else when it does. */
    private Task<TResult> whenComplete(Runnable call) {
        synchronized (this) {
            if (!complete) {
                pending.add(call);
                return this;
            }
        }
        call.run();
        return this;
    }

    void succeed(TResult result) {
        complete(result, null);
    }

    void fail(Exception e) {
        complete(null, e);
    }

    private void complete(TResult result, Exception failure) {
        List<Runnable> calls;
        synchronized (this) {
            this.result = result;
            this.failure = failure;
            complete = true;
            calls = new ArrayList<>(pending);
            pending.clear();
        }
        for (Runnable call : calls) call.run();
    }
}
