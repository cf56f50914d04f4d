// Stand-in for Google's sign-in (AuthorizationClient). There is no Google account service here: the
// account is the one that the system property "stubs.google.account" names, and it is granted an
// access token at once, with no consent screen. The Drive stand-in reads the account back from the
// token. Without that setting there is no account and authorization fails.
package com.google.android.gms.auth.api.identity;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public final class AuthorizationClient {
    static final String EXTRA_TOKEN = "stubs.google.access_token";

    AuthorizationClient() {}

    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        return Task.call(() -> new AuthorizationResult(token()));
    }

    /** Turns the intent that the consent step returns back into its result. */
    public AuthorizationResult getAuthorizationResultFromIntent(Intent data) throws Exception {
        String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
        return new AuthorizationResult(token == null ? token() : token);
    }

    private static String token() throws Exception {
        String account = System.getProperty("stubs.google.account", "").trim();
        if (account.isEmpty()) throw new Exception("No hay una cuenta Google en este equipo.");
        return "stub-token." + account;
    }
}
