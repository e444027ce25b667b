package com.lanvanex.konect.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** The notification server of the tests, and what the app's callback was called with. */
final class TestSupport {

    /** Answers every request with 200; GET .../messages with the given messages. */
    static MockWebServer startServer(final String messagesJson) throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(request.getPath().contains("/messages?") ? messagesJson : "{}");
            }
        });
        server.start();
        SdkConstants.testApiScheme = "http";
        SdkConstants.testApiHost = server.getHostName();
        SdkConstants.testApiPort = server.getPort();
        return server;
    }

    /** Waits until the commands requested so far have run, then runs what they posted to the main thread. */
    static void awaitQueue() throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        Sdk.getInstance().getQueue().request(new CommandBase() {
            @Override
            protected void onExecute() {
                latch.countDown();
            }
        }, null, 1);
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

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
