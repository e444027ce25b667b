/*
 * Notifications API client with all its behaviour inherited from NotificationsAPIClientBase.
 */
package com.lanvanex.konect.sdk;

class NotificationsAPIClient extends NotificationsAPIClientBase implements INotificationsAPIClient {

}
