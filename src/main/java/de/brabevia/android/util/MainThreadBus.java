package de.brabevia.android.util;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * An otto Bus that delivers every event on the main thread. Services and workers post from
 * background threads, while the subscribers are screens. A post from the main thread is delivered
 * at once; a post from any other thread is handed to the main looper and delivered there later.
 * Registering still has to happen on the main thread, as the plain Bus enforces.
 */
public class MainThreadBus extends Bus {

    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    @Override
    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    MainThreadBus.super.post(event);
                }
            });
        }
    }
}
