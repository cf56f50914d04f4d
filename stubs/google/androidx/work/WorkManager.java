// Stand-in for androidx.work.WorkManager: keeps one periodic work per unique name and runs its
// worker class on that period on a background thread. UPDATE swaps in the new request, and
// cancelUniqueWork removes it. The system property
// "stubs.work.millisPerMinute" shortens a minute of period for a test host (default 60000).
package androidx.work;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class WorkManager {
    private static WorkManager instance;

    private final Context context;
    private final Map<String, ScheduledFuture<?>> unique = new HashMap<>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "WorkManager");
        thread.setDaemon(true);
        return thread;
    });

    private WorkManager(Context context) { this.context = context.getApplicationContext(); }

    /** One WorkManager per application; a new application (a new host run) gets a new one. */
    public static synchronized WorkManager getInstance(Context context) {
        if (instance != null && instance.context != context.getApplicationContext()) instance.executor.shutdownNow();
        if (instance == null || instance.context != context.getApplicationContext()) instance = new WorkManager(context);
        return instance;
    }

    public synchronized void enqueueUniquePeriodicWork(String name, ExistingPeriodicWorkPolicy policy, PeriodicWorkRequest request) {
        ScheduledFuture<?> current = unique.get(name);
        if (current != null) current.cancel(false);
        long minute = Long.getLong("stubs.work.millisPerMinute", 60_000L);
        long period = Math.max(1, request.periodMillis / 60_000L * minute);
        unique.put(name, executor.scheduleAtFixedRate(() -> run(name, request), period, period, TimeUnit.MILLISECONDS));
    }

    public synchronized void cancelUniqueWork(String name) {
        ScheduledFuture<?> current = unique.remove(name);
        if (current != null) current.cancel(false);
    }

    private void run(String name, PeriodicWorkRequest request) {
        try {
            ListenableWorker worker = request.workerClass
                    .getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(context, new WorkerParameters(name));
            if (worker instanceof Worker) ((Worker) worker).doWork();
        } catch (Exception error) {
            // A failed run waits for the next period, as a retry would.
        }
    }
}
