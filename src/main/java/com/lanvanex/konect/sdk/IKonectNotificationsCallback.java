package com.lanvanex.konect.sdk;

/**
 * The callback an app hands to KonectNotificationsAPI.initialize.
 */
public interface IKonectNotificationsCallback extends INotificationsAsyncCallback {
}
