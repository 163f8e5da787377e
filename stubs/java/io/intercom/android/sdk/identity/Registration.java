// Stand-in for the Intercom SDK (not served here): the identity of a registered user.
package io.intercom.android.sdk.identity;

public final class Registration {

    private String email;

    private Registration() {
    }

    public static Registration create() {
        return new Registration();
    }

    public Registration withEmail(String email) {
        this.email = email;
        return this;
    }

    public String getEmail() {
        return email;
    }
}
