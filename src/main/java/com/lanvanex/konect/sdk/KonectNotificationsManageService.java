package com.lanvanex.konect.sdk;

import android.app.IntentService;
import android.content.Intent;

import com.lanvanex.konect.sdk.model.NotificationModel;

/**
 * Takes the delete intent of a notification the user swiped away: the stacked messages are cleared.
 */
public class KonectNotificationsManageService extends IntentService {

    private static final String ACTION_NOTIFICATION_CANCEL = "com.lanvanex.konect.sdk.notification_cancel";

    public KonectNotificationsManageService() {
        super("KonectNotificationsManageService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!Sdk.isInitialized()) {
            Sdk.getInstance().initialize(getApplicationContext(), null);
        }

        if (ACTION_NOTIFICATION_CANCEL.equals(intent.getAction())) {
            NotificationModel.clear();
        }
    }
}
