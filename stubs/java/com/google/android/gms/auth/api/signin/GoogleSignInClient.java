// Stand-in for Google sign-in's client (not served here): its intent names the sign-in screen,
// whose result the caller receives in onActivityResult.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }
}
