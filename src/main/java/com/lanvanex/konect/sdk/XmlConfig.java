/*
 * Reads an XML resource of flat tag/text pairs into a map and turns the entries into typed SDK
 * settings. The constructor calls loadConfig first, then checks the two required entries and
 * converts the rest. Flags either default to false or default to true, and the notification icon
 * name is turned into a drawable id through Sdk.getInstance(), so that singleton must be usable
 * before this object is built.
 */
package com.lanvanex.konect.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Data
@AllArgsConstructor
@Builder
class XmlConfig {
    private final String appId;
    private boolean test;
    private String notificationLaunchActivityPackage;
    private String notificationLaunchActivityName;
    private String notificationTitle;
    private int notificationIcon;
    private boolean enableNotificationDialog;
    private boolean enableMessageCenter;
    private boolean enableDefaultNotificationSettings;
    private boolean enableMultipleNotification;
    private boolean openLinkInBrowser;
    private boolean enableStackedNotifications;
    private String messageForStackedNotifications;

    /**
     * Throws IllegalStateException when ApplicationId is absent or empty, or when IsTest is
     * anything but exactly "true" or "false". The checks are case-sensitive, so "TRUE" is
     * rejected.
     */
    public XmlConfig(Context ctx, int configResourceId) {
        Map<String, String> values = loadConfig(ctx, configResourceId);
        appId = values.get("ApplicationId");
        if (appId == null || appId.equals("")) {
            throw new IllegalStateException("アプリケーションIDが設定されていません");
        }
        final String isTestStr = values.get("IsTest");
        final boolean hasIsTest = isTestStr != null && !isTestStr.equals("") && (isTestStr.equals("true") || isTestStr.equals("false"));
        if (!hasIsTest) {
            throw new IllegalStateException("isTestフラグが設定されていません");
        }
        test = isTestStr.equals("true");
        notificationLaunchActivityPackage = values.get("NotificationLaunchActivityPackage");
        notificationLaunchActivityName = values.get("NotificationLaunchActivityName");
        notificationTitle = values.get("NotificationTitle");
        final String notificationIconName = values.get("NotificationIcon");
        // An absent or empty icon name leaves 0; any other value is passed to getIdentifier as a
        // drawable resource name.
        notificationIcon = notificationIconName != null && !notificationIconName.equals("")
                ? Sdk.getInstance().getIdentifier(notificationIconName, "drawable")
                : 0;
        final String enableNotificationDialogStr = values.get("EnableNotificationDialog");
        // Opt-in flag, also used for message center, multiple and stacked notifications: only the
        // exact text "true" turns it on, and any other value, such as "yes", leaves it off.
        enableNotificationDialog = enableNotificationDialogStr != null && !enableNotificationDialogStr.equals("") && enableNotificationDialogStr.equals("true");
        final String enableMessageCenterStr = values.get("EnableMessageCenter");
        enableMessageCenter = enableMessageCenterStr != null && !enableMessageCenterStr.equals("") && enableMessageCenterStr.equals("true");
        final String enableDefaultNotificationSettingsStr = values.get("EnableDefaultNotificationSettings");
        // Opt-out flag, also used for OpenLinkInBrowser: only the exact text "false" turns it off,
        // so an absent, empty or misspelled value keeps it on.
        enableDefaultNotificationSettings = enableDefaultNotificationSettingsStr == null || enableDefaultNotificationSettingsStr.equals("") || !enableDefaultNotificationSettingsStr.equals("false");
        final String enableMultipleNotificationStr = values.get("EnableMultipleNotification");
        enableMultipleNotification = enableMultipleNotificationStr != null && !enableMultipleNotificationStr.equals("") && enableMultipleNotificationStr.equals("true");
        final String openLinkInBrowserStr = values.get("OpenLinkInBrowser");
        openLinkInBrowser = openLinkInBrowserStr == null || openLinkInBrowserStr.equals("") || !openLinkInBrowserStr.equals("false");
        final String enableStackedNotificationsStr = values.get("EnableStackedNotifications");
        enableStackedNotifications = enableStackedNotificationsStr != null && !enableStackedNotificationsStr.equals("") && enableStackedNotificationsStr.equals("true");
        messageForStackedNotifications = values.get("MessageForStackedNotifications");
        if (TextUtils.isEmpty(messageForStackedNotifications)) {
            // The fallback text holds a %d placeholder.
            messageForStackedNotifications = "%d new messages";
        }
    }

    /**
     * Keeps the name of the most recent start or end tag and stores each text event under it, so a
     * repeated tag name overwrites the earlier value. Text that follows a closing tag is stored
     * under that closing tag's name.
     */
    private Map<String, String> loadConfig(Context ctx, int resourceId) {
        final Map<String, String> result = new HashMap<>();
        XmlResourceParser xrp = null;
        try {
            xrp = ctx.getResources().getXml(resourceId);
            int eventType = xrp.getEventType();
            String key = "";

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        key = xrp.getName();
                        break;
                    case XmlPullParser.TEXT:
                        // 文字列としての「\r」「\n」を除去し、前後の空白を詰める
                        final String textValue = xrp.getText().replace("\\r", "").replace("\\n", "").trim();
                        result.put(key, textValue);
                        break;
                    case XmlPullParser.END_TAG:
                        key = xrp.getName();
                        break;
                }
                eventType = xrp.next();
            }
        } catch (Resources.NotFoundException | XmlPullParserException | IOException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the parser on both the normal and the error path.
            if (xrp != null) {
                xrp.close();
            }
        }
        return result;
    }
}
