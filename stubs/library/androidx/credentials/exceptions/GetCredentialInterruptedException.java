// Stand-in for Jetpack Credential Manager (androidx.credentials, not on Maven Central): only the
// members that SettingsActivity calls. See stubs/library/androidx/credentials/CredentialManager.java.
package androidx.credentials.exceptions;

public final class GetCredentialInterruptedException extends GetCredentialException {
    public GetCredentialInterruptedException(String message) {
        super(message);
    }
}
