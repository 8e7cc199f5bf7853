/*
 * Runs a 15-second repeating wake-up alarm that checks the installed player version on each tick.
 * It then either starts BackgroundServiceForMessageTimeout or cancels itself. That service keeps
 * its own 15-second loop once created, so a tick creates a new instance only when none is running.
 */
package esrg.digitalsignage.standbyplayer.manager.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import esrg.digitalsignage.standbyplayer.manager.Globals;
import esrg.digitalsignage.standbyplayer.manager.Utils;

/**
 * Repeating alarm that starts the message timeout service while a version 3 player is installed,
 * and cancels itself otherwise.
 */

public class AlarmReceiverForMessageTimeout extends BroadcastReceiver {
    /**
     * Instance of receiver
     */
    private AlarmManager alarmMgr;     /* receiver components*/
    private PendingIntent alarmIntentOn;
    private static AlarmReceiverForMessageTimeout alarmReceiver;
    public static AlarmReceiverForMessageTimeout getInstance(){
        if(alarmReceiver == null){
            alarmReceiver = new AlarmReceiverForMessageTimeout();
        }
        return alarmReceiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String installedVersion = Utils.checkInstalledVersionOfApk(context,Globals.DSA_PLAYER_PACKAGE_NAME);
        boolean installed = Utils.isDSAPlayerInstalledOrNot(context);

        // && short-circuits, so charAt(0) is read only when the player is installed; version "3.1"
        // starts the service, while "2.9" cancels the alarm.
        if(installed && installedVersion.charAt(0) == '3') {
            Intent i = new Intent(context, BackgroundServiceForMessageTimeout.class);
            context.startService(i);
        }
        else
        {
            // Once the player is absent or not a 3.x version, the ticks stop, and setAlarm must be
            // called again to resume them.
            getInstance().cancelAlarm(context);
        }

    }

    public void setAlarm(Context context) {

        Log.e("Heartbeats Alarm",  "Started");
        alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, AlarmReceiverForMessageTimeout.class);
        alarmIntentOn = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);

        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 15 * 1000, alarmIntentOn);
    }

    public void cancelAlarm(Context context){
        alarmIntentOn = PendingIntent.getBroadcast(context, 0,new Intent(context, AlarmReceiverForMessageTimeout.class), 0);
        alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(alarmIntentOn);
        // Also invalidates the PendingIntent itself, so the next setAlarm obtains a new one.
        alarmIntentOn.cancel();
    }
}
