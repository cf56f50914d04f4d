// Stand-in for com.google.android.gms.tasks.Tasks: blocks until a task has its result.
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class Tasks {
    private Tasks() {}

    /**
     * Waits on any thread, whereas Play services' await throws IllegalStateException on the main
     * thread.
     */
    public static <T> T await(Task<T> task) throws ExecutionException, InterruptedException {
        task.latch().await();
        return task.resultOrThrow();
    }

    public static <T> T await(Task<T> task, long timeout, TimeUnit unit)
            throws ExecutionException, InterruptedException, TimeoutException {
        if (!task.latch().await(timeout, unit)) throw new TimeoutException("Tiempo de espera agotado");
        return task.resultOrThrow();
    }
}
