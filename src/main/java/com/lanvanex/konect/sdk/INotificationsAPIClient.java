/*
 * Declares the calls the SDK makes to the notification server; KonectNotificationsAPI makes them
 * inside queued commands, off the main thread.
 */
package com.lanvanex.konect.sdk;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

interface INotificationsAPIClient {
    void registerAccount(String registrationId, boolean notificationsEnabled, boolean userEnabledNotifications);

    void registerAccount(String registrationId, boolean notificationsEnabled, int unreadMessageCount);

    void registerTags(JSONObject tags);

    void sendReadMessageIds(List<String> readMessageIds);

    /**
     * Called with null before the first successful fetch; a null result makes updateMessages stop.
     */
    JSONArray getMessages(Date lastUpdatedAt);

    void sendLog(String event, JSONObject data);
}
