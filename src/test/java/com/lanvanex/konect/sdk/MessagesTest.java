/*
 * Checks the messages, tags and overlay-permission parts of KonectNotificationsAPI against
 * SdkTestBase's server, which answers a messages GET with m1 and m2. Each test reads the requests
 * with take() in the order the SDK sent them. awaitQueue lets the queued network commands and what
 * they post to the main thread finish before the assertions.
 */
package com.lanvanex.konect.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;

import com.activeandroid.query.Select;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

public class MessagesTest extends SdkTestBase {
    @Test
    public void updateMessagesFetchesAndStoresThem() throws Exception {
        // Two fetches in a row: the first has no last_updated_at and the second does, as asserted
        // below. Each fetch calls onUpdateMessages once.
        KonectNotificationsAPI.updateMessages();
        awaitQueue();
        KonectNotificationsAPI.updateMessages();
        awaitQueue();

        String users = "GET /users/" + Sdk.getInstance().getPrefs().getUserId() + "/messages?app_id=YOUR_APPLICATION_ID&os=1&package_id=com.lanvanex.konect.sdk";
        // take() appends a space and then the decoded body, so a GET with an empty body ends in a
        // trailing space.
        assertEquals(users + " ", take());
        assertTrue(take().startsWith(users + "&last_updated_at="));
        assertEquals(Arrays.asList("onUpdateMessages", "onUpdateMessages"), callback.calls);

        List<Map<String, Object>> messages = KonectNotificationsAPI.getStoredMessages();
        assertEquals(2, messages.size());
        // Index 0 is m2, delivered 100 seconds after m1, so the list is newest first. Its
        // delivered_at of 1500000100 seconds comes back as a Date of 1500000100000 ms.
        Map<String, Object> newest = messages.get(0);
        assertEquals("m2", newest.get("message_id"));
        assertEquals("New", newest.get("title"));
        assertEquals("gem", ((org.json.JSONObject) newest.get("extra")).getString("gift"));
        assertEquals(new Date(1500000100000L), newest.get("delivered_at"));
        assertEquals(Boolean.FALSE, newest.get("read"));
        // m1 arrived with extra null and keeps it as null, not an empty object. An id that was
        // never stored gives null rather than an empty map.
        assertNull(KonectNotificationsAPI.getMessage("m1").get("extra"));
        assertNull(KonectNotificationsAPI.getMessage("unknown"));
    }

    @Test
    public void markMessagesReadTellsTheServer() throws Exception {
        KonectNotificationsAPI.setupNotifications();
        KonectNotificationsAPI.updateMessages();
        awaitQueue();
        // Two requests are drained before the read is checked: the registration from
        // setupNotifications and the messages fetch.
        take();
        take();
        assertEquals(2, KonectNotificationsAPI.getUnreadMessageCount());

        // The read flag and the unread count change at once, before awaitQueue. Only the report to
        // the server waits on the queue.
        KonectNotificationsAPI.markMessagesRead(Arrays.asList("m1"));
        assertEquals(1, KonectNotificationsAPI.getUnreadMessageCount());
        assertEquals(Boolean.TRUE, KonectNotificationsAPI.getMessage("m1").get("read"));
        awaitQueue();

        String user = "/users/" + Sdk.getInstance().getPrefs().getUserId();
        // The first POST names the ids read. The second, matched loosely, carries the unread
        // count, which is 1 once m1 is read.
        assertEquals("POST " + user + "/message_logs app_id=YOUR_APPLICATION_ID&os=1&package_id=com.lanvanex.konect.sdk&message_ids=m1", take());
        assertTrue(take().contains("&unread_message_count=1&"));
        Message m1 = new Select().from(Message.class).where("messageId = ?", "m1").executeSingle();
        // readSent is expected to be true once the server has taken the ids.
        assertTrue(m1.readSent);
    }

    @Test
    public void setTagSendsEachKindOfValue() throws Exception {
        // No awaitQueue is needed here, because take() waits up to ten seconds for each request.
        // Each setTag sends its own PUT with one key.
        KonectNotificationsAPI.setTag("name", "Alice");
        KonectNotificationsAPI.setTag("level", 3);
        KonectNotificationsAPI.setTag("joined", new Date(1500000000000L));

        String tags = "PUT /users/" + Sdk.getInstance().getPrefs().getUserId() + "/tags app_id=YOUR_APPLICATION_ID&os=1&package_id=com.lanvanex.konect.sdk&value=";
        assertEquals(tags + "{\"name\":\"Alice\"}", take());
        assertEquals(tags + "{\"level\":3}", take());
        // The Date is sent as seconds since the epoch: 1500000000000 ms becomes 1500000000.
        assertEquals(tags + "{\"joined\":1500000000}", take());
    }

    @Test
    public void overlayPermissionIsAskedForOnlyWhenMissing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(KonectNotificationsAPI.hasOverlayPermission(activity));
        // With the permission granted, a request starts nothing, even when a dialog is asked for.
        KonectNotificationsAPI.requestOverlayPermission(activity, true);
        assertNull(shadowOf(activity).getNextStartedActivity());

        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(KonectNotificationsAPI.hasOverlayPermission(activity));
        // Without the permission and with the dialog off, the settings screen for this package is
        // started at once.
        KonectNotificationsAPI.requestOverlayPermission(activity, false);
        assertEquals("package:com.lanvanex.konect.sdk", shadowOf(activity).getNextStartedActivity().getDataString());

        // With the dialog on, nothing starts until the positive button is clicked. The click's
        // work runs on the main looper, so the looper is idled before the check.
        KonectNotificationsAPI.requestOverlayPermission(activity, true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Sdk.getInstance().getString("com_lanvanex_konect_sdk_overlay_permission_description"),
                shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
