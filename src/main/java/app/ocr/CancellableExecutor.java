/*
 * Wraps an executor so that once cancelled is set, new tasks are dropped at submission and queued
 * ones are skipped when they start; a task already running is not stopped.
 */
package app.ocr;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public class CancellableExecutor implements Executor {

    public final AtomicBoolean cancelled = new AtomicBoolean();

    public final Executor delegate;

    public CancellableExecutor(Executor delegate) {
        this.delegate = delegate;
    }

    @Override
    public void execute(Runnable command) {
        if (cancelled.get()) return;

        delegate.execute(() -> {
            if (cancelled.get()) return;
            command.run();
        });
    }
}
