/*
 * Holds incoming notifications in a queue of up to 100 and passes them to the callback set on the
 * Sdk singleton. The add method queues a notification and flushes right away when a callback is
 * set. Otherwise notifications wait until flush is called after a callback exists. The flush
 * method empties the queue in arrival order and hands each notification to the callback.
 */
package com.lanvanex.konect.sdk;

import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONObject;

class NotificationQueue {
    private static NotificationQueue instance;

    private final Queue<Notification> queue = new ArrayBlockingQueue<Notification>(100);


    private NotificationQueue() {}


    private static class Notification {
        private String id;
        private String message;
        private JSONObject extra;
        private boolean isRemoteNotification;
        private boolean isBackground;

        public String getId() { return id; }
        public String getMessage() { return message; }
        public JSONObject getExtra() { return extra; }
        public boolean isRemoteNotification() { return isRemoteNotification; }
        public boolean isBackground() { return isBackground; }

        Notification(String id, String message, JSONObject extra, boolean isRemoteNotification, boolean isBackground) {
            this.id = id;
            this.message = message;
            this.extra = extra;
            this.isRemoteNotification = isRemoteNotification;
            this.isBackground = isBackground;
        }
    }


    /**
     * Creates the one shared queue on the first call.
     */
    public static NotificationQueue getSharedInstance() {
        if (instance == null) {
            instance = new NotificationQueue();
        }
        return instance;
    }


    public void add(String id, String message, JSONObject extra, boolean isRemoteNotification, final boolean isBackground) {
        // ArrayBlockingQueue.add throws IllegalStateException once 100 notifications are already
        // waiting.
        queue.add(new Notification(id, message, extra, isRemoteNotification, isBackground));

        if (Sdk.getInstance().getCallback() != null) {
            flush();
        }
    }


    public void flush() {
        INotificationsAsyncCallback callback = Sdk.getInstance().getCallback();
        // With no callback, notifications stay queued for a later flush.
        if (callback == null) return;

        while (true) {
            Notification notification = queue.poll();
            // poll returns null once the queue is empty, which ends the loop.
            if (notification == null) return;

            callback.onNotification(notification.id, notification.message, notification.extra, notification.isRemoteNotification(), notification.isBackground());
        }
    }
}
