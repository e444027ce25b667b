/*
 * Exposes the SDK to the app as static methods over the Sdk singleton. Calls that talk to the
 * server wrap their work in a CommandBase and hand it to the single-thread CommandQueue, so it
 * runs later, in request order. Reads of messages and of the registration id answer at once from
 * local storage. Local notifications are alarms whose PendingIntent starts
 * KonectNotificationsPopupService, and processIntent handles the intent a notification opened the
 * app with. initialize must run first, since the other calls read the context, settings, prefs or
 * callback it sets.
 */
package com.lanvanex.konect.sdk;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Fello SDK's entry points for the app.
 */
public final class KonectNotificationsAPI {

    /**
     * processIntent treats an action as local when it starts with this prefix; each local
     * notification adds "." and its messageId.
     */
    private static final String ACTION_LAUNCH_FROM_LOCAL_NOTIFICATION = "com.lanvanex.konect.sdk.launch_from_local_notification";

    // envelop of the last launch intent handled by processIntent, so that it is handled once
    private static String processedEnvelop;

    private KonectNotificationsAPI() {}

    public static void initialize(Context context, IKonectNotificationsCallback callback) {
        Sdk.getInstance().initialize(context, callback);
    }

    public static void setupNotifications() {
        Sdk.getInstance().getQueue().request(new RegistrationTokenCommand(Sdk.getInstance().getContext()), null, 1);
    }

    public static String getRegistrationId() {
        return Sdk.getInstance().getPrefs().getRegistrationId();
    }

    public static void dispose() {
        // Only the callback is dropped; the SDK stays initialized and queued commands still run.
        Sdk.getInstance().dispose();
        // clearView is posted to the main thread rather than run on the caller's thread.
        Sdk.getInstance().postToMainThread(new ExceptionSafetyRunnable() {
            @Override
            public void runSafety() {
                KonectNotificationsPopupService.clearView();
            }
        });
    }

    public static void setNotificationsEnabled(final boolean enabled) {
        Sdk.getInstance().getQueue().request(new CommandBase() {
            @Override
            protected void onExecute() {
                // Read when the command runs, so it sees what commands queued before it stored.
                String registrationId = Sdk.getInstance().getPrefs().getRegistrationId();
                // This overload sends the user's own choice; markMessagesRead uses the one that
                // sends the unread count.
                Sdk.getInstance().getApiClient().registerAccount(registrationId, enabled, true);
            }
        }, null, 1);
    }

    public static void setTag(String key, String value) {
        sendTag(key, value);
    }

    public static void setTag(String key, int value) {
        sendTag(key, value);
    }

    public static void setTag(String key, Date value) {
        // Sent as whole seconds since the epoch, truncated: a Date of 90500 ms is sent as 90.
        sendTag(key, value.getTime() / 1000);
    }

    private static void sendTag(String key, Object value) {
        try {
            // Each tag is queued as a one-key object, e.g. {"level":12}; a null key makes put
            // throw, which is logged, and nothing is queued.
            Sdk.getInstance().getQueue().request(new SendTagCommand(new JSONObject().put(key, value)), null, 1);
        } catch (JSONException je) {
            UnexpectedExceptionHandler.handleUnexpectedClientException(je);
        }
    }

    public static void scheduleLocalNotification(String message, Date date, String messageId) {
        Context context = Sdk.getInstance().getContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The time is wall-clock milliseconds. Scheduling the same messageId again replaces the
        // earlier alarm, because AlarmManager cancels an alarm with an equal PendingIntent first.
        alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTime(), getLocalNotificationIntent(context, message, messageId));
    }

    public static void cancelLocalNotification(String messageId) {
        Context context = Sdk.getInstance().getContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The message is null here, but PendingIntent matching ignores extras, so the action
        // carrying the messageId finds the scheduled alarm.
        alarmManager.cancel(getLocalNotificationIntent(context, null, messageId));
    }

    private static PendingIntent getLocalNotificationIntent(Context context, String message, String messageId) {
        JSONObject envelop = new JSONObject();
        try {
            // A null message leaves the key out, since put with a null value removes it.
            envelop.put("message", message).put("label", messageId);
        } catch (JSONException je) {
            UnexpectedExceptionHandler.handleUnexpectedClientException(je);
        }

        // one action per messageId, so that each local notification has its own alarm
        Intent intent = new Intent(context, KonectNotificationsPopupService.class);
        intent.setAction(ACTION_LAUNCH_FROM_LOCAL_NOTIFICATION + "." + messageId);
        intent.putExtra("envelop", envelop.toString());
        // Every request code is 0, so only the action tells the intents apart. FLAG_UPDATE_CURRENT
        // swaps in the new envelop when a messageId is rescheduled.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static void setLaunchIntent(Intent launchIntent) {
        AppLauncherActivity.setIntentLaunchBy(launchIntent);
    }

    /**
     * Handles an intent that opened the app from a notification, once: the callback is called,
     * the url is opened in the browser when OpenLinkInBrowser is on, and the launch is reported.
     */
    public static void processIntent(Intent intent) {
        final String action = intent.getStringExtra("action");
        final String envelop = intent.getStringExtra("envelop");
        // Only the last handled envelop is remembered. Calling again with the same intent does
        // nothing, but intents A, B, A handle A twice.
        if (action == null || envelop == null || envelop.equals(processedEnvelop)) return;
        processedEnvelop = envelop;

        final Sdk sdk = Sdk.getInstance();
        // Any action outside the local prefix counts as remote, including the one
        // KonectNotificationsReceiver sets.
        final boolean isRemoteNotification = !action.startsWith(ACTION_LAUNCH_FROM_LOCAL_NOTIFICATION);
        final String message = intent.getStringExtra("message");
        final String messageId = intent.getStringExtra("message_id");
        final String url = intent.getStringExtra("url");
        String id = intent.getStringExtra("id");
        JSONObject extra = null;
        final JSONObject logData = new JSONObject();
        try {
            // For a local notification the id is the label stored in the envelop, which is the
            // messageId given to scheduleLocalNotification.
            if (!isRemoteNotification) id = new JSONObject(envelop).optString("label");
            String extraStr = intent.getStringExtra("extra");
            if (!TextUtils.isEmpty(extraStr)) extra = new JSONObject(extraStr);
            logData.put("id", id).put("message_id", messageId);
        } catch (JSONException je) {
            je.printStackTrace();
        }

        INotificationsAsyncCallback callback = sdk.getCallback();
        if (callback != null) {
            // A non-empty message_id means a message-center message; anything else goes to
            // onLaunchFromNotification.
            if (!TextUtils.isEmpty(messageId)) {
                callback.onLaunchFromMessage(messageId, message, extra);
            } else {
                callback.onLaunchFromNotification(id, message, extra);
            }
        }

        // The URL opens only when it is non-empty and the setting is on. FLAG_ACTIVITY_NEW_TASK is
        // required because the SDK's context is the application context, not an activity.
        if (!TextUtils.isEmpty(url) && sdk.getConfig().isOpenLinkInBrowser()) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sdk.getContext().startActivity(browserIntent);
        }

        // The launch is reported later on the queue, after the callback and the browser have been
        // handled.
        sdk.getQueue().request(new CommandBase() {
            @Override
            protected void onExecute() {
                sdk.getApiClient().sendLog("launch", logData);
            }
        }, null, 1);
    }

    /**
     * @deprecated set OpenLinkInBrowser in the settings file instead.
     */
    @Deprecated
    public static void openLinkInBrowser(boolean openLinkInBrowser) {
        Sdk.getInstance().getConfig().setOpenLinkInBrowser(openLinkInBrowser);
    }

    public static void updateMessages() {
        Sdk.getInstance().getQueue().request(new CommandBase() {
            @Override
            protected void onExecute() {
                UserPrefs prefs = Sdk.getInstance().getPrefs();
                // Taken before the request so that messages arriving during the fetch come again
                // next time. It is stored only after putMessages succeeds, so a failed fetch is
                // retried from the same point.
                Date fetchedAt = new Date();
                JSONArray messages = Sdk.getInstance().getApiClient().getMessages(prefs.getMessagesUpdatedAt());
                // A null response or a failed store leaves the timestamp unchanged and skips the
                // callback.
                if (messages == null || !Message.putMessages(messages)) return;

                prefs.setMessagesUpdatedAt(fetchedAt);
                INotificationsAsyncCallback callback = Sdk.getInstance().getCallback();
                if (callback != null) {
                    callback.onUpdateMessages();
                }
            }
        }, null, 1);
    }

    public static List<Map<String, Object>> getStoredMessages() {
        return Message.getStoredMessages();
    }

    public static Map<String, Object> getMessage(String messageId) {
        return Message.getMessage(messageId);
    }

    public static int getUnreadMessageCount() {
        return Message.getUnreadMessageCount();
    }

    public static void markMessagesRead(final List<String> messageIds) {
        // Marked locally before anything is queued, so getUnreadMessageCount drops at once, before
        // the server hears of it.
        Message.markMessagesRead(messageIds);
        Sdk.getInstance().getQueue().request(new CommandBase() {
            @Override
            protected void onExecute() {
                INotificationsAPIClient apiClient = Sdk.getInstance().getApiClient();
                UserPrefs prefs = Sdk.getInstance().getPrefs();
                apiClient.sendReadMessageIds(messageIds);
                // Runs after the read ids are sent and reports the new count: with 3 unread and
                // one marked, it sends 2.
                apiClient.registerAccount(prefs.getRegistrationId(), prefs.isNotificationsEnabled(), Message.getUnreadMessageCount());
            }
        }, null, 1);
    }

    public static boolean hasOverlayPermission(Activity activity) {
        // Before Android 6.0 (API 23) there is no such permission, so this gives true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(activity);
    }

    /**
     * Opens the system's screen where the user lets this app draw over other apps, which the popup needs;
     * with showDescription, a dialog first says why.
     */
    public static void requestOverlayPermission(final Activity activity, boolean showDescription) {
        if (hasOverlayPermission(activity)) return;

        // The package URI opens the setting page for this app rather than the list of all apps.
        final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
        if (!showDescription) {
            activity.startActivity(intent);
            return;
        }

        // The text comes from a string resource, and Cancel only closes the dialog.
        new AlertDialog.Builder(activity)
                .setMessage(Sdk.getInstance().getString("com_lanvanex_konect_sdk_overlay_permission_description"))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
