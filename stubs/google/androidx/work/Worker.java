// Stand-in for androidx.work.Worker: a worker whose doWork runs on WorkManager's background thread.
package androidx.work;

import android.content.Context;

public abstract class Worker extends ListenableWorker {
    protected Worker(Context context, WorkerParameters parameters) { super(context, parameters); }

    public abstract Result doWork();
}
