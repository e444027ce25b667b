package com.lanvanex.konect.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.lanvanex.konect.sdk.bridge.FelloBridgeUnityPlugin;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private final MockWebServer server = TestSupport.startServer(
            "[{\"message_id\":\"m1\",\"title\":\"Hi\",\"url\":\"\",\"extra\":{\"a\":1},\"delivered_at\":1500000000}]");

    public BridgeTest() throws Exception {}

    @After
    public void tearDown() throws Exception {
        TestSupport.awaitQueue();
        server.shutdown();
        SdkConstants.resetTestParams();
    }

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
        Intent launchIntent = new Intent().putExtra("action", "com.lanvanex.konect.sdk.launch_from_remote_notification")
                .putExtra("envelop", "{\"id\":\"b1\"}").putExtra("id", "b1").putExtra("message", "Welcome back");
        UnityPlayer.currentActivity = Robolectric.buildActivity(android.app.Activity.class, launchIntent).setup().get();
        FelloBridgeUnityPlugin plugin = new FelloUnityExample.GamePlugin();

        plugin.init();
        plugin.focus();
        plugin.setTag("joined", 1500000000L);
        plugin.updateMessages();
        TestSupport.awaitQueue();
        plugin.markMessagesRead("[\"m1\"]");
        plugin.scheduleLocalNotification("Come back", 1900000000L, "daily");

        assertEquals(Arrays.asList("FelloManager.onLaunchFromNotification {\"id\":\"b1\",\"message\":\"Welcome back\",\"extra\":\"{}\"}",
                "FelloManager.onReady {}", "FelloManager.onUpdateMessages {}"), sentToUnity());
        assertEquals("{\"messages\":[{\"message_id\":\"m1\",\"title\":\"Hi\",\"url\":\"\",\"extra\":\"{\\\"a\\\":1}\",\"delivered_at\":1500000000,\"read\":1}]}",
                plugin.getStoredMessages());
        assertEquals(1, new JSONObject(plugin.getMessage("m1")).getInt("read"));
        assertEquals(0, plugin.getUnreadMessageCount());
        assertEquals(KonectNotificationsAPI.getRegistrationId(), plugin.getRegistrationId());
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(1900000000000L, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().getTriggerAtMs());
    }
}
