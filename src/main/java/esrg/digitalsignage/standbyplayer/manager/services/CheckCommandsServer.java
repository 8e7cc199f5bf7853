/*
 * Schedules a repeating wake-up broadcast to this receiver at a given minute interval, and each
 * broadcast calls Utils.askServerCommands. setAlarm, cancelAlarm and resetAlarm all build the
 * PendingIntent from request code 0 and this class, so each can replace or cancel what another
 * set.
 */
package esrg.digitalsignage.standbyplayer.manager.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import esrg.digitalsignage.standbyplayer.manager.Utils;

/**
 * Repeating alarm that asks the server for new commands.
 */

public class CheckCommandsServer extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.e("","Execute: Asking For Server Commands");
        // Runs inside onReceive, on the app's main thread.
        Utils.askServerCommands(context);
    }

    public void cancelAlarm(Context context) {
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, new Intent(context, CheckCommandsServer.class), 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);

    }
    public void setAlarm(Context context, int minutes)
    {
        Log.e("CHECK SERVER EVERY", ""+minutes);
        AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, CheckCommandsServer.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
        // The interval is minutes × 60000 ms as an int, e.g. 5 gives 300000; the first broadcast
        // is due right away.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 60*1000*minutes, pi); // Millisec * Second * Minute
        Utils.Log(context,Utils.class.getName(),"Manager Check-Commands-From-Server Alarm Service: Confirming interval set - every " +minutes+" minutes");

    }
    public void resetAlarm(Context context,int minutes)
    {
       // Cancelling first and then setting leaves the new interval as the only one scheduled.
       cancelAlarm(context);
       setAlarm(context,minutes);
       Log.v("Reset Alarm","Reset Done! minutes -> "+minutes);
    }
}
