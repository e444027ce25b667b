/*
 * Each test starts with a MockWebServer on this machine, reached through SdkConstants' testApi
 * overrides. The SDK is then initialized with a callback that records each call as one line. After
 * the test, the queue is drained before the server stops and the overrides are reset. take() reads
 * requests in the order they were sent, and awaitQueue() waits for queued commands.
 */
package com.lanvanex.konect.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK initialized by the app, a MockWebServer as its notification server, and what the app's callback heard. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * Two messages: m1 is older with a null extra, and m2 is 100 seconds newer with an object
     * extra. The tests assert against these exact values.
     */
    static final String MESSAGES = "[{\"message_id\":\"m1\",\"title\":\"Old\",\"url\":\"http://example.com/1\",\"extra\":null,\"delivered_at\":1500000000},"
            + "{\"message_id\":\"m2\",\"title\":\"New\",\"url\":\"\",\"extra\":{\"gift\":\"gem\"},\"delivered_at\":1500000100}]";

    final Application app = RuntimeEnvironment.getApplication();
    final RecordingCallback callback = new RecordingCallback();
    final MockWebServer server = new MockWebServer();

    /** Answers every request with 200; GET .../messages with MESSAGES. */
    @Before
    public void startSdk() throws Exception {
        // Only a path containing "/messages?" gets MESSAGES, so a messages request without a query
        // string would be answered with "{}".
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(request.getPath().contains("/messages?") ? MESSAGES : "{}");
            }
        });
        server.start();
        SdkConstants.testApiScheme = "http";
        SdkConstants.testApiHost = server.getHostName();
        SdkConstants.testApiPort = server.getPort();
        // Runs after the overrides are set, so the SDK's requests go to this server.
        KonectNotificationsAPI.initialize(app, callback);
    }

    @After
    public void stopServer() throws Exception {
        // Drains the queue first, so no queued command reaches a stopped server. Resetting the
        // overrides keeps later tests from inheriting them.
        awaitQueue();
        server.shutdown();
        SdkConstants.resetTestParams();
    }

    /** The next request the server got: method, path and the form it was sent. */
    String take() throws Exception {
        // If no request arrives within ten seconds, takeRequest returns null and the next line
        // throws, failing the test. The body is URL-decoded, so form values read as they were
        // sent.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        return request.getMethod() + " " + request.getPath() + " " + URLDecoder.decode(request.getBody().readUtf8(), "UTF-8");
    }

    /** Waits until the commands requested so far have run, then runs what they posted to the main thread. */
    static void awaitQueue() throws InterruptedException {
        // CommandQueue runs one command at a time, in order. When this marker runs, every command
        // requested before it has finished.
        final CountDownLatch latch = new CountDownLatch(1);
        Sdk.getInstance().getQueue().request(new CommandBase() {
            @Override
            protected void onExecute() {
                latch.countDown();
            }
        }, null, 1);
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        // Runs what the finished commands posted to the main thread, such as callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each call is kept as its name and arguments joined by spaces. A null extra prints as "null",
     * and booleans print as true or false.
     */
    static class RecordingCallback implements IKonectNotificationsCallback {
        final List<String> calls = new ArrayList<String>();

        @Override public void onReady() { calls.add("onReady"); }
        @Override public void onNotification(String id, String message, JSONObject extra, boolean isRemoteNotification, boolean isBackground) {
            calls.add("onNotification " + id + " " + message + " " + extra + " " + isRemoteNotification + " " + isBackground);
        }
        @Override public void onUpdateMessages() { calls.add("onUpdateMessages"); }
        @Override public void onLaunchFromNotification(String id, String message, JSONObject extra) {
            calls.add("onLaunchFromNotification " + id + " " + message + " " + extra);
        }
        @Override public void onLaunchFromMessage(String id, String message, JSONObject extra) {
            calls.add("onLaunchFromMessage " + id + " " + message + " " + extra);
        }
    }
}
