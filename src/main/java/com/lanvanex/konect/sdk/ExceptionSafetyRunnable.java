package com.lanvanex.konect.sdk;

/**
 * A Runnable whose exceptions go to UnexpectedExceptionHandler instead of the thread that runs it.
 */
abstract class ExceptionSafetyRunnable implements Runnable {

    public abstract void runSafety();

    @Override
    public final void run() {
        try {
            runSafety();
        } catch (Throwable t) {
            UnexpectedExceptionHandler.handleUnexpectedClientException(t);
        }
    }
}
