// Stand-in for Google sign-in (not served here): no Google account can be reached, so the
// sign-in answers "cancelled" (status 12501) unless a test's own call gave an account
// (setTestAccount).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    private static volatile GoogleSignInAccount testAccount;

    /** Test hook: the account of the next sign-ins; null = cancelled. */
    public static void setTestAccount(GoogleSignInAccount account) {
        testAccount = account;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        // The intent is not read; Google's API takes the sign-in result from it, this stub from
        // setTestAccount.
        GoogleSignInAccount account = testAccount;
        return account != null ? new Task<>(account, null) : new Task<>(null, new ApiException(12501));
    }
}
