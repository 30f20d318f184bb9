/*
 * Stand-in for Google Play services (Smart Lock), which these machines lack: see README.md.
 */
package com.google.android.gms.auth.api.credentials;

public class CredentialRequest {
    private final boolean passwordLoginSupported;

    private CredentialRequest(boolean passwordLoginSupported) {
        this.passwordLoginSupported = passwordLoginSupported;
    }

    public boolean isPasswordLoginSupported() {
        return passwordLoginSupported;
    }

    public static final class Builder {
        private boolean passwordLoginSupported;

        public Builder setPasswordLoginSupported(boolean passwordLoginSupported) {
            this.passwordLoginSupported = passwordLoginSupported;
            return this;
        }

        /**
         * Builds even when password login is left false, whereas Play services throws
         * IllegalStateException when no sign-in method is requested.
         */
        public CredentialRequest build() {
            return new CredentialRequest(passwordLoginSupported);
        }
    }
}
