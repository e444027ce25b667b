/*
 * Reacts to an instance-ID token refresh by putting a RegistrationTokenCommand, built with the SDK
 * context, on the SDK request queue.
 */
package com.lanvanex.konect.sdk;

import android.content.Context;

import com.google.android.gms.iid.InstanceIDListenerService;

public class KonectNotificationsTokenService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        final Context context = Sdk.getInstance().getContext();
        final RegistrationTokenCommand command = new RegistrationTokenCommand(context);

        Sdk.getInstance().getQueue().request(command, null, 1);
    }
}
