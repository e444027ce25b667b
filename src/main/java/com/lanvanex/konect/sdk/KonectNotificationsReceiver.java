/*
 * Forwards a received push to KonectNotificationsPopupService under the remote launch action,
 * passing on only its envelop extra; any other extras of the push are dropped.
 */
package com.lanvanex.konect.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives a push from GCM (com.google.android.c2dm.intent.RECEIVE) and hands its envelop to KonectNotificationsPopupService.
 */
public class KonectNotificationsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, KonectNotificationsPopupService.class);
        serviceIntent.setAction("com.lanvanex.konect.sdk.launch_from_remote_notification");
        serviceIntent.putExtra("envelop", intent.getStringExtra("envelop"));
        context.startService(serviceIntent);
    }
}
