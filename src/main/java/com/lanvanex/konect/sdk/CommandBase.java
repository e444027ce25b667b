package com.lanvanex.konect.sdk;

/**
 * A command run by the CommandQueue; what it throws goes to UnexpectedExceptionHandler.
 */
abstract class CommandBase extends ExceptionSafetyRunnable {

    protected abstract void onExecute();

    @Override
    public void runSafety() {
        onExecute();
    }
}
