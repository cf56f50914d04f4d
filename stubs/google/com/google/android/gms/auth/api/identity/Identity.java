// Stand-in for com.google.android.gms.auth.api.identity.Identity: hands out the sign-in stand-in.
package com.google.android.gms.auth.api.identity;

import android.content.Context;

public final class Identity {
    private Identity() {}

    public static AuthorizationClient getAuthorizationClient(Context context) { return new AuthorizationClient(); }
}
