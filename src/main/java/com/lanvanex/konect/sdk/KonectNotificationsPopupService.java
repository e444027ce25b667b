/*
 * Turns a notification intent into a status-bar notification, an optional full-screen popup and a
 * queued callback. Each intent first passes canProceed, which accepts only the remote or local
 * launch actions, requires notifications to be enabled, rejects a repeated schedule id and rejects
 * a viewer id that differs from the stored user. The JSON envelope is then flattened into a string
 * map. When this app's task is not on top, or the keyguard is up, it posts a notification and, if
 * the popup setting allows, wakes the screen and adds an overlay view through the window manager.
 * The popup list, window manager and wake lock are static and shared by all popups; removing the
 * last popup releases the locks after a delay and unregisters the close receiver.
 */
package com.lanvanex.konect.sdk;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.IntentService;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.lanvanex.konect.sdk.model.NotificationModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * As an IntentService, onHandleIntent runs on one worker thread and handles queued intents one
 * after another, so every view and window call below is posted to the main thread through
 * Sdk.postToMainThread.
 */
public class KonectNotificationsPopupService extends IntentService {

    private static final String TAG = "KonectNotificationsPopupService";

    /**
     * Local broadcast sent by a popup's open button; popupReceiver answers it by removing every
     * popup, not only the one clicked.
     */
    private static final String ACTION_POPUP_CLOSE = "com.lanvanex.konect.sdk.popup_close";

    /**
     * Set only below Lollipop by acquireKeyguardLock and re-enabled in doCleanups; it is an
     * instance field, so only the service instance that disabled the keyguard can re-enable it.
     */
    private KeyguardManager.KeyguardLock keyguardLock;
    /**
     * Static so that a later popup can release and replace the lock taken for an earlier one.
     */
    private static PowerManager.WakeLock wakeLock;

    /**
     * One holder for each overlay that has been added or is waiting to be added on the main
     * thread; isActive reads its size, and it becoming empty is what triggers doCleanups.
     */
    private static final List<PopupViewHolder> popupViewList = new ArrayList<PopupViewHolder>() ;

    /**
     * Fetched lazily by showPopup and set back to null by doCleanups; clearView and
     * removeView(holder) do nothing while it is null.
     */
    private static WindowManager windowManager;


    /**
     * The name passed to super names the worker thread.
     */
    public KonectNotificationsPopupService() {
        super("KonectNotificationsPopupService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Paired with the unregister call in doCleanups, which runs once the last popup is gone.
        LocalBroadcastManager.getInstance( this ).registerReceiver(
            popupReceiver, new IntentFilter(ACTION_POPUP_CLOSE)
        );
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // The service can be started without the app having set up the SDK, and prefs and config
        // are read below, so initialization has to come first.
        if (!Sdk.isInitialized()) {
            Sdk.getInstance().initialize(getApplicationContext(), null);
        }

        try {
            // canProceed must run exactly once per intent, because it rewrites the stored schedule
            // id that it uses to spot duplicates.
            if (!canProceed(intent)) return;

            // A missing or malformed envelop extra throws here and ends in the Throwable handler,
            // so no notification, popup or callback is produced.
            final JSONObject envelop = new JSONObject(intent.getStringExtra("envelop"));
            final Map<String, String> envelopMap = new HashMap<String, String>();
            // Optional keys default to an empty string, so later code tests for emptiness. Note
            // the renamed keys: thumbnail becomes thumbnailUrl, viewer_id becomes viewerId,
            // message_id becomes mid.
            envelopMap.put("thumbnailUrl", envelop.optString("thumbnail", ""));
            envelopMap.put("id", envelop.optString("id", ""));
            envelopMap.put("viewerId", envelop.optString("viewer_id", ""));
            envelopMap.put("extra", envelop.optString("extra", ""));
            // getString throws JSONException when message is absent, which aborts the whole intent
            // through the catch below.
            envelopMap.put("message", envelop.getString("message"));  // non-optional
            envelopMap.put("url", envelop.optString("url", ""));
            envelopMap.put("mid", envelop.optString("message_id", ""));
            envelopMap.put("label", envelop.optString("label", ""));
            envelopMap.put("dialog", envelop.optString("dialog", ""));
            // The whole envelope is re-serialised so the launch intent can carry it unchanged.
            envelopMap.put("envelop", envelop.toString());

            // Computed once so that the choice to notify and the isBackground flag given to the
            // callback always agree.
            final boolean isForeground = isForeground();

            /* if app is on the background, then handle the notification.
             * otherwise just call user function asynchronously.
             */
            if (!isForeground) {
                Intent launchIntent = getLaunchIntent(intent, envelopMap);

                boolean isPopupEnabled = isPopupSettingEnabled(envelopMap);
                // The key serves as the notification id, the PendingIntent request code and the
                // popup's cancel key. It stays 0 unless multiple notifications are enabled and
                // stacking is off, so by default each new notification replaces the previous one.
                int notificationKey = getNotificationKey();

                // Posted before the popup is built so the popup buttons can cancel it by the same
                // key.
                showNotification(launchIntent, envelopMap, notificationKey);

                if (isPopupEnabled) {
                    // The screen is woken before the overlay is added so the popup is visible on a
                    // sleeping device.
                    acquireWakeLock();

                    // Only older releases disable the keyguard; from Lollipop on, showPopup
                    // returns without a popup while the keyguard is showing.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        acquireKeyguardLock();
                    }

                    // Queue to Popup List
                    showPopup(launchIntent, envelopMap, notificationKey);
                }
            }

            // Also runs for foreground intents, with isBackground false, so the app is told of
            // every notification that passes the checks.
            invokeOnNotificationCallback(intent, envelopMap, !isForeground);
        } catch (Throwable t) {
            // Any failure, including a missing message, is handed over here and not rethrown, so
            // the worker thread goes on to the next intent.
            UnexpectedExceptionHandler.handleUnexpectedClientException(t);
        }
    }

    /**
     * Returns true as soon as a holder is listed, even before its window has been attached on the
     * main thread.
     */
    public static boolean isActive() {
        return popupViewList.size() > 0;
    }


    /**
     * Accepts an exact match of the remote action or any action that starts with the local action
     * prefix; a null action or any other action is refused.
     */
    private boolean canProceed(Intent intent) {
        String action = intent.getAction();

        if (action == null) return false;

        if (action.equals("com.lanvanex.konect.sdk.launch_from_remote_notification") ||
            action.startsWith("com.lanvanex.konect.sdk.launch_from_local_notification")) {
            UserPrefs prefs = Sdk.getInstance().getPrefs();

            if (!prefs.isNotificationsEnabled()) return false;

            try {
                JSONObject envelop = new JSONObject(intent.getStringExtra("envelop"));
                // Skip processing if current schedule id already has been processed
                if (envelop.has("id")) {
                    String id = envelop.getString("id");
                    String prevId = prefs.getNotificationScheduleId();

                    // ignore processing this notification if id is duplicate, to prevent showing duplicate notification.
                    boolean skip = id.equals(prevId);
                    // The stored id is overwritten before the skip test. For ids a, a, b the
                    // second is skipped; for a, b, a all three are shown, since only the last id
                    // is kept.
                    prefs.setNotificationScheduleId(id);

                    if (skip) {
                        Log.d(SdkConstants.TAG, "skip displaying popup(duplicate id)");
                        return false;
                    }
                }

                // When present, viewer_id has to equal the stored user id exactly; an envelope
                // without it is shown to any user.
                if (envelop.has("viewer_id")) {
                    String viewerId = envelop.getString("viewer_id");
                    String userId = prefs.getUserId();
                    if (!viewerId.equals(userId)) {
                        Log.d(SdkConstants.TAG, "skip displaying popup(invalid viewer_id)");
                        return false;
                    }
                }
            } catch (JSONException je) {
                // A parse failure here is only printed and the intent is let through; the same
                // parse in onHandleIntent then throws into the general handler.
                je.printStackTrace();
            }

            return true;
        }

        return false;
    }


    /**
     * Treats the app as foreground only when its own package owns the top activity of the topmost
     * running task and the keyguard is not in restricted input mode. Any exception, such as an
     * empty task list, counts as background.
     */
    private boolean isForeground() {
        try {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
            ActivityManager.RunningTaskInfo topTask = runningTasks.get(0);
            ComponentName topActivity = topTask.topActivity;
            String topPackageName = topActivity.getPackageName();

            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            boolean isInKeyguardRestrictedInputMode = keyguardManager.inKeyguardRestrictedInputMode();

            String packageName = getApplicationContext().getPackageName();

            if (isInKeyguardRestrictedInputMode || !topPackageName.equals(packageName)) {
                return false;
            } else {
                return true;
            }
        } catch (Throwable t) {
            return false;
        }
    }


    /**
     * The popup is on only when stacked notifications are off, the dialog option is on in config
     * and the envelope's dialog value is not exactly "false". With stacking on, the result is
     * always false.
     */
    private boolean isPopupSettingEnabled(Map<String, String> envelopMap) {
        boolean isPopupEnabled = false;

        XmlConfig config = Sdk.getInstance().getConfig();
        if (!config.isEnableStackedNotifications()) {
            isPopupEnabled = config.isEnableNotificationDialog();
            if (isPopupEnabled) {
                // Never null here, because the map was filled with optString defaults.
                if (!envelopMap.get("dialog").equals("false")) {
                    isPopupEnabled = true;
                } else {
                    isPopupEnabled = false;
                }
            }
        }

        return isPopupEnabled;
    }

    private boolean isMultipleNotificationSettingEnabled() {
        XmlConfig config = Sdk.getInstance().getConfig();

        return config.isEnableMultipleNotification();
    }

    //
    // get intent for launching app or specified activity
    //
    private Intent getLaunchIntent(Intent intent, Map<String, String> envelopMap) {
        // Both branches set the component package to the app's own package; only the class name
        // differs.
        Intent launchIntent = new Intent();

        final String launcherClassName = "com.lanvanex.konect.sdk.AppLauncherActivity";
        boolean supportLauncher = false;
        try {
            // Class.forName serves only as a presence probe; the Class value is not used.
            @SuppressWarnings("unused")
            Class<?> clazz = Class.forName(launcherClassName);

            supportLauncher = true;
        } catch (ClassNotFoundException e) {
            // fallback to regular method.
        }

        String packageName = getApplicationContext().getPackageName();

        if (supportLauncher) {
            launchIntent.setClassName(packageName, launcherClassName);
        } else {
            // Joins the configured package and activity name with a dot, for example com.example
            // and Main give com.example.Main. MAIN and LAUNCHER are added only on this path.
            String packageAndClassName = Sdk.getInstance().getConfig().getNotificationLaunchActivityPackage() + "." + Sdk.getInstance().getConfig().getNotificationLaunchActivityName();
            launchIntent.setClassName(packageName, packageAndClassName);
            launchIntent.setAction("android.intent.action.MAIN");
            launchIntent.addCategory("android.intent.category.LAUNCHER");
        }

        // Extras go back to the envelope's own key names (viewer_id, message_id); label, thumbnail
        // and dialog travel only inside the envelop string.
        launchIntent.putExtra("action", intent.getAction());
        launchIntent.putExtra("id", envelopMap.get("id"));
        launchIntent.putExtra("viewer_id", envelopMap.get("viewerId"));
        launchIntent.putExtra("message", envelopMap.get("message"));
        launchIntent.putExtra("extra", envelopMap.get("extra"));
        launchIntent.putExtra("url", envelopMap.get("url"));
        launchIntent.putExtra("message_id", envelopMap.get("mid"));
        launchIntent.putExtra("envelop", envelopMap.get("envelop"));
        // Required because the activity is started from a service context, which has no task of
        // its own.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return launchIntent;
    }

    private int getNotificationKey() {
        // Defaults to 0, so any configuration other than multiple-and-not-stacked shares one
        // notification slot.
        int notificationKey = 0;

        if (isMultipleNotificationSettingEnabled() &&
                !Sdk.getInstance().getConfig().isEnableStackedNotifications()) {
            UserPrefs prefs = Sdk.getInstance().getPrefs();
            notificationKey = prefs.getNotificationAutoIncrementedKey();

        }

        return notificationKey;
    }


    /**
     * Create Notification Builder
     */

    private NotificationCompat.Builder createNotificationBuilder(String message) {
        // Auto-cancel removes the notification when it is tapped; the ticker always shows the
        // newest message, even in stacked mode.
        XmlConfig config = Sdk.getInstance().getConfig();
        String title = config.getNotificationTitle();

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder
            .setSmallIcon(config.getNotificationIcon())
            .setContentTitle(title)
            .setTicker(message)
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(true);

        if (config.isEnableStackedNotifications()) {
            // showNotification records the current message in NotificationModel before this
            // builder is made, so the list here already includes it.
            List<String> arrivedMessages = NotificationModel.getMessages(0, false);

            // A single stored message gets plain text; two or more switch to inbox style with one
            // line per message.
            if (arrivedMessages.size() > 1) {
                String format = config.getMessageForStackedNotifications();
                String arrivalMessage;
                try {
                    // For three messages and a format of "%d new", the summary is "3 new"; a
                    // format that String.format rejects is used as it stands.
                    arrivalMessage = String.format(format, arrivedMessages.size());
                } catch (Exception e) {
                    arrivalMessage = format;
                }

                NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
                style.setBigContentTitle(title);

                for (String m: arrivedMessages) {
                    style.addLine(m);
                }

                style.setSummaryText(arrivalMessage);

                notificationBuilder
                    .setContentText(arrivalMessage)
                    .setStyle(style)
                    .setGroupSummary(true);
            } else {
                notificationBuilder.setContentText(message);
            }

            // Sharing the app id as the group lets the system bundle these notifications under the
            // summary.
            notificationBuilder.setGroup(config.getAppId());
        } else {
            notificationBuilder.setContentText(message);
        }

        return notificationBuilder;
    }


    private void showNotification(Intent launchIntent, Map<String, String> envelopMap, int notificationKey) {
        final String message = envelopMap.get("message");

        // Must come before createNotificationBuilder so that the stacked count and lines include
        // this message.
        NotificationModel.putNotification(message, new Date());
        // Using the notification key as request code with FLAG_UPDATE_CURRENT means a later
        // notification with the same key reuses the PendingIntent and replaces its extras with the
        // newest launch intent.
        PendingIntent contentIntent = PendingIntent.getActivity(
            this, notificationKey, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT
        );

        Intent intentCancel = new Intent( this, KonectNotificationsManageService.class );
        intentCancel.setAction("com.lanvanex.konect.sdk.notification_cancel");
        // Every notification shares request code 1 for its delete intent, which sends the cancel
        // action to the manage service.
        PendingIntent deleteIntent = PendingIntent.getService( this, 1, intentCancel, PendingIntent.FLAG_UPDATE_CURRENT );

        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        final NotificationCompat.Builder notificationBuilder = createNotificationBuilder(message);
        notificationBuilder
            .setContentIntent(contentIntent)
            .setDeleteIntent(deleteIntent);

        // With a thumbnail, notify is deferred until Picasso delivers the bitmap. The side is 64
        // scaled pixels, for example a scaledDensity of 2.0 gives a 128 by 128 icon.
        if (envelopMap.get("thumbnailUrl") != null && !envelopMap.get("thumbnailUrl").equals("")) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            final int sideLength = (int) (64 * metrics.scaledDensity);

            // Picasso's into call is made on the main thread, so the load is posted there; the
            // builder and manager are captured as finals for the callback.
            Sdk.getInstance().postToMainThread(new ExceptionSafetyRunnable() {
                public void runSafety() {
                    Picasso.with(getApplicationContext()).load(envelopMap.get("thumbnailUrl")).resize(sideLength, sideLength).into(new Target() {
                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {}
                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {}
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            notificationBuilder.setLargeIcon(bitmap);
                            Notification notification = notificationBuilder.build();
                            notificationManager.notify(notificationKey, notification);
                        }
                    });
                }
            });
        } else {
            Notification notification = notificationBuilder.build();
            notificationManager.notify(notificationKey, notification);
        }
    }


    private void dismissNotification(int notificationKey) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationKey);
    }


    private void showPopup(final Intent launchIntent, Map<String, String> envelopMap, final int notificationKey) {

        // Read once here and used both for the early return and for the black background below.
        final KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        boolean isInKeyguardRestrictedInputMode = keyguardManager.inKeyguardRestrictedInputMode();

        // On Lollipop and later, a locked device gets only the notification, with no overlay.
        if (isInKeyguardRestrictedInputMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        final PopupViewHolder viewHolder = new PopupViewHolder();
        // The holder is listed before its window exists so counting and cleanup see it; it is
        // taken off again if addView fails.
        popupViewList.add(viewHolder);

        LayoutInflater inflater = LayoutInflater.from(this);
        // A full-screen translucent alert window whose flags let it show over the lock screen and
        // dismiss the keyguard.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
            PixelFormat.TRANSLUCENT);

        // One manager is shared by all popups until doCleanups clears it, after which the next
        // popup fetches it again.
        if (windowManager == null) {
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        }

        // The layout and, below, each view are looked up by resource name at runtime through Sdk.
        viewHolder.notificationView = inflater.inflate(Sdk.getInstance().getIdentifier("com_lanvanex_konect_sdk_notification_popup", "layout"), null);
        viewHolder.notificationKey = notificationKey;

        if (isInKeyguardRestrictedInputMode) {
            Sdk.getInstance().findViewById(viewHolder.notificationView, "com_lanvanex_konect_sdk_notification_popup").setBackgroundColor(Color.BLACK);
        }

        final ImageView iconImage = (ImageView) Sdk.getInstance().findViewById(viewHolder.notificationView, "com_lanvanex_konect_sdk_notification_popup_icon");
        final String thumbnailUrl = envelopMap.get("thumbnailUrl");

        if (thumbnailUrl != null && !thumbnailUrl.equals("")) {
            // The configured icon is shown first and Picasso replaces it once the thumbnail loads;
            // both calls touch views, so they run on the main thread.
            Sdk.getInstance().postToMainThread(new ExceptionSafetyRunnable() {
                public void runSafety() {
                    iconImage.setImageResource(Sdk.getInstance().getConfig().getNotificationIcon());
                    Picasso.with(getApplicationContext()).load(thumbnailUrl).into(iconImage);
                }
            });
        }

        TextView name = (TextView) Sdk.getInstance().findViewById(viewHolder.notificationView, "com_lanvanex_konect_sdk_notification_popup_name");
        name.setText(Sdk.getInstance().getConfig().getNotificationTitle());

        TextView text = (TextView) Sdk.getInstance().findViewById(viewHolder.notificationView, "com_lanvanex_konect_sdk_notification_popup_text");
        text.setText(envelopMap.get("message"));


        Button buttonOpen = (Button) Sdk.getInstance().findViewById(viewHolder.notificationView, "com_lanvanex_konect_sdk_popup_button_positive");
        // The holder travels as the view tag so the click handler can find the notification key it
        // has to cancel.
        buttonOpen.setTag(viewHolder);
        buttonOpen.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View view) {
                    // Open cancels this popup's notification, hands the launch intent to
                    // KonectNotificationsAPI, starts the activity and then broadcasts the close
                    // action.
                    final PopupViewHolder holder = (PopupViewHolder) view.getTag();
                    if (holder != null) {
                        dismissNotification(holder.notificationKey);
                    }

                    KonectNotificationsAPI.setLaunchIntent(launchIntent);
                    startActivity(launchIntent);

                    Intent intent = new Intent(ACTION_POPUP_CLOSE);
                    // popupReceiver answers this by removing every popup and running doCleanups.
                    LocalBroadcastManager.getInstance(KonectNotificationsPopupService.this).sendBroadcast(intent);
                }
            }
        );

        Button buttonCancel = (Button) Sdk.getInstance().findViewById(viewHolder.notificationView, "com_lanvanex_konect_sdk_popup_button_negative");
        buttonCancel.setTag(viewHolder);
        buttonCancel.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(final View view) {
                    // Cancel removes only this popup; doCleanups runs only when it was the last
                    // one.
                    Sdk.getInstance().postToMainThread(new ExceptionSafetyRunnable() {
                        public void runSafety() {
                            final PopupViewHolder holder = (PopupViewHolder) view.getTag();
                            if (holder != null) {
                                dismissNotification(holder.notificationKey);
                                removeView(holder);
                            }
                        }
                    });
                }
            }
        );

        // Until this runs on the main thread the holder is listed without an attached window.
        Sdk.getInstance().postToMainThread(new ExceptionSafetyRunnable() {
            @Override
            public void runSafety() {
                try {
                    windowManager.addView(viewHolder.notificationView, params);
                } catch (SecurityException se) {
                    // overlay window could not be added; popup is skipped.
                    popupViewList.remove(viewHolder);
                    // When the overlay is refused, the holder is dropped and, if no popups remain,
                    // the locks are released and the receiver unregistered.
                    if (popupViewList.size() == 0) doCleanups();
                } catch (WindowManager.BadTokenException bte) {
                    // overlay window could not be added; popup is skipped.
                    popupViewList.remove(viewHolder);
                    if (popupViewList.size() == 0) doCleanups();
                }
            }
        });
    }


    /**
     * Any earlier lock is released before a new bright, wake-causing lock is taken. It is freed by
     * the timer after 120000 ms or by doCleanups 5000 ms after the last popup closes, whichever
     * comes first.
     */
    private void acquireWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        int flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE;

        releaseWakeLock();
        wakeLock = powerManager.newWakeLock(flags, "com_lanvanex_konect_sdk");
        wakeLock.acquire();

        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The task reads the static field when it fires, so it releases whatever lock is
                // current then, which may be a newer one.
                if (wakeLock.isHeld()) wakeLock.release();
            }
        };
        timer.schedule(task, 120000);  // 120 sec
    }


    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void acquireKeyguardLock() {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        keyguardLock = keyguardManager.newKeyguardLock("com_lanvanex_konect_sdk");
        keyguardLock.disableKeyguard();
    }


    private void releaseWakeLock() {
        // Does nothing when no lock exists or it is no longer held, so callers may call it
        // repeatedly.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }


    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void releaseKeyguardLock() {
        // The field is not cleared afterwards, so a later call re-enables the same lock again.
        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
        }
    }


    private void invokeOnNotificationCallback(Intent intent, Map<String, String> envelopMap, boolean isBackground) {
        // Extra stays null when empty or not valid JSON; the callback is still queued with the
        // message.
        JSONObject extraJSONObject = null;

        try {
            String extra = envelopMap.get("extra");
            if (extra != null && !extra.equals("")) {
                extraJSONObject = new JSONObject(extra);
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }

        String message = envelopMap.get("message");
        // getAction is not null here because canProceed already refused null actions. Local
        // actions are matched by prefix, and every other accepted action counts as remote.
        boolean isRemoteNotification = !intent.getAction().startsWith("com.lanvanex.konect.sdk.launch_from_local_notification");
        String id = null;
        // Remote notifications are identified by the envelope id, local ones by their label.
        if (isRemoteNotification) id = envelopMap.get("id"); else id = envelopMap.get("label");
        NotificationQueue.getSharedInstance().add(id, message, extraJSONObject, isRemoteNotification, isBackground);
    }


    static void clearView() {
        // Removes every listed overlay and empties the list, but releases no locks; removeView()
        // adds that step. While the manager is null the list is left untouched.
        if (windowManager != null) {
            for (PopupViewHolder viewHolder : popupViewList) {
                windowManager.removeView(viewHolder.notificationView);
            }

            popupViewList.clear();
        }
    }


    private void removeView() {
        // Called from the close broadcast, so every popup goes at once and cleanup follows
        // unconditionally.
        clearView();
        doCleanups();
    }


    private void removeView(PopupViewHolder viewHolder) {
        // The holder is taken off the list only when a manager exists.
        if (windowManager != null) {
            windowManager.removeView(viewHolder.notificationView);
            popupViewList.remove(viewHolder);
        }

        // Cleanup waits until no popup remains, so one popup's cancel does not release locks that
        // other popups still need.
        if (popupViewList.size() == 0) {
            doCleanups();
        }
    }


    private void doCleanups() {
        // The wake and keyguard locks are released 5000 ms later on the main thread, while the
        // manager is cleared right away so the next popup fetches a fresh one.
        Sdk.getInstance().postToMainThreadDelayed(new ExceptionSafetyRunnable() {
            public void runSafety() {
                releaseWakeLock();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    releaseKeyguardLock();
                }
            }
        }, 5000);

        windowManager = null;

        // No more popups, so unregister the popup close receiver.
        LocalBroadcastManager.getInstance( this ).unregisterReceiver( popupReceiver );
    }


    /**
     * Removal is posted to the main thread because it detaches windows and is not guaranteed to
     * arrive on that thread.
     */
    private final BroadcastReceiver popupReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Sdk.getInstance().postToMainThread(new ExceptionSafetyRunnable() {

                public void runSafety() {
                    removeView();
                }
            });
        }
    };


    /**
     * Pairs an overlay view with its notification key; the list removes holders by object
     * identity, since equals is not overridden.
     */
    private class PopupViewHolder {
        public View notificationView;
        public int notificationKey;
    }
}
