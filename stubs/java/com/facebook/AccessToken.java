// Stand-in for the Facebook SDK's access token (not served here): carries the profile that the
// test gave to LoginManager.setTestProfile.
package com.facebook;

import org.json.JSONObject;

public class AccessToken {
    final JSONObject profile;

    public AccessToken(JSONObject profile) {
        this.profile = profile;
    }
}
