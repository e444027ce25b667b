/*
 * Checks how pushes, local alarms and launch intents reach the system notification, the popup
 * windows and the app's callback. A push is sent as a GCM broadcast, and the main looper is idled
 * so the receiver runs. Robolectric only records a started service, so push() runs that service by
 * hand. Popups are read back as the views the window manager holds, and each case sets the SDK's
 * config before pushing.
 */
package com.lanvanex.konect.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class NotificationsTest extends SdkTestBase {
    /**
     * Read through its Robolectric shadow to find the posted notifications by id and to count
     * them.
     */
    private final NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** GCM's broadcast of a push, handled as Android hands it on to the SDK's receiver and service. */
    private void push(String id, String message, String more) {
        // The payload is JSON in the "envelop" extra. The text in more is pasted in just before
        // the closing brace, so it must be empty or start with a comma.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("envelop", "{\"id\":\"" + id + "\",\"message\":\"" + message + "\"" + more + "}"));
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the service intent the receiver started from Robolectric's record and runs it in
        // the popup service.
        runService(shadowOf(app).getNextStartedService());
    }

    private void runService(Intent intent) {
        // onHandleIntent is called directly on the test thread. Idling afterwards runs what it
        // posted to the main thread.
        Robolectric.buildIntentService(KonectNotificationsPopupService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<View> popups() {
        return ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private void click(String buttonName) {
        // Clicks the named button in the first popup the window manager holds. The name is a
        // resource name resolved by Sdk.findViewById.
        Sdk.getInstance().findViewById(popups().get(0), buttonName).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pushInTheBackgroundShowsANotificationAndReachesTheCallback() {
        // The callback line ends in true true, meaning it was reported as a remote notification
        // with isBackground set. The extra keeps its object, so it prints as JSON.
        push("p1", "Hello", ",\"extra\":{\"k\":\"v\"}");

        // With the default config, the notification is expected under id 0.
        Notification notification = shadowOf(notificationManager).getNotification(0);
        assertEquals("YOUR_NOTIFICATION_TITLE", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification opens AppLauncherActivity with the push id as an extra. Swiping
        // it away sends the cancel action that KonectNotificationsManageService handles.
        Intent launchIntent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppLauncherActivity.class.getName(), launchIntent.getComponent().getClassName());
        assertEquals("p1", launchIntent.getStringExtra("id"));
        assertEquals("com.lanvanex.konect.sdk.notification_cancel", shadowOf(notification.deleteIntent).getSavedIntent().getAction());
        assertEquals(Arrays.asList("onNotification p1 Hello {\"k\":\"v\"} true true"), callback.calls);
    }

    @Test
    public void pushesAreSkippedWhenOffTwiceOrForAnotherViewer() {
        // Of the five pushes, only p1 and p3 reach the callback. The repeated id p1 is dropped, p2
        // names another viewer, p3 names this user, and p4 comes after notifications were turned
        // off in prefs.
        push("p1", "first", "");
        push("p1", "same id", "");
        push("p2", "not mine", ",\"viewer_id\":\"someone-else\"");
        push("p3", "mine", ",\"viewer_id\":\"" + Sdk.getInstance().getPrefs().getUserId() + "\"");
        Sdk.getInstance().getPrefs().setNotificationsEnabled(false);
        push("p4", "while off", "");

        assertEquals(Arrays.asList("onNotification p1 first null true true", "onNotification p3 mine null true true"), callback.calls);
    }

    @Test
    public void stackedNotificationsShowAllStoredMessages() {
        // With stacking on, the second push replaces notification 0 with a count and with lines
        // newest first. No popup is shown, even though the dialog is enabled.
        Sdk.getInstance().getConfig().setEnableStackedNotifications(true);
        Sdk.getInstance().getConfig().setEnableNotificationDialog(true);
        push("s1", "one", "");
        push("s2", "two", "");

        Notification notification = shadowOf(notificationManager).getNotification(0);
        assertEquals("2 new messages", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertArrayEquals(new CharSequence[] {"two", "one"}, notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        assertEquals(0, popups().size());
    }

    @Test
    public void swipedAwayNotificationStartsANewStack() {
        Sdk.getInstance().getConfig().setEnableStackedNotifications(true);
        push("s1", "one", "");
        // Running the delete intent through the manage service clears the stack. The next push
        // then shows alone, with no text lines.
        Intent deleteIntent = shadowOf(shadowOf(notificationManager).getNotification(0).deleteIntent).getSavedIntent();
        Robolectric.buildIntentService(KonectNotificationsManageService.class, deleteIntent).create().get().onHandleIntent(deleteIntent);
        push("s2", "two", "");

        Notification notification = shadowOf(notificationManager).getNotification(0);
        assertEquals("two", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
    }

    @Test
    public void popupPositiveButtonOpensTheAppAndClosesAllPopups() {
        Sdk.getInstance().getConfig().setEnableNotificationDialog(true);
        push("d1", "Popup", "");
        // "dialog":"false" in the payload skips the popup for that push, so only d1 shows one.
        push("d2", "no popup", ",\"dialog\":\"false\"");
        assertEquals(1, popups().size());
        assertEquals("Popup", ((android.widget.TextView) Sdk.getInstance().findViewById(popups().get(0),
                "com_lanvanex_konect_sdk_notification_popup_text")).getText().toString());

        // The positive button opens AppLauncherActivity and keeps its intent for processIntent. It
        // also removes every notification and every popup, after which the popup service reports
        // itself inactive.
        click("com_lanvanex_konect_sdk_popup_button_positive");

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(AppLauncherActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(opened, AppLauncherActivity.getIntentLaunchBy());
        assertEquals(0, shadowOf(notificationManager).size());
        assertEquals(0, popups().size());
        assertFalse(KonectNotificationsPopupService.isActive());
    }

    @Test
    public void popupNegativeButtonClosesOnlyThisPopupAndItsNotification() {
        Sdk.getInstance().getConfig().setEnableNotificationDialog(true);
        // With multiple notifications on, each push keeps its own notification: d1 is expected
        // under id 1. The second push's wake lock takes over, so the first is no longer held.
        Sdk.getInstance().getConfig().setEnableMultipleNotification(true);
        push("d1", "first", "");
        PowerManager.WakeLock firstWakeLock = ShadowPowerManager.getLatestWakeLock();
        push("d2", "second", "");
        assertFalse(firstWakeLock.isHeld());
        assertEquals("d1", shadowOf(shadowOf(notificationManager).getNotification(1).contentIntent).getSavedIntent().getStringExtra("id"));

        // The negative button closes only the first popup and one notification, and opens nothing.
        // The second click closes the last popup, and the service goes inactive.
        click("com_lanvanex_konect_sdk_popup_button_negative");

        assertEquals(1, popups().size());
        assertEquals(1, shadowOf(notificationManager).size());
        assertNull(shadowOf(app).getNextStartedActivity());
        click("com_lanvanex_konect_sdk_popup_button_negative");
        assertFalse(KonectNotificationsPopupService.isActive());
    }

    @Test
    @Config(shadows = RefusingWindowManager.class)
    public void refusedPopupIsDroppedAndReleasesTheWakeLock() {
        Sdk.getInstance().getConfig().setEnableNotificationDialog(true);
        // A refused window leaves no popup active. After five seconds of main-looper time, the
        // latest wake lock is no longer held.
        push("r1", "no overlay", "");

        assertFalse(KonectNotificationsPopupService.isActive());
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        KonectNotificationsPopupService.clearView();
    }

    /** A window manager that refuses the popup's window, as Android does without the overlay permission. */
    @Implements(className = "android.view.WindowManagerImpl")
    public static class RefusingWindowManager extends ShadowWindowManagerImpl {
        @Implementation
        public void addView(View view, android.view.ViewGroup.LayoutParams params) {
            // Thrown on every addView: the exception the platform raises when a window may not be
            // added.
            throw new WindowManager.BadTokenException("permission denied for window type");
        }
    }

    @Test
    public void localNotificationFiresAtItsDateAndCancelsAlone() {
        // One minute ahead. Cancelling by label removes only the weekly alarm, and the daily one
        // keeps its exact trigger time.
        Date at = new Date(System.currentTimeMillis() + 60000);
        KonectNotificationsAPI.scheduleLocalNotification("Come back", at, "daily");
        KonectNotificationsAPI.scheduleLocalNotification("Other", at, "weekly");
        KonectNotificationsAPI.cancelLocalNotification("weekly");

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(at.getTime(), alarm.getTriggerAtMs());
        // Running the alarm's saved intent through the popup service stands for the alarm firing.
        // The callback gets the label as the id and false for isRemoteNotification.
        runService(shadowOf(alarm.operation).getSavedIntent());

        assertEquals(Arrays.asList("onNotification daily Come back null false true"), callback.calls);
        assertEquals("Come back", shadowOf(notificationManager).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void appOpenedFromANotificationCallsBackOnce() throws Exception {
        push("o1", "Open me", ",\"url\":\"http://example.com/news\"");
        Intent launchIntent = shadowOf(shadowOf(notificationManager).getNotification(0).contentIntent).getSavedIntent();
        // Creating AppLauncherActivity with the notification's intent starts the app's Unity
        // activity and keeps the launching intent.
        Robolectric.buildActivity(AppLauncherActivity.class, launchIntent).create();
        Intent appIntent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.unity3d.player.UnityPlayerActivity", appIntent.getComponent().getClassName());
        callback.calls.clear();

        // Both the kept launch intent and the app's own intent are processed. Even so, the
        // callback fires once, the link opens once, and the server gets a single launch log.
        KonectNotificationsAPI.processIntent(AppLauncherActivity.getIntentLaunchBy());
        KonectNotificationsAPI.processIntent(appIntent);

        assertEquals(Arrays.asList("onLaunchFromNotification o1 Open me null"), callback.calls);
        assertEquals("http://example.com/news", shadowOf(app).getNextStartedActivity().getDataString());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Waits for the launch log itself, then drains the queue, so the count of 1 shows that no
        // second request was sent.
        assertEquals("/logs/launch", server.takeRequest(10, TimeUnit.SECONDS).getPath());
        awaitQueue();
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void launchIntentsChooseTheirCallbackAndOthersDoNothing() {
        // With openLinkInBrowser(false), m1's url is not opened. A remote action with message_id
        // gives onLaunchFromMessage, and a local action ending in the label gives
        // onLaunchFromNotification with the label as the id. A plain main intent calls nothing.
        KonectNotificationsAPI.openLinkInBrowser(false);
        KonectNotificationsAPI.processIntent(new Intent().putExtra("action", "com.lanvanex.konect.sdk.launch_from_remote_notification")
                .putExtra("envelop", "{\"message_id\":\"m1\"}").putExtra("message_id", "m1").putExtra("message", "News")
                .putExtra("url", "http://example.com/m1"));
        KonectNotificationsAPI.processIntent(new Intent().putExtra("action", "com.lanvanex.konect.sdk.launch_from_local_notification.daily")
                .putExtra("envelop", "{\"label\":\"daily\",\"message\":\"Come back\"}").putExtra("message", "Come back"));
        KonectNotificationsAPI.processIntent(new Intent(Intent.ACTION_MAIN));

        assertEquals(Arrays.asList("onLaunchFromMessage m1 News null", "onLaunchFromNotification daily Come back null"), callback.calls);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void notificationsTurnedOffAndOnAtTheServer() throws Exception {
        KonectNotificationsAPI.setupNotifications();
        // Drains the registration request and its onReady, so the list holds only what follows.
        server.takeRequest(10, TimeUnit.SECONDS);
        awaitQueue();
        callback.calls.clear();
        // Each toggle sends notifications_enabled as 0 or 1 to the server. e1, pushed while off,
        // reaches no callback; e2, pushed after turning back on, does.
        KonectNotificationsAPI.setNotificationsEnabled(false);
        assertTrue(server.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8().contains("notifications_enabled=0"));
        awaitQueue();
        push("e1", "while off", "");

        KonectNotificationsAPI.setNotificationsEnabled(true);
        assertTrue(server.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8().contains("notifications_enabled=1"));
        awaitQueue();
        push("e2", "back on", "");

        assertEquals(Collections.singletonList("onNotification e2 back on null true true"), callback.calls);
    }

    @Test
    public void disposeRemovesThePopupsAndKeepsNotificationsForTheNextInitialize() {
        Sdk.getInstance().getConfig().setEnableNotificationDialog(true);
        push("x1", "shown", "");
        // dispose removes the popups on the main thread, so the looper is idled before counting.
        KonectNotificationsAPI.dispose();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, popups().size());

        // A push after dispose is held: the callback count stays at 1, and the next initialize
        // delivers x2 as the second call.
        push("x2", "waiting", "");
        assertEquals(1, callback.calls.size());
        KonectNotificationsAPI.initialize(app, callback);
        assertEquals("onNotification x2 waiting null true true", callback.calls.get(1));
    }
}
