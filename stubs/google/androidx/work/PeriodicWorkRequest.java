// Stand-in for androidx.work.PeriodicWorkRequest: the worker class and its period.
package androidx.work;

import java.util.concurrent.TimeUnit;

public final class PeriodicWorkRequest {
    final Class<? extends ListenableWorker> workerClass;
    final long periodMillis;
    final Constraints constraints;

    PeriodicWorkRequest(Class<? extends ListenableWorker> workerClass, long periodMillis, Constraints constraints) {
        this.workerClass = workerClass;
        this.periodMillis = periodMillis;
        this.constraints = constraints;
    }

    public static final class Builder {
        private final Class<? extends ListenableWorker> workerClass;
        private final long periodMillis;
        private Constraints constraints = new Constraints.Builder().build();

        public Builder(Class<? extends ListenableWorker> workerClass, long interval, TimeUnit unit) {
            this.workerClass = workerClass;
            // Keeps the interval as given, unlike WorkManager, which raises any period under
            // fifteen minutes to fifteen.
            this.periodMillis = unit.toMillis(interval);
        }

        public Builder setConstraints(Constraints value) { constraints = value; return this; }

        public PeriodicWorkRequest build() { return new PeriodicWorkRequest(workerClass, periodMillis, constraints); }
    }
}
