// Stand-in for Jetpack Credential Manager (androidx.credentials, not on Maven Central): only the
// members that SettingsActivity calls. See stubs/library/androidx/credentials/CredentialManager.java.
package androidx.credentials.exceptions;

public final class GetCredentialUnsupportedException extends GetCredentialException {
    public GetCredentialUnsupportedException(String message) {
        super(message);
    }
}
