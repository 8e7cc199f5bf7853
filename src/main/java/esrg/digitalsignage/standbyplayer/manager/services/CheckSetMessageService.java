package esrg.digitalsignage.standbyplayer.manager.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import esrg.digitalsignage.standbyplayer.manager.PreferencesHelper;

/**
 * Broadcast receiver triggered by a repeating alarm.
 */
public class CheckSetMessageService extends BroadcastReceiver {

    private static CheckSetMessageService checkSetMessageService;

    int afterRebootCounter = 0;

    /**
     * This method ensures only one instance of this receiver
     *
     * @return instance
     */
    public static CheckSetMessageService getInstance() {
        if (checkSetMessageService == null) {
            checkSetMessageService = new CheckSetMessageService();
        }
        return checkSetMessageService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {


        PreferencesHelper preferencesHelper = new PreferencesHelper(context);


    }

    /**
     * This method sets the repeating alarm for this receiver
     *
     * @param context
     * @param interval Repeat interval of the alarm in milliseconds
     */
    public void setAlarm(Context context, int interval) {

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, CheckSetMessageService.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, 0);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis(),
                interval,
                pendingIntent);
    }
}
