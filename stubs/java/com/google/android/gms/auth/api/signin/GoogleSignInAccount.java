// Stand-in for a Google account (not served here).
package com.google.android.gms.auth.api.signin;

/**
 * Holds the email and names given to its constructor.
 */
public class GoogleSignInAccount {
    private final String email, givenName, familyName;

    public GoogleSignInAccount(String email, String givenName, String familyName) {
        this.email = email;
        this.givenName = givenName;
        this.familyName = familyName;
    }

    public String getEmail() {
        return email;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }
}
