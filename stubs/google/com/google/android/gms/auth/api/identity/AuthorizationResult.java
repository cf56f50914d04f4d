// Stand-in for com.google.android.gms.auth.api.identity.AuthorizationResult: a granted access token;
// this stand-in never needs a consent screen, so it has no resolution.
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

public final class AuthorizationResult {
    private final String accessToken;

    AuthorizationResult(String accessToken) { this.accessToken = accessToken; }

    public boolean hasResolution() { return false; }

    public PendingIntent getPendingIntent() { return null; }

    public String getAccessToken() { return accessToken; }
}
