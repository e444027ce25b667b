/*
 * Checks that the device's GCM token is registered with the server. setupNotifications sends a PUT
 * with the token and the enabled flag. The token service registers again only for a changed token.
 * The registered id is stored even with no callback set, and after a failed first try. The test
 * reads the token from InstanceID itself, so it matches what the SDK got.
 */
package com.lanvanex.konect.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.iid.InstanceID;
import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RegistrationTest extends SdkTestBase {

    @Test
    public void initializeAndSetupRegisterTheDevice() throws Exception {
        KonectNotificationsAPI.setupNotifications();

        String request = take();
        String token = InstanceID.getInstance(app).getToken(SdkConstants.SENDER_ID, "GCM", null);
        // The PUT goes to this user's path and carries the token and notifications_enabled=1. Only
        // the start of the body is compared.
        assertTrue(request, request.startsWith("PUT /users/" + Sdk.getInstance().getPrefs().getUserId()
                + " app_id=YOUR_APPLICATION_ID&os=1&package_id=com.lanvanex.konect.sdk&notifications_id=" + token + "&notifications_enabled=1"));

        awaitQueue();
        assertEquals(token, KonectNotificationsAPI.getRegistrationId());
        // onReady is called once, after the registration has been queued and run.
        assertEquals(Arrays.asList("onReady"), callback.calls);

        // resetTestParams drops the test overrides, so the scheme falls back to https.
        SdkConstants.resetTestParams();
        assertEquals("https", SdkConstants.getApiScheme());
    }

    @Test
    public void tokenRefreshRegistersAgainOnlyWhenTheTokenChanged() throws Exception {
        KonectNotificationsAPI.setupNotifications();
        awaitQueue();

        // The token is unchanged, so no new PUT is sent and the count stays at 1.
        Robolectric.buildService(KonectNotificationsTokenService.class).create().startCommand(0, 1);
        awaitQueue();
        assertEquals(1, server.getRequestCount());

        // a new token, as GCM gives after its instance id was reset
        app.getSharedPreferences("com.google.android.gms.iid", 0).edit().clear().commit();
        // Clearing GCM's prefs gives a new token, which brings a second PUT and a new registration
        // id. onReady is not called again.
        Robolectric.buildService(KonectNotificationsTokenService.class).create().startCommand(0, 2);
        awaitQueue();
        assertEquals(2, server.getRequestCount());
        assertEquals(InstanceID.getInstance(app).getToken(SdkConstants.SENDER_ID, "GCM", null), KonectNotificationsAPI.getRegistrationId());
        assertEquals(Arrays.asList("onReady"), callback.calls);
    }

    @Test
    public void registrationWithoutACallbackIsStored() throws Exception {
        // dispose drops the callback, and the stored id is still expected to match the
        // registration.
        KonectNotificationsAPI.dispose();
        KonectNotificationsAPI.setupNotifications();
        awaitQueue();

        assertEquals(KonectNotificationsAPI.getRegistrationId(), Sdk.getInstance().getPrefs().getRegisteredRegistrationId());
    }

    @Test
    public void registrationFailedFirstIsStoredWithTheUnreadCountWithoutACallback() throws Exception {
        // Answers the first request with 500 and every later one with 200.
        server.setDispatcher(new Dispatcher() {
            int count;

            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(count++ == 0 ? 500 : 200).setBody("{}");
            }
        });
        KonectNotificationsAPI.dispose();
        KonectNotificationsAPI.setupNotifications();
        awaitQueue();
        // After the failed registration, the stored registered id is empty.
        assertEquals("", Sdk.getInstance().getPrefs().getRegisteredRegistrationId());

        // The next request to succeed, from markMessagesRead, is expected to store the id as well.
        KonectNotificationsAPI.markMessagesRead(Arrays.asList("m1"));
        awaitQueue();
        assertEquals(KonectNotificationsAPI.getRegistrationId(), Sdk.getInstance().getPrefs().getRegisteredRegistrationId());
    }

    @Test(expected = IllegalStateException.class)
    public void settingsWithoutApplicationIdFail() {
        // the popup layout is an XML resource with no ApplicationId in it
        new XmlConfig(app, Sdk.getInstance().getIdentifier("com_lanvanex_konect_sdk_notification_popup", "layout"));
    }
}
