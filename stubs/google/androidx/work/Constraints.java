// Stand-in for androidx.work.Constraints: the loopback network of this host always counts as
// connected, so a constraint never holds work back.
package androidx.work;

public final class Constraints {
    final NetworkType networkType;

    Constraints(NetworkType networkType) { this.networkType = networkType; }

    public static final class Builder {
        private NetworkType networkType = NetworkType.NOT_REQUIRED;

        public Builder setRequiredNetworkType(NetworkType type) { networkType = type; return this; }

        public Constraints build() { return new Constraints(networkType); }
    }
}
