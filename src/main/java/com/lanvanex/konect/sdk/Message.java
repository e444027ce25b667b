/*
 * Stores message-center messages in the Messages table through ActiveAndroid and reads them back
 * as plain maps for the app. putMessages inserts or updates a fetched JSON array by message_id
 * inside one transaction, and the other static methods query the same table.
 * ActiveAndroid.initialize, run by Sdk.initialize, must come first. Read state exists only
 * locally, and later fetches never overwrite it.
 */
package com.lanvanex.konect.sdk;

import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message of the message center, as the server sends it:
 * {"message_id", "title", "url", "extra": {...} or null, "delivered_at": seconds}.
 */
@Table(name = "Messages")
class Message extends Model {
    private static final String TAG = "Message";

    @Column(name = "messageId")
    String messageId;

    @Column(name = "title")
    String title;

    @Column(name = "url")
    String url;

    @Column(name = "extra")
    String extra;

    @Column(name = "deliveredAt")
    Date deliveredAt;

    @Column(name = "isRead")
    boolean read;

    /**
     * Set only through markMessagesSent; markMessagesRead leaves it as it was.
     */
    @Column(name = "isReadSent")
    boolean readSent;

    public static boolean putMessages(JSONArray messages) {
        ActiveAndroid.beginTransaction();
        try {
            for (int i = 0; i < messages.length(); i++) {
                JSONObject json = messages.getJSONObject(i);
                String messageId = json.getString("message_id");
                // An existing row is updated in place, so its read flags survive a refetch.
                Message message = find(messageId);
                if (message == null) {
                    message = new Message();
                    message.messageId = messageId;
                }
                // A missing title or url becomes an empty string. A missing or non-object extra is
                // stored as null.
                message.title = json.optString("title", "");
                message.url = json.optString("url", "");
                JSONObject extra = json.optJSONObject("extra");
                message.extra = extra == null ? null : extra.toString();
                // delivered_at is in seconds and becomes milliseconds: 90 becomes 90000 ms. A
                // missing value throws and fails the batch.
                message.deliveredAt = new Date(json.getLong("delivered_at") * 1000);
                message.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return false;
        } finally {
            ActiveAndroid.endTransaction();
        }

        return true;
    }

    public static List<Map<String, Object>> getStoredMessages() {
        // Newest first.
        List<Message> messages = new Select().from(Message.class).orderBy("deliveredAt DESC").execute();

        List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
        for (Message message : messages) {
            results.add(message.toMap());
        }
        return results;
    }

    public static Map<String, Object> getMessage(String messageId) {
        Message message = find(messageId);
        return message == null ? null : message.toMap();
    }

    public static int getUnreadMessageCount() {
        return new Select().from(Message.class).where("isRead = ?", false).count();
    }

    public static void markMessagesRead(List<String> messageIds) {
        update(messageIds, true, false);
    }

    public static void markMessagesSent(List<String> messageIds) {
        update(messageIds, false, true);
    }

    /**
     * Flags are OR-ed, so they only go from false to true, and passing false leaves one unchanged.
     * Unknown ids are skipped. Unlike putMessages, an exception propagates after the rollback.
     */
    private static void update(List<String> messageIds, boolean read, boolean readSent) {
        ActiveAndroid.beginTransaction();
        try {
            for (String messageId : messageIds) {
                Message message = find(messageId);
                if (message != null) {
                    message.read |= read;
                    message.readSent |= readSent;
                    message.save();
                }
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    private static Message find(String messageId) {
        // Gives the first matching row, or null when none matches.
        return new Select().from(Message.class).where("messageId = ?", messageId).executeSingle();
    }

    /**
     * extra is parsed back into a JSONObject, and a stored string that fails to parse gives null.
     * readSent is left out of the map.
     */
    private Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("message_id", messageId);
        map.put("title", title);
        map.put("url", url);
        JSONObject extraObject = null;
        try {
            extraObject = extra == null ? null : new JSONObject(extra);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        map.put("extra", extraObject);
        map.put("delivered_at", deliveredAt);
        map.put("read", Boolean.valueOf(read));
        return map;
    }
}
