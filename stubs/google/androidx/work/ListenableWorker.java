// Stand-in for androidx.work.ListenableWorker (Google's AAR needs Android's build tools): only the
// members the app calls.
package androidx.work;

import android.content.Context;

public abstract class ListenableWorker {
    private final Context context;

    protected ListenableWorker(Context context, WorkerParameters parameters) {
        this.context = context.getApplicationContext();
    }

    public final Context getApplicationContext() { return context; }

    public abstract static class Result {
        public static Result success() { return new Success(); }
        public static Result retry() { return new Retry(); }

        public static final class Success extends Result {}
        public static final class Retry extends Result {}
    }
}
