// Stand-in for Jetpack Credential Manager (androidx.credentials, not on Maven Central): only the
// members that SettingsActivity calls. See stubs/library/androidx/credentials/CredentialManager.java.
package androidx.credentials;

import android.os.Bundle;

public final class CustomCredential extends Credential {
    public CustomCredential(String type, Bundle data) {
        super(type, data);
    }
}
