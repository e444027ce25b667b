/*
 * Stand-in for the Android Support Library's LocalBroadcastManager: the receivers registered
 * in this process, and broadcasts handed to those whose filter matches.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context context;
    private final Map<BroadcastReceiver, IntentFilter> receivers = new LinkedHashMap<>();

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (instance == null) {
            instance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.put(receiver, filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    /**
     * Receivers are called at once on the calling thread and matched by action alone. The support
     * library matches the whole filter and delivers later on the main thread.
     */
    public boolean sendBroadcast(Intent intent) {
        final Map<BroadcastReceiver, IntentFilter> current;
        synchronized (this) {
            current = new LinkedHashMap<>(receivers);
        }
        boolean delivered = false;
        for (Map.Entry<BroadcastReceiver, IntentFilter> entry : current.entrySet()) {
            if (entry.getValue().hasAction(intent.getAction())) {
                entry.getKey().onReceive(context, intent);
                delivered = true;
            }
        }
        return delivered;
    }
}
