package esrg.digitalsignage.standbyplayer.manager;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.example.sony.deviceownerapp.ISignageWrapper;

import esrg.digitalsignage.standbyplayer.manager.eventbus.AidlServiceEvent;
import esrg.digitalsignage.standbyplayer.manager.services.BackgroundServiceForCheckCommands;
import esrg.digitalsignage.standbyplayer.manager.services.CheckCommandsServer;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Main screen. It prepares folders and preferences, starts the command service and alarm, and
 * forwards reboot and brightness events to the Sony service.
 */
public class MainActivity extends AppCompatActivity {

    private final static String TAG = "25";

    /**
     * TAG for logging and debugging to Android console
     */
    public static String LOG_TAG = "manager";

    final static public int PERMISSION_REQUEST_SETTING = 1;
    private CheckCommandsServer checkForCommands;

    /**
     * These fields are static, so they are shared by every instance of this activity.
     */
    public static ServiceConnection serviceConnection;
    public static ISignageWrapper service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window flags are set before setContentView so the first layout is already
        // fullscreen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        // SYSTEM_UI_FLAG_LOW_PROFILE exists only from API 11.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
        PreferencesHelper mPreference = new PreferencesHelper(this);

        // request permissions (most for custom services)
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_SETTINGS,
                        Manifest.permission.CAMERA,
                        Manifest.permission.INTERNET,
                        Manifest.permission.RECEIVE_BOOT_COMPLETED,
                        Manifest.permission.KILL_BACKGROUND_PROCESSES,
                        Manifest.permission.SYSTEM_ALERT_WINDOW,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.MODIFY_AUDIO_SETTINGS,
                        Manifest.permission.ACCESS_NETWORK_STATE,
                },
                PERMISSION_REQUEST_SETTING);

        // Create folders for config & logs
        File root = Environment.getExternalStorageDirectory();

        File mFolder = new File(root, Globals.SBP_PATH);
        File mRemoteFolder = new File(root, "/dsa_remote");

        // Runs only while no path is stored. The path is saved even if mkdirs failed.
        if (mPreference.getPrefPath().length() < 1) {
            try {

                boolean success = true;
                if (!mFolder.exists()) {
                    success = mFolder.mkdirs();
                }
                if (success) {
                    Log.i(LOG_TAG, "Directory exists.");
                }

                mPreference.setPrefPath(mFolder.getPath());
                mPreference.savePreferences();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Reached only when the block above stored no path, for example because it threw before
        // setPrefPath.
        if (mPreference.getPrefPath().length() < 1) {
            try {
                boolean success = true;
                if (!mRemoteFolder.exists()) {
                    success = mRemoteFolder.mkdirs();
                }
                if (success) {
                    Log.i(LOG_TAG, "Remote directory exists.");
                }
                mPreference.setPrefPath(mRemoteFolder.getPath());
                mPreference.savePreferences();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Reset on every start of the activity.
        mPreference.setRebootAfterFail(false);

        // Reads the stored counter and interval and sets them again through PreferencesHelper.
        mPreference.setFalseHeartbeatCounter(mPreference.getFalseHeartbeatCounter());
        mPreference.setMessagesTimerInterval(mPreference.getMessagesTimerInterval());

        // Added only on first creation. On recreation the fragment manager restores the existing
        // fragment, so the fragment is not added twice.
        if (savedInstanceState == null) {
            MainFragment mainFragment = new MainFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, mainFragment)
                    .commit();
        }

        // Runtime permission grants apply only from Android M.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Utils.grantPermissions(this);
        }

        // Run the background service to check the commands
        Intent myIntent = new Intent(getApplicationContext(), BackgroundServiceForCheckCommands.class);
        getApplicationContext().startService(myIntent);
        // Enables the CheckCommandsServer component. DONT_KILL_APP keeps this process running
        // after the change.
        ComponentName receiver = new ComponentName(getApplicationContext(), CheckCommandsServer.class);
        PackageManager pm = getApplicationContext().getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

        // Start command timer
        String text = Utils.getSettingsFromTextFile(getApplicationContext());
        // Empty text means no command alarm is set. Any other text must be an integer, or parseInt
        // throws out of onCreate.
        if (!text.equals("")) {
            int mTime = Integer.parseInt(text);
            checkForCommands = new CheckCommandsServer();
            checkForCommands.setAlarm(this, mTime);
        }

        // Events are delivered from here until onDestroy, also while stopped, so that the reboot
        // that ManagerDialog posts over this activity reaches the subscriber.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);

        switch (permsRequestCode) {
            case PERMISSION_REQUEST_SETTING:
                // Only the first requested permission's result is checked.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();
                }
                return;
        }
    }

    /**
     * Runs on an EventBus background thread, one event at a time, since the connection fields are
     * shared. Only "rebootSystem", "powerSavingOn" and "powerSavingOff" send a command to the
     * service.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public synchronized void aidlServiceEvent(final AidlServiceEvent event) throws RemoteException, InterruptedException {
        // The binder arrives on the main thread once the bind completes.
        connectService().await(10, TimeUnit.SECONDS);
        Log.e("CON", "Service connected in subscriber");
        if (event.getServiceEvent().equals("rebootSystem")) {
            service.rebootSystem();
            Log.e("COMMAND", "reboot sent to Bravia");
        }else if (event.getServiceEvent().equals("powerSavingOn")) {
            // Brightness 0 darkens the screen in the "standard" picture mode, and 100 in the next
            // branch restores it.
            service.setPictureBrightness("standard", 0);
            Log.e("COMMAND", "screen turned off for Bravia");
        }else  if (event.getServiceEvent().equals("powerSavingOff")) {
            service.setPictureBrightness("standard", 100);
            Log.e("COMMAND", "screen turned on for Bravia");
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, "Command " + event + " sent to Sony screen", Toast.LENGTH_SHORT).show();
            }
        });

        disconnectService();
        Log.e("CON", "Service disconnected in subscriber");
    }


    /**
     * execution of Activity, called if Activity is restored from back stack
     */
    @Override
    protected void onResume() {
        PreferencesHelper mPreference = new PreferencesHelper(this);
        mPreference.savePreferences();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The command service is stopped together with this activity.
        Intent myIntent = new Intent(getApplicationContext(), BackgroundServiceForCheckCommands.class);
        getApplicationContext().stopService(myIntent);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Service connection for brivia
     */
    private CountDownLatch connectService() {
        final CountDownLatch connected = new CountDownLatch(1);
        // The intent needs an explicit package, because Android 5.0 and later reject binding a
        // service with an implicit intent.
        Intent intent = new Intent("com.example.sony.deviceownerapp.SignageService");
        intent.setPackage("com.example.sony.deviceownerapp");
        bindService(intent, serviceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder iBinder) {
                Log.i(TAG, "onServiceConnect SignageService");
                service = ISignageWrapper.Stub.asInterface(iBinder);
                connected.countDown();
            }

            public void onServiceDisconnected(ComponentName componentName) {
            }
        }, BIND_AUTO_CREATE);
        return connected;
    }

    private void disconnectService() {
        // Unbinds and clears the connection whether or not a binder has been received.
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            service = null;
            serviceConnection = null;
        }
    }



}
