/*
 * Performs the scheduled daily reboot on the IntentService worker thread. It holds a partial wake
 * lock, logs a warning, writes a reboot.txt marker under the app folder on external storage, and
 * asks Utils to reboot. It then releases both the wake lock handed over through AlarmPowerReceiver
 * and its own. Two private helpers bind to and unbind from a Sony signage service, keeping the
 * binder and the connection in static fields shared by all instances.
 */
package esrg.digitalsignage.standbyplayer.manager.services;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import com.example.sony.deviceownerapp.ISignageWrapper;

import esrg.digitalsignage.standbyplayer.manager.Globals;
import esrg.digitalsignage.standbyplayer.manager.MainActivity;
import esrg.digitalsignage.standbyplayer.manager.R;
import esrg.digitalsignage.standbyplayer.manager.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class SchedulingPowerService extends IntentService {

    /**
     * Set only once the bind succeeds, so it stays null until onServiceConnected runs.
     */
    public static ISignageWrapper service;
    public static ServiceConnection serviceConnection;

    public SchedulingPowerService() {
        super("SchedulingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(MainActivity.LOG_TAG, "Rebooting");


        Context context = getApplicationContext();

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The lock keeps the CPU running until the reboot call returns and it is released below.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, getResources().getString(R.string.app_name));
        wl.acquire();

        Utils.Log(getApplicationContext(), this.getClass().getName(), "Daily Reboot Warning: Player will reboot.");

        File myDir = new File(Environment.getExternalStorageDirectory() + Globals.SBP_PATH);
        File file = new File(myDir, "reboot.txt");

        // Mark the reboot as a daily reboot.
        try {
            // The marker is written only when the file does not exist yet. An existing file keeps
            // its old content.
            if (!file.exists())
                if (file.createNewFile()) {

                    FileWriter fw = new FileWriter(file.getAbsoluteFile(), true);
                    BufferedWriter bw = new BufferedWriter(fw);
                    bw.write("daily reboot: true");
                    bw.close();
                }

        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            Utils.doReboot(getApplicationContext());
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Release the wake lock provided by the BroadcastReceiver, and this service's own.
        AlarmPowerReceiver.completeWakefulIntent(intent);
        wl.release();


    }

    /**
     * Bind to the Sony signage service.
     */
    private void connectService() {

        // Setting the package makes the intent explicit, so the bind targets only that app's
        // service for this action.
        Intent intent = new Intent("com.example.sony.deviceownerapp.SignageService");
        intent.setPackage("com.example.sony.deviceownerapp");
        bindService(intent, serviceConnection = new ServiceConnection() {
            private static final String TAG = "25";

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                Log.i(TAG, "onServiceConnect SignageService");
                service = ISignageWrapper.Stub.asInterface(binder);

            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);

    }

    /**
     * Unbind from the Sony signage service.
     */
    private void disconnectService() {
        // Unbinds only when a binder was received, then clears both static fields so a later
        // connectService starts fresh.
        if (service != null) {
            unbindService(serviceConnection);
            service = null;
            serviceConnection = null;
        }
    }
}
