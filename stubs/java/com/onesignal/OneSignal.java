// Stand-in for the OneSignal push SDK (not served here): keeps the opened-notification handler; the test hook openNotification delivers an opened notification to it.
package com.onesignal;

import android.content.Context;

import org.json.JSONObject;

public final class OneSignal {

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public enum OSInFocusDisplayOption { None, InAppAlert, Notification }

    private static NotificationOpenedHandler openedHandler;

    private OneSignal() {
    }

    public static Builder startInit(Context context) {
        return new Builder();
    }

    /** Test hook: a notification carrying additionalData was opened; hands it to the registered handler. */
    public static boolean openNotification(JSONObject additionalData) {
        NotificationOpenedHandler handler = openedHandler;
        if (handler == null) return false;
        handler.notificationOpened(new OSNotificationOpenResult(additionalData));
        return true;
    }

    public static final class Builder {
        private NotificationOpenedHandler handler;
        OSInFocusDisplayOption displayOption = OSInFocusDisplayOption.InAppAlert;
        boolean unsubscribeWhenDisabled;

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            this.handler = handler;
            return this;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            displayOption = option;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean enabled) {
            unsubscribeWhenDisabled = enabled;
            return this;
        }

        public void init() {
            // Only stores the handler: the display option and unsubscribe flag are only kept, and
            // no device registers with OneSignal as the real init does.
            openedHandler = handler;
        }
    }
}
