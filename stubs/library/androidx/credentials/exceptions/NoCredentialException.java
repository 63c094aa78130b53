// Stand-in for Jetpack Credential Manager (androidx.credentials, not on Maven Central): only the
// members that SettingsActivity calls. See stubs/library/androidx/credentials/CredentialManager.java.
package androidx.credentials.exceptions;

public final class NoCredentialException extends GetCredentialException {
    public NoCredentialException(String message) {
        super(message);
    }
}
