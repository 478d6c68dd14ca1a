package com.lanravo.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ConcurrencyUtil {

    private static final String BACKGROUND_HANDLER_THREAD = "LanravoBackgroundHandlerThread";
    private static final long THREAD_TIMEOUT = 5000L;

    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private long mLastRequestTime;

    @Inject
    ConcurrencyUtil() {
    }

    /**
     * Starts the background thread on first use, or after the timeout has stopped it; otherwise
     * each call pushes the idle shutdown another 5000 ms out. Synchronized with the shutdown, so a
     * caller never gets a handler whose thread is being stopped.
     */
    public synchronized Handler getBackgroundHandler() {
        if (mHandlerThread == null) {
            createBackgroundThread();
        } else {
            resetTimeout();
        }

        return mHandler;
    }

    private void createBackgroundThread() {
        if (mHandlerThread != null) {
            return;
        }

        mHandlerThread = new HandlerThread(BACKGROUND_HANDLER_THREAD);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        resetTimeout();
    }

    /**
     * Runs on the background looper itself; quitSafely lets queued work finish, and clearing both
     * fields makes the next request build a fresh thread. A request made after this shutdown was
     * taken off the queue keeps the thread running.
     */
    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (ConcurrencyUtil.this) {
                if (mHandlerThread != null && SystemClock.uptimeMillis() - mLastRequestTime >= THREAD_TIMEOUT) {
                    mHandlerThread.quitSafely();
                    mHandlerThread = null;
                    mHandler = null;
                }
            }
        }
    };

    /**
     * Removing before posting keeps at most one pending shutdown, so the thread stops 5000 ms
     * after the most recent request.
     */
    private void resetTimeout() {
        mLastRequestTime = SystemClock.uptimeMillis();
        mHandler.removeCallbacks(mTimeoutRunnable);
        mHandler.postDelayed(mTimeoutRunnable, THREAD_TIMEOUT);
    }

}
