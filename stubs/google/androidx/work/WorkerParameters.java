// Stand-in for androidx.work.WorkerParameters: carries the unique work name the worker runs under.
package androidx.work;

public final class WorkerParameters {
    final String name;

    WorkerParameters(String name) { this.name = name; }
}
