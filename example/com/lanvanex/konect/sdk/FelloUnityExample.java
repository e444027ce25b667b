package com.lanvanex.konect.sdk;

import android.app.Activity;

import com.lanvanex.konect.sdk.bridge.FelloBridgeUnityPlugin;
import com.lanvanex.konect.server.NotificationServer;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The Unity host's part, run in Robolectric as the Android host against the notification-server
 * stand-in on this machine: the game's plugin initializes the SDK, sets a tag, fetches and reads
 * the messages and schedules a local notification; what Unity was sent is printed at the end.
 *   mvn -q test -Dtest=FelloUnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class FelloUnityExample {

    /** What a game writes: the name of its Unity object, and a callback handing each call to the bridge. */
    public static class GamePlugin extends FelloBridgeUnityPlugin {
        @Override
        protected String getMessageObjectName() {
            return "FelloManager";
        }

        @Override
        protected IKonectNotificationsCallback getCallback() {
            return new IKonectNotificationsCallback() {
                @Override public void onReady() { GamePlugin.this.onReady(); }
                @Override public void onNotification(String id, String message, JSONObject extra, boolean isRemoteNotification, boolean isBackground) {
                    GamePlugin.this.onNotification(id, message, extra, isRemoteNotification, isBackground);
                }
                @Override public void onUpdateMessages() { GamePlugin.this.onUpdateMessages(); }
                @Override public void onLaunchFromNotification(String id, String message, JSONObject extra) {
                    GamePlugin.this.onLaunchFromNotification(id, message, extra);
                }
                @Override public void onLaunchFromMessage(String id, String message, JSONObject extra) {
                    GamePlugin.this.onLaunchFromMessage(id, message, extra);
                }
            };
        }
    }

    @Test
    public void run() throws Exception {
        NotificationServer server = new NotificationServer(0, "stubs/com/lanvanex/konect/server/messages.json");
        SdkConstants.testApiScheme = "http";
        SdkConstants.testApiHost = "localhost";
        SdkConstants.testApiPort = server.getPort();

        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        GamePlugin plugin = new GamePlugin();
        plugin.init();
        plugin.setTag("level", 12);
        plugin.updateMessages();
        SdkTestBase.awaitQueue();

        System.out.println("registration id: " + plugin.getRegistrationId());
        System.out.println("stored messages: " + plugin.getStoredMessages());
        plugin.markMessagesRead("[\"welcome\"]");
        System.out.println("unread after reading \"welcome\": " + plugin.getUnreadMessageCount());
        plugin.scheduleLocalNotification("Your energy is full", System.currentTimeMillis() / 1000 + 3600, "energy");
        SdkTestBase.awaitQueue();

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("Unity was sent: " + item.msg);
        }
        System.out.println("the notification server got " + server.getReceived().size() + " requests");
        server.stop();
    }
}
