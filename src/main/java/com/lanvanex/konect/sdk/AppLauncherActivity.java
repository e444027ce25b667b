/*
 * Acts as the landing activity of a notification. It makes sure the SDK is initialized and keeps
 * the intent it was opened with in a static field for later reading. It then starts the app's own
 * launcher activity with the same extras and closes itself.
 */
package com.lanvanex.konect.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened from a notification: keeps the launch intent for KonectNotificationsAPI.processIntent,
 * then opens the app's activity named by NotificationLaunchActivityPackage and NotificationLaunchActivityName.
 */
public class AppLauncherActivity extends Activity {
    private static Intent intentLaunchBy;

    public static Intent getIntentLaunchBy() {
        return intentLaunchBy;
    }

    public static void setIntentLaunchBy(Intent intent) {
        intentLaunchBy = intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialized without a callback, so the app's callback is not known here.
        if (!Sdk.isInitialized()) {
            Sdk.getInstance().initialize(getApplicationContext(), null);
        }
        setIntentLaunchBy(getIntent());

        XmlConfig config = Sdk.getInstance().getConfig();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The class name is the package setting, a dot and the name setting: com.game and Main
        // give com.game.Main.
        intent.setClassName(getPackageName(), config.getNotificationLaunchActivityPackage() + "." + config.getNotificationLaunchActivityName());
        intent.putExtras(getIntent());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        finish();
    }
}
