// Stands for com.google.android.gms.tasks.Task of Google Play services (not on Maven Central): work
// that finishes later; its success listeners are called on their executors once it has a result.
// A failed task tells none of them.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class Task<TResult> {

    private final List<Runnable> pending = new ArrayList<>();
    private boolean succeeded;
    private TResult result;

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
