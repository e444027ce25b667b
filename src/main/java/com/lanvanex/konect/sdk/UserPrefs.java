/*
 * Wraps one private SharedPreferences file holding the SDK's per-install state: a generated user
 * id, registration ids, the notifications switch, a counter and timestamps. Writes use apply, so
 * they show in memory at once and reach disk later. Only getUserId and the counter are
 * synchronized, because each reads and then writes.
 */
package com.lanvanex.konect.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.UUID;

class UserPrefs {
    private static final String PREFS_NAME = "com_lanvanex_konect_sdk_prefs";

    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String KEY_REGISTERED_REGISTRATION_ID = "registered_registration_id";
    private static final String KEY_NOTIFICATIONS_ENABLED = "notifications_enabled";
    private static final String KEY_TAG_STATUS_SENT_AT = "tag_status_sent_at";
    private static final String KEY_NOTIFICATION_SCHEDULE_ID = "notification_schedule_id";
    private static final String KEY_NOTIFICATION_AUTO_INCREMENTED_KEY = "notification_auto_incremented_key";
    private static final String KEY_MESSAGES_UPDATED_AT = "messages_updated_at";

    private final SharedPreferences prefs;

    public UserPrefs(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The UUID is made on the first call and kept; synchronization stops two threads from each
     * storing a different id.
     */
    public synchronized String getUserId() {
        String userId = prefs.getString(KEY_USER_ID, null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_USER_ID, userId).apply();
        }
        return userId;
    }

    public String getRegistrationId() {
        return prefs.getString(KEY_REGISTRATION_ID, null);
    }

    public void setRegistrationId(String registrationId) {
        prefs.edit().putString(KEY_REGISTRATION_ID, registrationId).apply();
    }

    public String getRegisteredRegistrationId() {
        // Gives an empty string when unset, unlike getRegistrationId, which gives null.
        return prefs.getString(KEY_REGISTERED_REGISTRATION_ID, "");
    }

    public void setRegisteredRegistrationId(String registrationId) {
        prefs.edit().putString(KEY_REGISTERED_REGISTRATION_ID, registrationId).apply();
    }

    public boolean isNotificationsEnabled() {
        // Notifications count as enabled until set otherwise.
        return prefs.getBoolean(KEY_NOTIFICATIONS_ENABLED, true);
    }

    public void setNotificationsEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_NOTIFICATIONS_ENABLED, enabled).apply();
    }

    public void updateTagStatusSent() {
        prefs.edit().putLong(KEY_TAG_STATUS_SENT_AT, System.currentTimeMillis()).apply();
    }

    public String getNotificationScheduleId() {
        return prefs.getString(KEY_NOTIFICATION_SCHEDULE_ID, "");
    }

    public void setNotificationScheduleId(String id) {
        prefs.edit().putString(KEY_NOTIFICATION_SCHEDULE_ID, id).apply();
    }

    public synchronized int getNotificationAutoIncrementedKey() {
        // The first call gives 1, then 2, and the count survives restarts. After Integer.MAX_VALUE
        // it wraps to negative.
        int key = prefs.getInt(KEY_NOTIFICATION_AUTO_INCREMENTED_KEY, 0) + 1;
        prefs.edit().putInt(KEY_NOTIFICATION_AUTO_INCREMENTED_KEY, key).apply();
        return key;
    }

    public Date getMessagesUpdatedAt() {
        long time = prefs.getLong(KEY_MESSAGES_UPDATED_AT, 0);
        // A missing value or 0 gives null, which getMessages receives as no earlier fetch.
        return time > 0 ? new Date(time) : null;
    }

    public void setMessagesUpdatedAt(Date updatedAt) {
        prefs.edit().putLong(KEY_MESSAGES_UPDATED_AT, updatedAt.getTime()).apply();
    }
}
