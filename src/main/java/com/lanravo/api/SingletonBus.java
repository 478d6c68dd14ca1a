package com.lanravo.api;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's event bus. Events are delivered on the main thread; while the bus is paused (no
 * screen in the foreground) they wait and are delivered when it resumes. Each screen resumes it
 * when it comes to the front and pauses it when it leaves, so a screen that stops after the next
 * one has come to the front does not pause it for that one.
 */
public enum SingletonBus {
    INSTANCE;

    // Posts come from bridge threads too, so the bus itself takes any thread.
    private final Bus mBus = new Bus(ThreadEnforcer.ANY);
    /**
     * Guarded by this object's lock; post and setPaused both hold it.
     */
    private final List<Object> mWaiting = new ArrayList<>();
    // Screens that resumed the bus and have not paused it since.
    private int mResumedBy;

    public void register(Object subscriber) {
        mBus.register(subscriber);
    }

    /**
     * Throws, as Otto does, for a subscriber that is not registered.
     */
    public void unregister(Object subscriber) {
        mBus.unregister(subscriber);
    }

    public synchronized void post(Object event) {
        // Zero means no screen has the bus resumed.
        if (mResumedBy == 0) {
            mWaiting.add(event);
        } else {
            deliver(event);
        }
    }

    public synchronized void setPaused(boolean paused) {
        // A count, not a flag. Screen A resumes (1), B resumes (2), A pauses (1): events still
        // flow for B.
        mResumedBy += paused ? -1 : 1;
        if (!paused) {
            // Waiting events go out in posting order, ahead of any later post, since both hold the
            // lock.
            for (Object event : mWaiting) {
                deliver(event);
            }
            mWaiting.clear();
        }
    }

    private void deliver(Object event) {
        // Each event is its own main-thread message; it reaches subscribers after this returns, in
        // posting order.
        new Handler(Looper.getMainLooper()).post(() -> mBus.post(event));
    }
}
