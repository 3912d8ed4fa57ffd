package com.novell.messenger.android;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells registered screens that the service's connection state changed or that the service
 * stopped. NMService calls the notifiers from any thread; listeners run on the main thread.
 */
public class ServiceStatus {

    public interface Listener {
        void onServiceStateChanged();

        void onServiceStopped();
    }

    /** Only touched on the main thread. */
    private static final List<Listener> listeners = new ArrayList<Listener>();

    public static void register(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void unregister(Listener listener) {
        listeners.remove(listener);
    }

    public static void notifyStateChanged() {
        post(false);
    }

    public static void notifyStopped() {
        post(true);
    }

    private static void post(final boolean stopped) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A copy, so a listener may unregister while being notified.
                for (Listener listener : new ArrayList<Listener>(listeners)) {
                    if (stopped) {
                        listener.onServiceStopped();
                    } else {
                        listener.onServiceStateChanged();
                    }
                }
            }
        });
    }
}
