package esrg.digitalsignage.standbyplayer.manager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

/**
 * All updates reuse one shared builder and NOTIFICATION_ID, so each post replaces the previous
 * notification.
 */
public class NotificationCenter {
    NotificationCompat.Builder mBuilder;
    public int NOTIFICATION_ID = 1;
    Context context;
    private static NotificationCenter notificationCenter;
    private NotificationManager mNotificationManager;

    /**
     * Lazily created singleton that keeps the application context rather than the caller's
     * context.
     */
    public static NotificationCenter getInstance(Context context) {
        if(notificationCenter == null)
            notificationCenter = new NotificationCenter(context.getApplicationContext());
        return notificationCenter;
    }

    public NotificationCenter(Context context) {
        this.context = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); // NotificationManager used to run notification
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // The builder is reused, so the text and progress set earlier stay in later builds until
        // overwritten.
        mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        mBuilder.setContentTitle("StandbyPlayer");
        mBuilder.setContentIntent(contentIntent); // Click notification intent to launch main screen
    }

    private void sendNotification(String massage) {
        mNotificationManager.notify(
                NOTIFICATION_ID,
                mBuilder.build());

    }

    public void progressUpdate (int progress){
        // The maximum is 100, so progress is a percentage: 50 shows half the bar.
        mBuilder.setProgress(100, progress, false);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    public void postMessage(String message){
        mNotificationManager.cancel(NOTIFICATION_ID);
        // Progress (0, 0, false) removes the bar, leaving only the message text.
        mBuilder.setContentText(message).setProgress(0,0,false);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
