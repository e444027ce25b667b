/*
 * Stand-in for the Android Support Library's NotificationCompat: a small working replacement
 * on the framework's Notification.Builder and Notification.InboxStyle.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class NotificationCompat {

    public static class Builder {
        private final Notification.Builder builder;

        @SuppressWarnings("deprecation")
        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        public Builder setSmallIcon(int icon) { builder.setSmallIcon(icon); return this; }
        public Builder setLargeIcon(Bitmap icon) { builder.setLargeIcon(icon); return this; }
        public Builder setContentTitle(CharSequence title) { builder.setContentTitle(title); return this; }
        public Builder setContentText(CharSequence text) { builder.setContentText(text); return this; }
        public Builder setTicker(CharSequence ticker) { builder.setTicker(ticker); return this; }
        public Builder setWhen(long when) { builder.setWhen(when); return this; }
        public Builder setAutoCancel(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }
        /**
         * These setters call the framework's Notification.Builder directly, so setGroup and
         * setGroupSummary need Android API 20 here, unlike the support library's
         * NotificationCompat, which keeps working on older versions.
         */
        public Builder setGroup(String groupKey) { builder.setGroup(groupKey); return this; }
        public Builder setGroupSummary(boolean isGroupSummary) { builder.setGroupSummary(isGroupSummary); return this; }
        public Builder setContentIntent(PendingIntent intent) { builder.setContentIntent(intent); return this; }
        public Builder setDeleteIntent(PendingIntent intent) { builder.setDeleteIntent(intent); return this; }
        public Builder setStyle(InboxStyle style) { builder.setStyle(style.style); return this; }

        public Notification build() {
            return builder.build();
        }
    }

    public static class InboxStyle {
        private final Notification.InboxStyle style = new Notification.InboxStyle();

        public InboxStyle setBigContentTitle(CharSequence title) { style.setBigContentTitle(title); return this; }
        public InboxStyle setSummaryText(CharSequence summary) { style.setSummaryText(summary); return this; }
        public InboxStyle addLine(CharSequence line) { style.addLine(line); return this; }
    }
}
