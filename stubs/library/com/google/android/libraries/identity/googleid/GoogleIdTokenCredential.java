// Stand-in for Sign in with Google (com.google.android.libraries.identity.googleid, not on Maven
// Central): only the members that SettingsActivity calls, answered by the Credential Manager
// stand-in in stubs/library/androidx/credentials/CredentialManager.java.
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

public final class GoogleIdTokenCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
    public static final String ID_TOKEN = "id_token";

    private final String idToken;

    private GoogleIdTokenCredential(String idToken) {
        this.idToken = idToken;
    }

    /** Fails on a bundle that carries no ID token, as a credential of another kind would. */
    public static GoogleIdTokenCredential createFrom(Bundle data) {
        String token = data.getString(ID_TOKEN);
        if (token == null || token.isEmpty()) throw new IllegalArgumentException("No ID token");
        return new GoogleIdTokenCredential(token);
    }

    public String getIdToken() {
        return idToken;
    }
}
