// Stand-in for Jetpack Credential Manager (androidx.credentials, not on Maven Central): only the
// members that SettingsActivity calls. See stubs/library/androidx/credentials/CredentialManager.java.
package androidx.credentials;

import java.util.ArrayList;
import java.util.List;

public final class GetCredentialRequest {
    final List<CredentialOption> options;

    private GetCredentialRequest(List<CredentialOption> options) {
        this.options = options;
    }

    public static final class Builder {
        private final List<CredentialOption> options = new ArrayList<>();

        public Builder addCredentialOption(CredentialOption option) {
            options.add(option);
            return this;
        }

        public GetCredentialRequest build() {
            return new GetCredentialRequest(new ArrayList<>(options));
        }
    }
}
