package com.lanravo.push.local;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Schedules the unfinished-game reminder. Request code 7 and the receiver intent are the ones
 * LanravoControlCenter.cancelUnfinishedGameNotification cancels with, so its cancel finds this alarm.
 */
public class LocalNotificationService {
    public static final int REQUEST_CODE = 7;

    private final Context mContext;

    public LocalNotificationService(Context context) {
        mContext = context;
    }

    /**
     * Setting the same PendingIntent again replaces an earlier reminder, so at most one is pending.
     */
    public void scheduleUnfinishedGameNotification(int delaySeconds) {
        // Flags 0 as in the cancel: a PendingIntent created with other flags would not match it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, REQUEST_CODE,
                new Intent(mContext, LocalNotificationReceiver.class), 0);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP counts time in sleep too and wakes the device. The alarm is lost
        // on reboot. The long factor keeps large delays from overflowing: 3,000,000 s is 3e9 ms,
        // past int's range. A delay of zero or less fires at once.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delaySeconds * 1000L, pendingIntent);
    }
}
