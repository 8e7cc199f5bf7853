/*
 * Polls the server for commands on a HandlerThread. onCreate schedules a runnable that calls
 * Utils.askServerCommands and reposts itself, and onDestroy removes it and ends the thread.
 */
package esrg.digitalsignage.standbyplayer.manager.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import esrg.digitalsignage.standbyplayer.manager.PreferencesHelper;
import esrg.digitalsignage.standbyplayer.manager.Utils;

/**
 * Task: Check server for new commands
 */

public class BackgroundServiceForCheckCommands extends Service {

    private Context context;
    private Handler handler;
    /** On background thread when executing*/
    private HandlerThread backgroundThread;
    private Runnable runnable;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate(){
        context =  this;
        // The preference interval is in seconds and read once per instance: 30 gives 30000 ms, and
        // a changed preference applies only after the service is recreated.
        int delay = new PreferencesHelper(context).getCommandsInterval()*1000;
        backgroundThread  = new HandlerThread("check-commands");
        backgroundThread.start();
        handler = new Handler(backgroundThread.getLooper());

        runnable = new Runnable() {
            @Override
            public void run() {
                Log.e("Check commands Running", "Check Message Timeout");
                Utils.askServerCommands(context);
                handler.postDelayed(runnable,delay);
            }
        };

        // The first check happens one interval after creation, not immediately.
        handler.postDelayed(runnable, delay);
    }

    @Override
    public void onDestroy() {
        // Pending runs are dropped before the looper thread is told to finish.
        handler.removeCallbacks(runnable);
        backgroundThread.quitSafely();
    }

}
