// Stands for com.google.android.gms.tasks.Task of Google Play services (not on Maven Central): work
// that finishes later; its success listeners are called on their executors once it has a result,
// its failure listeners once it has failed.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class Task<TResult> {

    private final List<Runnable> pending = new ArrayList<>();
    private final List<Runnable> pendingFailure = new ArrayList<>();
    private boolean succeeded;
    private TResult result;
    private Exception failure;

    Task() {
    }

    public Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> listener) {
        synchronized (this) {
            if (!succeeded) {
                pending.add(() -> executor.execute(() -> listener.onSuccess(result)));
                return this;
            }
        }
        executor.execute(() -> listener.onSuccess(result));
        return this;
    }

    public Task<TResult> addOnFailureListener(Executor executor, OnFailureListener listener) {
        synchronized (this) {
            if (failure == null) {
                pendingFailure.add(() -> executor.execute(() -> listener.onFailure(failure)));
                return this;
            }
        }
        executor.execute(() -> listener.onFailure(failure));
        return this;
    }

    void fail(Exception e) {
        List<Runnable> calls;
        synchronized (this) {
            failure = e;
            calls = new ArrayList<>(pendingFailure);
            pendingFailure.clear();
        }
        for (Runnable call : calls) call.run();
    }

    void succeed(TResult result) {
        List<Runnable> calls;
        synchronized (this) {
            this.result = result;
            succeeded = true;
            calls = new ArrayList<>(pending);
            pending.clear();
        }
        for (Runnable call : calls) call.run();
    }
}
