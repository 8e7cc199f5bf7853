/*
 * Repeats Utils.messageTimeout on its own HandlerThread, rescheduling after each call, until
 * onDestroy removes the callback and quits the thread. There is no onStartCommand override, so
 * repeated start calls from the 15-second alarm add no loops; only onCreate schedules one.
 */
package esrg.digitalsignage.standbyplayer.manager.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import esrg.digitalsignage.standbyplayer.manager.Utils;

/**
 * Task: runs the message timeout check periodically on a background thread.
 */

public class BackgroundServiceForMessageTimeout extends Service {

    /** delay between checks in milliseconds*/
    private int delay = 15*1000;
    private Context context;

    private Handler handler;
    /** On background thread when executing*/
    private HandlerThread backgroundThread;

    private Runnable runnable;

    public BackgroundServiceForMessageTimeout() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate(){
        context =  this;

        backgroundThread  = new HandlerThread("background-thread");
        backgroundThread.start();
        handler = new Handler(backgroundThread.getLooper());

        runnable = new Runnable() {
            @Override
            public void run() {
                Log.e("BgService Running", "Check Message Timeout");

                Utils.messageTimeout(context);
                // Reposting at the end spaces runs 15 s from each finish, so a slow check pushes
                // later ones back.
                handler.postDelayed(runnable,delay);

            }
        };

        // The first run comes after one delay, not at creation.
        handler.postDelayed(runnable, delay);





    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(runnable);
        backgroundThread.quitSafely();
    }


}
