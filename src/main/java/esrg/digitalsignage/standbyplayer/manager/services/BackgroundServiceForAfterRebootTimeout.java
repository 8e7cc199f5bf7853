/*
 * Each time an instance is created and started, it runs Utils.afterRebootTimeout once on a worker
 * thread and then stops itself. The next alarm tick therefore builds a new instance with a new
 * thread.
 */
package esrg.digitalsignage.standbyplayer.manager.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import esrg.digitalsignage.standbyplayer.manager.Utils;

/**
 * Runs the after-reboot watchdog check once on a background thread and stops itself.
 */

public class BackgroundServiceForAfterRebootTimeout extends Service {

    private Context context;

    private boolean isRunning;

    /** On background thread when executing*/
    private Thread backgroundThread;

    public BackgroundServiceForAfterRebootTimeout() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate(){

        context =  this;
        isRunning  = false;
        backgroundThread  = new Thread(messageTimeoutTask);
    }

    @Override
    public void onDestroy() {
        this.isRunning = false;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A Thread can be started only once, so this flag stops a repeat start command to the same
        // instance from starting it again.
        if(!this.isRunning) {
            this.isRunning = true;
            backgroundThread.start();
        }

        return START_STICKY;
    }
    /**
     * Initialised with the fields, before onCreate runs, so it exists when onCreate hands it to
     * the Thread.
     */
    private final Runnable messageTimeoutTask = new Runnable() {
        @Override
        public void run() {
            Log.e("BgService Running", "After Reboot Watchdog Timeout");
            Utils.afterRebootTimeout(context);
            stopSelf();
        }
    };

}
