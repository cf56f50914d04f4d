// Stand-in for com.google.android.gms.tasks.Task: a result or an error that arrives once, with
// success and failure listeners run when it arrives (at once when it already has).
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Callable;

public class Task<T> {
    private final CountDownLatch done = new CountDownLatch(1);
    private final List<OnSuccessListener<? super T>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private T result;
    private Exception error;

    /** A task completed by running the work on the calling thread. */
    public static <T> Task<T> call(Callable<T> work) {
        Task<T> task = new Task<>();
        T value;
        try { value = work.call(); } catch (Exception failure) { task.complete(null, failure); return task; }
        task.complete(value, null);
        return task;
    }

    void complete(T value, Exception failure) {
        List<OnSuccessListener<? super T>> successes;
        List<OnFailureListener> failures;
        synchronized (this) {
            result = value;
            error = failure;
            successes = new ArrayList<>(successListeners);
            failures = new ArrayList<>(failureListeners);
            done.countDown();
        }
        if (failure == null) for (OnSuccessListener<? super T> listener : successes) listener.onSuccess(value);
        else for (OnFailureListener listener : failures) listener.onFailure(failure);
    }

    /**
     * Listeners run synchronously, on the thread that completes the task or, once it is done, on
     * the thread adding them, whereas Play services posts them to the main thread.
     */
    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        synchronized (this) {
            if (done.getCount() > 0) { successListeners.add(listener); return this; }
        }
        if (error == null) listener.onSuccess(result);
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        synchronized (this) {
            if (done.getCount() > 0) { failureListeners.add(listener); return this; }
        }
        if (error != null) listener.onFailure(error);
        return this;
    }

    CountDownLatch latch() { return done; }

    synchronized T resultOrThrow() throws java.util.concurrent.ExecutionException {
        if (error != null) throw new java.util.concurrent.ExecutionException(error);
        return result;
    }
}
