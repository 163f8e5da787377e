// Stand-in for the OneSignal push SDK (not served here): the action of an opened notification.
package com.onesignal;

public class OSNotificationAction {

    public enum ActionType { Opened, ActionTaken }

    public final ActionType type;
    public final String actionID;

    OSNotificationAction(ActionType type, String actionID) {
        this.type = type;
        this.actionID = actionID;
    }
}
