/*
 * Talks to the notification server over HTTP with OkHttp. Each public method builds a URL from
 * SdkConstants' scheme, host and port, and most also use the user id from Sdk preferences. It then
 * sends a form-encoded request and runs it synchronously on the calling thread. Every request
 * carries app_id, os and package_id; the user methods go under users/<userId>, while sendLog posts
 * under logs/<event>. Successful responses update UserPrefs or Message state, and any Throwable is
 * caught and passed to UnexpectedExceptionHandler, so callers see failure only as unchanged state
 * or a null result.
 */
package com.lanvanex.konect.sdk;

import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses inherit the request methods as final; only getClient can be overridden to change
 * which client sends them.
 */
abstract class NotificationsAPIClientBase {
    /**
     * One client is built per instance and reused for every request that instance sends.
     */
    private final OkHttpClient client = new OkHttpClient();

    /**
     * Every request method goes through this getter rather than the field, so an override here
     * replaces the client for all calls.
     */
    public OkHttpClient getClient() {
        return client;
    }

    /**
     * Sends the registration token and enabled flag with PUT to users/<userId>; on a 2xx reply it
     * saves both in UserPrefs and fires onReady on the first success.
     */
    public final void registerAccount(String registrationId, boolean notificationsEnabled, boolean userEnabledNotifications) {
        try {
            String userId = Sdk.getInstance().getPrefs().getUserId();
            // addPathSegment encodes the user id, so it stays a single path segment even if it
            // contains a slash.
            String url = new HttpUrl.Builder()
                    .scheme(SdkConstants.getApiScheme())
                    .host(SdkConstants.getApiHost())
                    .port(SdkConstants.getApiPort())
                    .addPathSegment("users")
                    .addPathSegment(userId)
                    .build()
                    .toString();

            FormEncodingBuilder builder = new FormEncodingBuilder()
                    .add("app_id", Sdk.getInstance().getConfig().getAppId())
                    .add("os", "1")
                    .add("package_id", Sdk.getInstance().getContext().getPackageName())
                    .add("notifications_id", registrationId)
                    .add("notifications_enabled", notificationsEnabled ? "1" : "0");

            // Any Throwable from the advertising id lookup is swallowed here, so the registration
            // still goes out, just without the two ad_tracking fields.
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(Sdk.getInstance().getContext());

                builder.add("ad_tracking_id", adInfo.getId())
                        .add("ad_tracking_id_limited", adInfo.isLimitAdTrackingEnabled() ? "1" : "0");
            } catch (Throwable ignored) {
            }

            RequestBody body = builder.build();

            Request request = new Request.Builder()
                    .url(url)
                    .put(body)
                    .build();

            // execute() blocks until the server answers, so this must not run on Android's main
            // thread; a non-2xx status leaves preferences untouched, while I/O errors jump to the
            // catch below.
            Response response = getClient().newCall(request).execute();
            if (response.isSuccessful()) {
                UserPrefs prefs = Sdk.getInstance().getPrefs();
                prefs.setNotificationsEnabled(notificationsEnabled);

                // This check must come before setRegisteredRegistrationId: an empty stored id
                // means no registration has succeeded yet, so onReady fires once, on the first
                // success, and later re-registrations skip it.
                if (prefs.getRegisteredRegistrationId().equals("")) {
                    INotificationsAsyncCallback callback = Sdk.getInstance().getCallback();
                    if (callback != null) callback.onReady();
                }

                prefs.setRegisteredRegistrationId(registrationId);
                // Test configs show a fixed confirmation toast, posted to the main thread because
                // toasts must be shown from there.
                if (Sdk.getInstance().getConfig().isTest()) {
                    Sdk.getInstance().postToMainThread(new ExceptionSafetyRunnable() {
                        @Override
                        public void runSafety() {
                            Toast.makeText(Sdk.getInstance().getContext(),
                                    "プッシュ通知ユーザ登録を行いました", Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }
            }
        } catch (final Throwable t) {
            // In test mode the exception message is also shown as a toast before the normal
            // handler runs.
            if (Sdk.getInstance().getConfig().isTest()) {
                Sdk.getInstance().postToMainThread(new ExceptionSafetyRunnable() {
                    @Override
                    public void runSafety() {
                        Toast.makeText(Sdk.getInstance().getContext(),
                                t.getMessage(), Toast.LENGTH_LONG)
                                .show();
                    }
                });
            }

            UnexpectedExceptionHandler.handleUnexpectedClientException(t);
        }
    }

    /**
     * Same flow as the other overload, with unread_message_count added to the form as a decimal
     * string, e.g. 3 becomes "3".
     */
    public final void registerAccount(String registrationId, boolean notificationsEnabled, int unreadMessageCount) {
        try {
            String userId = Sdk.getInstance().getPrefs().getUserId();
            String url = new HttpUrl.Builder()
                    .scheme(SdkConstants.getApiScheme())
                    .host(SdkConstants.getApiHost())
                    .port(SdkConstants.getApiPort())
                    .addPathSegment("users")
                    .addPathSegment(userId)
                    .build()
                    .toString();

            FormEncodingBuilder builder = new FormEncodingBuilder()
                    .add("app_id", Sdk.getInstance().getConfig().getAppId())
                    .add("os", "1")
                    .add("package_id", Sdk.getInstance().getContext().getPackageName())
                    .add("notifications_id", registrationId)
                    .add("notifications_enabled", notificationsEnabled ? "1" : "0")
                    .add("unread_message_count", String.valueOf(unreadMessageCount));

            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(Sdk.getInstance().getContext());

                builder.add("ad_tracking_id", adInfo.getId())
                        .add("ad_tracking_id_limited", adInfo.isLimitAdTrackingEnabled() ? "1" : "0");
            } catch (Throwable ignored) {
            }

            RequestBody body = builder.build();

            Request request = new Request.Builder()
                    .url(url)
                    .put(body)
                    .build();

            Response response = getClient().newCall(request).execute();
            if (response.isSuccessful()) {
                UserPrefs prefs = Sdk.getInstance().getPrefs();
                prefs.setNotificationsEnabled(notificationsEnabled);

                if (prefs.getRegisteredRegistrationId().equals("")) {
                    INotificationsAsyncCallback callback = Sdk.getInstance().getCallback();
                    if (callback != null) callback.onReady();
                }

                prefs.setRegisteredRegistrationId(registrationId);
                if (Sdk.getInstance().getConfig().isTest()) {
                    Sdk.getInstance().postToMainThread(new ExceptionSafetyRunnable() {
                        @Override
                        public void runSafety() {
                            Toast.makeText(Sdk.getInstance().getContext(),
                                    "プッシュ通知ユーザ登録を行いました", Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }
            }
        } catch (final Throwable t) {
            if (Sdk.getInstance().getConfig().isTest()) {
                Sdk.getInstance().postToMainThread(new ExceptionSafetyRunnable() {
                    @Override
                    public void runSafety() {
                        Toast.makeText(Sdk.getInstance().getContext(),
                                t.getMessage(), Toast.LENGTH_LONG)
                                .show();
                    }
                });
            }

            UnexpectedExceptionHandler.handleUnexpectedClientException(t);
        }
    }

    /**
     * Uploads the whole tags object as one JSON string in the value field via PUT to
     * users/<userId>/tags, and marks tags as sent in UserPrefs only on a 2xx reply.
     */
    public final void registerTags(JSONObject tags) {
        try {
            String userId = Sdk.getInstance().getPrefs().getUserId();
            String url = new HttpUrl.Builder()
                    .scheme(SdkConstants.getApiScheme())
                    .host(SdkConstants.getApiHost())
                    .port(SdkConstants.getApiPort())
                    .addPathSegment("users")
                    .addPathSegment(userId)
                    .addPathSegment("tags")
                    .build()
                    .toString();

            RequestBody body = new FormEncodingBuilder()
                    .add("app_id", Sdk.getInstance().getConfig().getAppId())
                    .add("os", "1")
                    .add("package_id", Sdk.getInstance().getContext().getPackageName())
                    .add("value", tags.toString())
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .put(body)
                    .build();

            Response response = getClient().newCall(request).execute();
            if (response.isSuccessful()) {
                UserPrefs prefs = Sdk.getInstance().getPrefs();
                prefs.updateTagStatusSent();
            }
        } catch (final Throwable t) {
            UnexpectedExceptionHandler.handleUnexpectedClientException(t);
        }
    }

    /**
     * Reports read message ids with POST to users/<userId>/message_logs; Message.markMessagesSent
     * runs only after a 2xx reply, so a failed send leaves the ids unmarked.
     */
    public final void sendReadMessageIds(List<String> readMessageIds) {
        try {
            String userId = Sdk.getInstance().getPrefs().getUserId();
            String url = new HttpUrl.Builder()
                    .scheme(SdkConstants.getApiScheme())
                    .host(SdkConstants.getApiHost())
                    .port(SdkConstants.getApiPort())
                    .addPathSegment("users")
                    .addPathSegment(userId)
                    .addPathSegment("message_logs")
                    .build()
                    .toString();

            // Joins ids with commas, adding one only once something is already written:
            // ["a","b","c"] gives "a,b,c", and an empty list sends an empty message_ids value.
            String delimiter = ",";
            StringBuilder messageIds = new StringBuilder();
            for (String id : readMessageIds) {
                if (messageIds.length() > 0) {
                    messageIds.append(delimiter);
                }
                messageIds.append(id);
            }

            RequestBody body = new FormEncodingBuilder()
                    .add("app_id", Sdk.getInstance().getConfig().getAppId())
                    .add("os", "1")
                    .add("package_id", Sdk.getInstance().getContext().getPackageName())
                    .add("message_ids", messageIds.toString())
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            Response response = getClient().newCall(request).execute();
            if (response.isSuccessful()) {
                Message.markMessagesSent(readMessageIds);
            }
        } catch (final Throwable t) {
            UnexpectedExceptionHandler.handleUnexpectedClientException(t);
        }
    }

    /**
     * Fetches messages with GET and returns the parsed array on a 2xx reply, or null on a non-2xx
     * status, a network error or a body that is not a JSON array.
     */
    public final JSONArray getMessages(Date lastUpdatedAt) {
        JSONArray result = null;
        try {
            String userId = Sdk.getInstance().getPrefs().getUserId();
            HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                    .scheme(SdkConstants.getApiScheme())
                    .host(SdkConstants.getApiHost())
                    .port(SdkConstants.getApiPort())
                    .addPathSegment("users")
                    .addPathSegment(userId)
                    .addPathSegment("messages")
                    .addQueryParameter("app_id", Sdk.getInstance().getConfig().getAppId())
                    .addQueryParameter("os", "1")
                    .addQueryParameter("package_id", Sdk.getInstance().getContext().getPackageName());

            // Without a date no last_updated_at filter is sent; with one, the time goes out in
            // whole seconds, truncated, e.g. 90500 ms becomes 90.
            if (lastUpdatedAt != null) {
                urlBuilder.addQueryParameter("last_updated_at", String.valueOf(lastUpdatedAt.getTime() / 1000));
            }

            String url = urlBuilder.build().toString();

            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();

            Response response = getClient().newCall(request).execute();
            if (response.isSuccessful()) {
                // An OkHttp body can be read only once, so it is consumed straight into the array.
                result = new JSONArray(response.body().string());
            }
        } catch (final Throwable t) {
            UnexpectedExceptionHandler.handleUnexpectedClientException(t);
        }
        return result;
    }

    /**
     * Posts an event log to logs/<event>; the response is ignored, so a rejected log is neither
     * retried nor reported.
     */
    public final void sendLog(String event, JSONObject data) {
        try {
            String url = new HttpUrl.Builder()
                    .scheme(SdkConstants.getApiScheme())
                    .host(SdkConstants.getApiHost())
                    .port(SdkConstants.getApiPort())
                    .addPathSegment("logs")
                    .addPathSegment(event)
                    .build()
                    .toString();

            // A null argument becomes an empty object; otherwise the caller's object is changed in
            // place, gaining viewer_id and sdk_version keys that replace any existing ones.
            if (data == null) {
                data = new JSONObject();
            }

            String userId = Sdk.getInstance().getPrefs().getUserId();
            data.put("viewer_id", userId);
            // The SDK version is read from a string resource looked up through Sdk by name.
            data.put("sdk_version", Sdk.getInstance().getString("com_lanvanex_konect_sdk_version"));

            RequestBody body = new FormEncodingBuilder()
                    .add("app_id", Sdk.getInstance().getConfig().getAppId())
                    .add("os", "1")
                    .add("package_id", Sdk.getInstance().getContext().getPackageName())
                    .add("viewer_id", userId)
                    .add("json", data.toString())
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            getClient().newCall(request).execute();
        } catch (final Throwable t) {
            UnexpectedExceptionHandler.handleUnexpectedClientException(t);
        }
    }

}
