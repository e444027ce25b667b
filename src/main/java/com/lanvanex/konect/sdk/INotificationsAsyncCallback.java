package com.lanvanex.konect.sdk;

import org.json.JSONObject;

/**
 * What the SDK calls back; the app hands it in as an IKonectNotificationsCallback.
 */
public interface INotificationsAsyncCallback {
    void onReady();

    void onNotification(String id, String message, JSONObject extra, boolean isRemoteNotification, boolean isBackground);

    void onUpdateMessages();

    void onLaunchFromNotification(String id, String message, JSONObject extra);

    void onLaunchFromMessage(String id, String message, JSONObject extra);
}
