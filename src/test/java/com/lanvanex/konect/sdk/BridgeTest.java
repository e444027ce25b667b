/*
 * Drives the game-side Unity plugin from FelloUnityExample against SdkTestBase's MockWebServer and
 * checks both directions. It reads what Unity was sent from the log tag "Unity", and what the SDK
 * stored, sent to the server and scheduled. The plugin's getters return JSON strings, so the test
 * parses them before comparing.
 */
package com.lanvanex.konect.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.lanvanex.konect.sdk.bridge.FelloBridgeUnityPlugin;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class BridgeTest extends SdkTestBase {

    /**
     * Collects every message logged under the tag "Unity", in log order. The expected strings show
     * each one as object name, method name and a JSON payload.
     */
    private static List<String> sentToUnity() {
        List<String> sent = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            sent.add(item.msg);
        }
        return sent;
    }

    @Test
    public void gameCallsTheBridgeAndUnityIsCalledBack() throws Exception {
        AppLauncherActivity.setIntentLaunchBy(null);  // a new start of the game: no launch intent is kept from other tests
        // The launch intent carries the remote-notification action for id b1, so init is expected
        // to report onLaunchFromNotification to Unity before onReady.
        Intent launchIntent = new Intent().putExtra("action", "com.lanvanex.konect.sdk.launch_from_remote_notification")
                .putExtra("envelop", "{\"id\":\"b1\"}").putExtra("id", "b1").putExtra("message", "Welcome back");
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class, launchIntent).setup().get();
        FelloBridgeUnityPlugin plugin = new FelloUnityExample.GamePlugin();

        plugin.init();
        plugin.focus();
        plugin.setTag("joined", 1500000000L);
        plugin.updateMessages();
        awaitQueue();
        plugin.markMessagesRead("[\"m2\"]");
        plugin.scheduleLocalNotification("Come back", 1900000000L, "daily");

        // The order is part of the check: the launch comes first, then onReady, then
        // onUpdateMessages after the fetch. The payload's extra is the string "{}", not an object.
        assertEquals(Arrays.asList("FelloManager.onLaunchFromNotification {\"id\":\"b1\",\"message\":\"Welcome back\",\"extra\":\"{}\"}",
                "FelloManager.onReady {}", "FelloManager.onUpdateMessages {}"), sentToUnity());
        // Stored messages come newest first, so index 0 is m2 (delivered at 1500000100). Its read
        // flag is 1 after markMessagesRead, and its extra is a string.
        assertEquals("{\"message_id\":\"m2\",\"title\":\"New\",\"url\":\"\",\"extra\":\"{\\\"gift\\\":\\\"gem\\\"}\",\"delivered_at\":1500000100,\"read\":1}",
                new JSONObject(plugin.getStoredMessages()).getJSONArray("messages").get(0).toString());
        assertEquals(0, new JSONObject(plugin.getMessage("m1")).getInt("read"));
        assertEquals(1, plugin.getUnreadMessageCount());
        assertEquals(KonectNotificationsAPI.getRegistrationId(), plugin.getRegistrationId());
        // The first recorded request is skipped; only the launch log and the tag that follow it
        // are checked.
        take();
        assertTrue(take().startsWith("POST /logs/launch "));
        assertTrue(take().endsWith("&value={\"joined\":1500000000}"));
        // The bridge takes seconds, so 1900000000 becomes an alarm at 1900000000000 ms.
        assertEquals(1900000000000L, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().getTriggerAtMs());
    }
}
