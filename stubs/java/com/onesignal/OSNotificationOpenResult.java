// Stand-in for the OneSignal push SDK (not served here): what an opened notification hands to the handler.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationOpenResult {

    public final OSNotification notification;
    public final OSNotificationAction action;

    OSNotificationOpenResult(JSONObject additionalData) {
        notification = new OSNotification(additionalData);
        action = new OSNotificationAction(OSNotificationAction.ActionType.Opened, null);
    }

    public static class OSNotification {
        public final Payload payload;

        OSNotification(JSONObject additionalData) {
            payload = new Payload(additionalData);
        }
    }

    public static class Payload {
        public final JSONObject additionalData;

        Payload(JSONObject additionalData) {
            this.additionalData = additionalData;
        }
    }
}
