/*
 * Schedules a one-shot wake-up alarm at the reboot hour and minute stored in preferences. When the
 * broadcast arrives, it starts SchedulingPowerService through startWakefulService, which takes a
 * wake lock for it. setAlarm and cancelAlarm build the same PendingIntent, which is what lets
 * cancelAlarm remove an alarm set earlier.
 */
package esrg.digitalsignage.standbyplayer.manager.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.legacy.content.WakefulBroadcastReceiver;

import esrg.digitalsignage.standbyplayer.manager.PreferencesHelper;
import esrg.digitalsignage.standbyplayer.manager.Utils;

import java.util.Calendar;

/**
 * Schedules the daily reboot alarm; when it fires, SchedulingPowerService is started.
 */
public class AlarmPowerReceiver extends WakefulBroadcastReceiver {
    private AlarmManager alarmMgr;     /* receiver components*/
    private PendingIntent alarmIntentOn;

    private static AlarmPowerReceiver alarmPowerReceiver;

    /**
     * Lazily created shared instance; both alarm methods rebuild what they need from the context,
     * so any instance can cancel an alarm another set.
     */
    public static AlarmPowerReceiver getInstance(){
        if(alarmPowerReceiver == null){
            alarmPowerReceiver = new AlarmPowerReceiver();
        }
        return alarmPowerReceiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    startWakefulService(context, new Intent(context, SchedulingPowerService.class));

    }

    public void setAlarm(Context context) {
        PreferencesHelper helper = new PreferencesHelper(context);
        // Reboot hour and minute come from preferences

        alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent alarmIntent = new Intent(context, AlarmPowerReceiver.class);
        // Request code 0 and this receiver class identify the alarm; FLAG_UPDATE_CURRENT keeps one
        // PendingIntent across repeated calls.
        alarmIntentOn = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        // Today's date is given the preference time. At 14:30, a 03:00 reboot time is already
        // past, so the check below moves it to tomorrow, while a 15:00 time stays today.
        calendar.set(Calendar.HOUR_OF_DAY, helper.getRebootHour());
        calendar.set(Calendar.MINUTE, helper.getRebootMinute());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        Utils.Log(context, context.getClass().getName(), "Daily Reboot set successfully");

        /*Check if set time has expired: if so add a day...*/
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) calendar.add(Calendar.DAY_OF_YEAR, 1);

        // From KitKat on, set() may be deferred by the system, so setExact keeps the reboot on
        // time. Either call fires once, so each following day needs another setAlarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntentOn);
        } else {
            alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntentOn);
        }
    }

    public void cancelAlarm(Context context){
        alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmIntentOn = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmPowerReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        if (alarmMgr!= null) {
            alarmMgr.cancel(alarmIntentOn);
        }
    }
}
