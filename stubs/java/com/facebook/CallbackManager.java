// Stand-in for the Facebook SDK's CallbackManager (not served here): holds the login callback that
// LoginManager answers.
package com.facebook;

import android.content.Intent;

public class CallbackManager {
    public FacebookCallback<?> callback;

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false here; the real manager handles Facebook request codes and returns true for
        // them.
        return false;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
