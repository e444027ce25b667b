/*
 * Logs any exception the SDK catches unexpectedly under SdkConstants.TAG, with its stack trace,
 * and swallows it.
 */
package com.lanvanex.konect.sdk;

import android.util.Log;

final class UnexpectedExceptionHandler {

    private UnexpectedExceptionHandler() {}

    public static void handleUnexpectedClientException(Throwable t) {
        Log.e(SdkConstants.TAG, "Unexpected exception in Fello SDK", t);
    }
}
