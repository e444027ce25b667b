/*
 * Holds the SDK's shared state in one lazily created instance: the command queue, the server
 * client, and the context, settings, prefs and callback that initialize sets. Other classes reach
 * everything through getInstance, so only the queue and the client work before initialize. The
 * resource helpers look names up in the app's own package at run time.
 */
package com.lanvanex.konect.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.activeandroid.ActiveAndroid;

final class Sdk {
    private static final String CONFIG_RESOURCE_NAME = "com_lanvanex_konect_sdk_config";

    private static Sdk instance;
    /**
     * Set by initialize and never cleared; dispose leaves it true.
     */
    private static boolean initialized;

    private final CommandQueue queue = new CommandQueue();
    private final INotificationsAPIClient apiClient = new NotificationsAPIClient();

    private Context context;
    private XmlConfig config;
    private UserPrefs prefs;
    private INotificationsAsyncCallback callback;


    private Sdk() {}


    public static synchronized Sdk getInstance() {
        if (instance == null) {
            instance = new Sdk();
        }
        return instance;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Loads the settings file and the stored state, then hands the waiting notifications to the callback.
     * A null callback (the app is not running) keeps them waiting in NotificationQueue.
     */
    public void initialize(Context context, INotificationsAsyncCallback callback) {
        // Keeping the application context means an activity passed in is not held.
        this.context = context.getApplicationContext();
        config = new XmlConfig(this.context, getIdentifier(CONFIG_RESOURCE_NAME, "xml"));
        prefs = new UserPrefs(this.context);
        ActiveAndroid.initialize(this.context);
        this.callback = callback;
        initialized = true;

        // Runs after the callback is set, so waiting notifications can reach it.
        NotificationQueue.getSharedInstance().flush();
    }

    public void dispose() {
        callback = null;
    }

    public Context getContext() { return context; }
    public XmlConfig getConfig() { return config; }
    public UserPrefs getPrefs() { return prefs; }
    public INotificationsAPIClient getApiClient() { return apiClient; }
    public INotificationsAsyncCallback getCallback() { return callback; }
    public CommandQueue getQueue() { return queue; }

    public int getIdentifier(String name, String type) {
        // Gives 0 when no resource has that name; getString with 0 then throws
        // Resources.NotFoundException.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public String getString(String name) {
        return context.getString(getIdentifier(name, "string"));
    }

    public View findViewById(View view, String name) {
        return view.findViewById(getIdentifier(name, "id"));
    }

    public void postToMainThread(Runnable runnable) {
        // The runnable always runs later on the main thread, even when called from the main
        // thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void postToMainThreadDelayed(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }
}
