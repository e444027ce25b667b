/*
 * Bridges Unity C# calls to the notification SDK and sends SDK events back to Unity as JSON
 * strings. Most setters capture UnityPlayer.currentActivity and post the SDK call to its UI
 * thread, so they return before the work runs, while the getters call the SDK on the caller's
 * thread. init must run first: it initializes the SDK with the subclass callback, sets up
 * notifications, then handles any launch intent. The on* methods build a JSON payload and pass it
 * through UnitySendMessage to the object named by getMessageObjectName, using one fixed handler
 * name per event.
 */
package com.lanvanex.konect.sdk.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lanvanex.konect.sdk.AppLauncherActivity;
import com.lanvanex.konect.sdk.IKonectNotificationsCallback;
import com.lanvanex.konect.sdk.KonectNotificationsAPI;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fello SDK bridge for Unity plugin.
 * Subclasses supply the callback and the name of the Unity object that receives messages.
 */
@SuppressWarnings("unused")
public class FelloBridgeUnityPlugin {

    // Notification callbacks to unity side
    private static final String UNITYSIDE_READY_CALLBACK_HANDLER                      = "onReady";
    /**
     * Each constant is the method name that UnitySendMessage invokes on the receiving Unity
     * object, so it must match a method on that object.
     */
    private static final String UNITYSIDE_NOTIFICATION_CALLBACK_HANDLER               = "onNotification";
    private static final String UNITYSIDE_UPDATE_MESSAGES_CALLBACK_HANDLER            = "onUpdateMessages";
    private static final String UNITYSIDE_LAUNCH_FROM_NOTIFICATION_CALLBACK_HANDLER   = "onLaunchFromNotification";
    private static final String UNITYSIDE_LAUNCH_FROM_MESSAGE_CALLBACK_HANDLER   = "onLaunchFromMessage";

    protected IKonectNotificationsCallback getCallback() {
        // The base class has no callback, so init on an instance that does not override this
        // throws from inside the UI-thread task.
        throw new UnsupportedOperationException();
    }

    /**
     * Every on* method calls this, so none of them can deliver anything unless a subclass
     * overrides it.
     */
    protected String getMessageObjectName() {
        throw new UnsupportedOperationException();
    }

    public void init() {
        final Activity activity = UnityPlayer.currentActivity;
        final Context context = activity.getApplicationContext();

        // Initialization, setup and intent handling run in this order inside one UI-thread task,
        // so the launch intent is processed only after initialize and setupNotifications have been
        // called.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Call KonectNotificationsAPI init method
                KonectNotificationsAPI.initialize(context, getCallback());
                KonectNotificationsAPI.setupNotifications();

                processIntent(activity);
            }
        });
    }

    /**
     * Prefers the intent stored by AppLauncherActivity and falls back to the activity's own
     * intent.
     */
    private void processIntent(Activity activity) {
        Intent intent = AppLauncherActivity.getIntentLaunchBy();
        if (intent != null) {
            // A pending launch intent from AppLauncherActivity takes precedence and is consumed once
            KonectNotificationsAPI.processIntent(intent);
            // Clearing it means the next call, for example from focus, falls through to the
            // activity intent instead of repeating this one.
            AppLauncherActivity.setIntentLaunchBy(null);
        } else {
            // The activity intent is not cleared, so it is passed to the SDK again on every call.
            intent = activity.getIntent();
            KonectNotificationsAPI.processIntent(intent);
        }
    }

    /**
     * Repeats only the intent handling from init, without re-initializing the SDK.
     */
    public void focus() {
        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                processIntent(activity);
            }
        });
    }

    public void scheduleLocalNotification(final String message, final long seconds, final String messageId) {
        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The value is taken as seconds since the epoch and scaled to milliseconds, so 60
                // becomes new Date(60000).
                KonectNotificationsAPI.scheduleLocalNotification(message, new Date(seconds * 1000), messageId);
            }
        });
    }

    public void cancelLocalNotification(final String messageId) {
        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KonectNotificationsAPI.cancelLocalNotification(messageId);
            }
        });
    }

    public void setNotificationsEnabled(final boolean enabled) {
        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KonectNotificationsAPI.setNotificationsEnabled(enabled);
            }
        });
    }

    public void setTag(final String key, final String value) {
        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KonectNotificationsAPI.setTag(key, value);
            }
        });
    }

    public void setTag(final String key, final int value) {
        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KonectNotificationsAPI.setTag(key, value);
            }
        });
    }

    public void setTag(final String key, final long value) {
        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unlike the int overload, a long is turned into a Date by the same
                // seconds-to-milliseconds scaling, so 120 is stored as new Date(120000).
                KonectNotificationsAPI.setTag(key, new Date(value * 1000));
            }
        });
    }

    /**
     * Runs synchronously on the calling thread, unlike the setters.
     */
    public String getRegistrationId() {
        return KonectNotificationsAPI.getRegistrationId();
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    public void openLinkInBrowser(final boolean openLinkInBrowser) {
        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KonectNotificationsAPI.openLinkInBrowser(openLinkInBrowser);
            }
        });
    }

    /**
     * Returns null when the SDK has no message for the id; otherwise returns a flat JSON object
     * that the Unity side can parse directly.
     */
    public String getMessage(String messageId) {
        Map<String, Object> msg = KonectNotificationsAPI.getMessage(messageId);
        if (msg == null) {
            return null;
        }

        JSONObject msgObj = new JSONObject();
        try {
            msgObj.put("message_id",     msg.get("message_id"));
            msgObj.put("title",          msg.get("title"));
            msgObj.put("url",            msg.get("url"));
            // extra is stored as a JSON string rather than a nested object, and a missing value
            // becomes the text "{}", so the receiver must parse it a second time.
            msgObj.put("extra",          msg.get("extra") == null ? "{}" : msg.get("extra").toString());
            // Integer division truncates to whole seconds, so a Date of 1999 ms gives 1.
            msgObj.put("delivered_at",   ((Date)msg.get("delivered_at")).getTime() / 1000);
            // The boolean is sent as 1 or 0, for example true becomes 1.
            msgObj.put("read",           ((boolean)msg.get("read")) ? 1 : 0);
        } catch (JSONException je) {
            // The exception is only logged, and the fields put before the failure are still
            // returned.
            je.printStackTrace();
        }

        return msgObj.toString();
    }

    /**
     * Uses the same per-message shape as getMessage and wraps the array under the key "messages",
     * so an empty store yields {"messages":[]}.
     */
    public String getStoredMessages() {
        List<Map<String, Object>> msgs = KonectNotificationsAPI.getStoredMessages();

        JSONObject resultObj = new JSONObject();
        try {
            JSONArray msgsArr = new JSONArray();
            for (Map<String, Object> msg:msgs) {
                JSONObject msgObj = new JSONObject();
                msgObj.put("message_id",     msg.get("message_id"));
                msgObj.put("title",          msg.get("title"));
                msgObj.put("url",            msg.get("url"));
                msgObj.put("extra",          msg.get("extra") == null ? "{}" : msg.get("extra").toString());
                msgObj.put("delivered_at",   ((Date)msg.get("delivered_at")).getTime() / 1000);
                msgObj.put("read",           ((boolean)msg.get("read")) ? 1 : 0);

                msgsArr.put(msgObj);
            }

            resultObj.put("messages", msgsArr);
        } catch (JSONException je) {
            je.printStackTrace();
        }

        return resultObj.toString();
    }

    /**
     * Only posts the refresh and returns at once; it does not wait for the update to finish.
     */
    public void updateMessages() {
        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KonectNotificationsAPI.updateMessages();
            }
        });
    }

    public int getUnreadMessageCount() {
        return KonectNotificationsAPI.getUnreadMessageCount();
    }

    /**
     * Expects a JSON array of id strings, so ["a","b"] becomes the list [a, b] and is marked in
     * one SDK call.
     */
    public void markMessagesRead(final String messageIdsJson) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<String> messageIds = new ArrayList<String>();
                    JSONArray jsonArray = new JSONArray(messageIdsJson);
                    for (int idIndex = 0; idIndex < jsonArray.length(); idIndex++){
                        String id = jsonArray.getString(idIndex);
                        messageIds.add(id);
                    }

                    KonectNotificationsAPI.markMessagesRead(messageIds);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        });
    }

    public void dispose() {
        // Runs directly on the calling thread, not on the UI thread like the setters.
        KonectNotificationsAPI.dispose();
    }

    public void requestOverlayPermission(final boolean showDescription) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The activity captured at call time is passed, since the permission request needs
                // an Activity rather than the application context.
                KonectNotificationsAPI.requestOverlayPermission(activity, showDescription);
            }
        });
    }

    public boolean hasOverlayPermission() {
        final Activity activity = UnityPlayer.currentActivity;
        // Runs synchronously, using whatever activity is current at the moment of the call.
        return KonectNotificationsAPI.hasOverlayPermission(activity);
    }

    public void onReady() {
        JSONObject obj = new JSONObject();
        // Sends an empty object, so the Unity handler receives the string "{}".
        UnityPlayer.UnitySendMessage(getMessageObjectName(), UNITYSIDE_READY_CALLBACK_HANDLER, obj.toString());
    }

    /**
     * Sends id, message, extra as a string ("{}" when null) and both flags as JSON booleans,
     * unlike the 1/0 form used for read.
     */
    public void onNotification(String id, String message, JSONObject extra, boolean isRemoteNotification, boolean isBackground) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", id);
            obj.put("message", message);
            obj.put("extra", extra == null ? "{}" : extra.toString());
            obj.put("isRemoteNotification", isRemoteNotification);
            obj.put("isBackground", isBackground);
            UnityPlayer.UnitySendMessage(getMessageObjectName(), UNITYSIDE_NOTIFICATION_CALLBACK_HANDLER, obj.toString());
        } catch (JSONException e) {
            // On a JSONException nothing is sent to Unity.
            e.printStackTrace();
        }
    }

    public void onUpdateMessages() {
        JSONObject obj = new JSONObject();
        UnityPlayer.UnitySendMessage(getMessageObjectName(), UNITYSIDE_UPDATE_MESSAGES_CALLBACK_HANDLER, obj.toString());
    }

    /**
     * Uses the same payload as onNotification without the two flags; only the handler name
     * separates it from onLaunchFromMessage.
     */
    public void onLaunchFromNotification(String id, String message, JSONObject extra) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", id);
            obj.put("message", message);
            obj.put("extra", extra == null ? "{}" : extra.toString());
            UnityPlayer.UnitySendMessage(getMessageObjectName(), UNITYSIDE_LAUNCH_FROM_NOTIFICATION_CALLBACK_HANDLER, obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onLaunchFromMessage(String id, String message, JSONObject extra) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", id);
            obj.put("message", message);
            obj.put("extra", extra == null ? "{}" : extra.toString());
            UnityPlayer.UnitySendMessage(getMessageObjectName(), UNITYSIDE_LAUNCH_FROM_MESSAGE_CALLBACK_HANDLER, obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
