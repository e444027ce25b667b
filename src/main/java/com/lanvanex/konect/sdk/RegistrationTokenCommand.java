/*
 * Fetches the GCM registration token and, when it is non-empty and differs from the one stored in
 * UserPrefs, registers it with the server and stores it locally.
 */
package com.lanvanex.konect.sdk;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

class RegistrationTokenCommand extends CommandBase {
    private final Context context;

    public RegistrationTokenCommand(Context context) {
        this.context = context;
    }

    @Override
    protected void onExecute() {
        try {
            // TAG is a string constant, so every command locks the same object, and two runs
            // cannot both see the old token and register the new one twice.
            synchronized (SdkConstants.TAG) {
                InstanceID instanceID = InstanceID.getInstance(context);
                String registrationId = instanceID.getToken(SdkConstants.SENDER_ID,
                        "GCM", null);

                UserPrefs prefs = Sdk.getInstance().getPrefs();
                String prevRegistrationId = prefs.getRegistrationId();

                if (registrationId != null && !registrationId.equals("") && !registrationId.equals(prevRegistrationId)) {
                    boolean notificationsEnabled = prefs.isNotificationsEnabled();
                    Sdk.getInstance().getApiClient().registerAccount(registrationId, notificationsEnabled, true);
                    // registerAccount catches its own errors, so this store happens even if the
                    // server rejected the token.
                    prefs.setRegistrationId(registrationId);
                }
            }
        } catch (Exception e) {
            Log.d(SdkConstants.TAG, "Failed to complete token refresh", e);
        }
    }
}
