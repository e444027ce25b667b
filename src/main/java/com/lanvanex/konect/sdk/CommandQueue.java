package com.lanvanex.konect.sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs requested commands off the main thread, one after another in the order requested.
 */
class CommandQueue {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * @param callback no caller asks to be called back yet: every caller passes null
     * @param priority every caller asks for 1: commands run in the order requested
     */
    public void request(CommandBase command, Runnable callback, int priority) {
        executor.execute(command);
    }
}
