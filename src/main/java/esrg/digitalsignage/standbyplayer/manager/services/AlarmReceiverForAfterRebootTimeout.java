/*
 * Drives the after-reboot watchdog on a 60-second elapsed-time alarm whose every broadcast starts
 * BackgroundServiceForAfterRebootTimeout for one check. cancelAlarm rebuilds an identical
 * PendingIntent so AlarmManager can find and remove the repeating alarm.
 */
package esrg.digitalsignage.standbyplayer.manager.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import esrg.digitalsignage.standbyplayer.manager.Utils;

/**
 * Repeating alarm that starts the after-reboot watchdog service.
 */

public class AlarmReceiverForAfterRebootTimeout extends BroadcastReceiver {


    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;

    private static  AlarmReceiverForAfterRebootTimeout alarmReceiverForAfterRebootTimeout;

    /**
     * Lazily created shared instance; both alarm methods reassign their fields from the context,
     * so no alarm state carries over between calls.
     */
    public static AlarmReceiverForAfterRebootTimeout getInstance(){
        if(alarmReceiverForAfterRebootTimeout == null){
            alarmReceiverForAfterRebootTimeout = new AlarmReceiverForAfterRebootTimeout();
        }
        return alarmReceiverForAfterRebootTimeout;
    }


    @Override
    public void onReceive(Context context, Intent intent) {

        Intent i = new Intent(context, BackgroundServiceForAfterRebootTimeout.class);
        // If the service is still running from the last tick, it only gets onStartCommand again,
        // where its isRunning flag blocks a second thread start.
        context.startService(i);

    }

    /**
     * Start alarm: periodically starts the after-reboot watchdog service
     * @param context
     */
    public void setAlarm(Context context) {

        Log.e("AlarmAfterReboot",  "Started");
        Utils.Log(context,Utils.class.getName(),"After Reboot Watchdog Alarm Started");

        // Elapsed-realtime timing counts from boot and ignores wall-clock changes. The first tick
        // is due immediately and later ones about every 60 s; on API 19 and above the system may
        // batch them.
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(context, AlarmReceiverForAfterRebootTimeout.class);
        // Request code 0 and flags 0 must match cancelAlarm's PendingIntent for the cancel to take
        // effect.
        pendingIntent = PendingIntent.getBroadcast(context, 0, i, 0);

       /*
        * Set the repetition every 60s
        */
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),60000,pendingIntent);

    }

    public void cancelAlarm(Context context) {

        Log.e("AlarmAfterReboot", "Canceled");
        Utils.Log(context,Utils.class.getName(),"After Reboot Watchdog Alarm Canceled");

        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiverForAfterRebootTimeout.class), 0);
        alarmManager.cancel(pendingIntent);

    }
}
