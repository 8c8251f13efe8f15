// Stands for com.google.android.gms.tasks.Tasks of Google Play services (not on Maven Central):
// runs a piece of work on an executor as a Task.
package com.google.android.gms.tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public final class Tasks {

    private Tasks() {
    }

    public static <TResult> Task<TResult> call(Executor executor, Callable<TResult> callable) {
        Task<TResult> task = new Task<>();
        executor.execute(() -> {
            TResult result;
            try {
                result = callable.call();
            } catch (Exception e) {
                task.fail(e);
                return;
            }
            task.succeed(result);
        });
        return task;
    }
}
