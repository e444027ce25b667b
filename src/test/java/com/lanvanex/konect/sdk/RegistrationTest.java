package com.lanvanex.konect.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.android.gms.iid.InstanceID;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TestSupport.RecordingCallback callback = new TestSupport.RecordingCallback();
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer("[]");
        KonectNotificationsAPI.initialize(app, callback);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.awaitQueue();
        server.shutdown();
        SdkConstants.resetTestParams();
    }

    @Test
    public void initializeAndSetupRegisterTheDevice() throws Exception {
        KonectNotificationsAPI.setupNotifications();

        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        String token = InstanceID.getInstance(app).getToken(SdkConstants.SENDER_ID, "GCM", null);
        assertEquals("PUT /users/" + Sdk.getInstance().getPrefs().getUserId(), request.getMethod() + " " + request.getPath());
        String body = request.getBody().readUtf8();
        assertTrue(body, body.startsWith("app_id=YOUR_APPLICATION_ID&os=1&package_id=com.lanvanex.konect.sdk&notifications_id="
                + token + "&notifications_enabled=1"));

        TestSupport.awaitQueue();
        assertEquals(token, KonectNotificationsAPI.getRegistrationId());
        assertEquals(Arrays.asList("onReady"), callback.calls);
    }

    @Test
    public void tokenRefreshRegistersAgainOnlyWhenTheTokenChanged() throws Exception {
        KonectNotificationsAPI.setupNotifications();
        TestSupport.awaitQueue();

        Robolectric.buildService(KonectNotificationsTokenService.class).create().startCommand(0, 1);
        TestSupport.awaitQueue();
        assertEquals(1, server.getRequestCount());

        // a new token, as GCM gives after its instance id was reset
        app.getSharedPreferences("com.google.android.gms.iid", 0).edit().clear().commit();
        Robolectric.buildService(KonectNotificationsTokenService.class).create().startCommand(0, 2);
        TestSupport.awaitQueue();
        assertEquals(2, server.getRequestCount());
        assertEquals(InstanceID.getInstance(app).getToken(SdkConstants.SENDER_ID, "GCM", null), KonectNotificationsAPI.getRegistrationId());
        assertEquals(Arrays.asList("onReady"), callback.calls);
    }

    @Test(expected = IllegalStateException.class)
    public void settingsWithoutApplicationIdFail() {
        // the popup layout is an XML resource with no ApplicationId in it
        new XmlConfig(app, Sdk.getInstance().getIdentifier("com_lanvanex_konect_sdk_notification_popup", "layout"));
    }
}
