// Stand-in for Jetpack Credential Manager (androidx.credentials, not on Maven Central): only the
// members that SettingsActivity calls. See stubs/library/androidx/credentials/CredentialManager.java.
package androidx.credentials;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * The phone's credential picker. It has no Google account until a run or test adds one with
 * {@link #addGoogleAccount}; then it answers a Google ID token credential for that account.
 */
public final class CredentialManager {
    private static volatile String googleAccount;

    /** Puts a Google account on the phone, or removes it with null. */
    public static void addGoogleAccount(String email) {
        googleAccount = email;
    }

    public static CredentialManager create(Context context) {
        return new CredentialManager();
    }

    public void getCredentialAsync(Context context, GetCredentialRequest request,
            CancellationSignal cancel, Executor executor,
            CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        String account = googleAccount;
        for (CredentialOption option : request.options) {
            if (!(option instanceof GetSignInWithGoogleOption)) continue;
            if (cancel != null && cancel.isCanceled()) {
                executor.execute(() -> callback.onError(
                        new GetCredentialCancellationException("The picker was closed")));
                return;
            }
            if (account == null) break;
            GetSignInWithGoogleOption google = (GetSignInWithGoogleOption) option;
            Bundle data = new Bundle();
            try {
                data.putString(GoogleIdTokenCredential.ID_TOKEN, idToken(new JSONObject()
                        .put("iss", "credential-stand-in")
                        .put("aud", google.serverClientId)
                        .put("nonce", google.nonce)
                        .put("sub", account)
                        .put("email", account)));
            } catch (Exception impossible) {
                throw new IllegalStateException(impossible);
            }
            GetCredentialResponse response = new GetCredentialResponse(
                    new CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data));
            executor.execute(() -> callback.onResult(response));
            return;
        }
        executor.execute(() -> callback.onError(
                new NoCredentialException("No credentials available")));
    }

    /** An unsigned token of the JWT shape: header, claims and an empty signature. */
    private static String idToken(JSONObject claims) {
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        return Base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8), flags)
                + "." + Base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8), flags)
                + ".";
    }

    public void clearCredentialStateAsync(ClearCredentialStateRequest request,
            CancellationSignal cancel, Executor executor,
            CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }
}
