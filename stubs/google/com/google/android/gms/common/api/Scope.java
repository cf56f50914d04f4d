// Stand-in for com.google.android.gms.common.api.Scope: an OAuth scope by its URI.
package com.google.android.gms.common.api;

public final class Scope {
    private final String uri;

    public Scope(String uri) { this.uri = uri; }
}
