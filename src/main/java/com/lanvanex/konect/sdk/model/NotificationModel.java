/*
 * Stores notification texts with their times in the ActiveAndroid table "Notifications", reads the
 * texts back sorted by time, and deletes every row. The model is saved through static helpers
 * instead of callers building rows themselves.
 */
package com.lanvanex.konect.sdk.model;

import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Table(name = "Notifications")
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class NotificationModel extends Model {
    private static final String TAG = "NotificationModel";

    @Column(name = "message")
    String message;

    @Column(name = "notifyAt")
    Date notifyAt;

    /**
     * Returns false on any exception; endTransaction in finally then commits only if
     * setTransactionSuccessful was reached.
     */
    public static boolean putNotification(String message, Date notifyAt) {
        ActiveAndroid.beginTransaction();
        try {
            NotificationModel newOne = new NotificationModel();
            newOne.message = message;
            newOne.notifyAt = notifyAt;
            newOne.save();
            ActiveAndroid.setTransactionSuccessful();

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return false;
        } finally {
            ActiveAndroid.endTransaction();
        }

        return true;
    }

    /**
     * A limit of zero or less returns all rows, and only the message texts are returned, in
     * notifyAt order.
     */
    public static List<String> getMessages(int limit, boolean asc) {
        String order;
        if (asc) {
            order = "notifyAt ASC";
        } else {
            order = "notifyAt DESC";
        }

        From from = new Select().from(NotificationModel.class).orderBy(order);
        if (limit > 0) {
            from = from.limit(limit);
        }
        List<NotificationModel> results = from.execute();

        List<String> messages = new ArrayList<String>();
        for (NotificationModel result:results) {
            messages.add(result.message);
        }

        return messages;
    }

    public static void clear() {
        // Deletes every row in one statement outside any explicit transaction.
        new Delete().from(NotificationModel.class).execute();
    }
}
