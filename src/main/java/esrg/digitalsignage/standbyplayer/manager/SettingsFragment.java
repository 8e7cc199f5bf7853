/*
 * Settings screen for the manager app: onCreateView loads stored values from PreferencesHelper
 * into toggle images and input rows, onClick handles the buttons and toggles, and Save writes the
 * pending values back, then may rewrite the watchdog file and restart the player. Update, install
 * and reboot each choose a path by device: devices matched by isVestelDevice get a text command
 * over a local socket through commandVestel, devices where Utils.isSonyDevice() is true use the
 * bound ISignageWrapper service, and others use Utils download helpers or tasks. The service is
 * bound in onStart and unbound in onStop. A broadcast receiver registered in onResume shows
 * incoming status text.
 */
package esrg.digitalsignage.standbyplayer.manager;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.sony.deviceownerapp.ISignageWrapper;

import esrg.digitalsignage.standbyplayer.manager.eventbus.AidlServiceEvent;
import esrg.digitalsignage.standbyplayer.manager.services.BackgroundServiceForMessageTimeout;
import esrg.digitalsignage.standbyplayer.manager.tasks.ReadVersion;
import esrg.digitalsignage.standbyplayer.manager.tasks.Reboot;
import esrg.digitalsignage.standbyplayer.manager.tasks.ScreenShoot;

import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;

/**
 * The fragment is itself the click listener for its five buttons and the toggle images; onClick
 * dispatches on the view id.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {

    /**
     * Extra key that MessageReceiver reads for the text it shows in textViewStatus.
     */
    public static final String SETTINGS_MESSAGE = "settings_message";
    /**
     * Broadcast action the receiver is registered for in onResume; a message sent with any other
     * action is not shown here.
     */
    public static final String BROADCAST_SETTINGS_MESSAGE = "broadcast_settings_message";
    /**
     * Created in onResume and set back to null when it is unregistered in onPause or onDestroy, so
     * each resume registers a fresh receiver.
     */
    private MessageReceiver messageReceiver;

    // Sony device owner service, used for OS commands
    public ISignageWrapper service = null;
    /**
     * Set in connectService and cleared in disconnectService; disconnectService unbinds only while
     * this is non-null.
     */
    private ServiceConnection serviceConnection = null;

    private TextView textViewStatus;
    private TextView textViewGPVersion;

    /**
     * Pending toggle states: loaded from prefs in onCreateView, flipped by the toggle images, and
     * stored only when Save is pressed.
     */
    boolean timeSync = false;
    boolean hardwareWatchdog = false;

    private ImageView imageViewAllowTimeSync;
    private ImageView imageViewAllowHardwareWatchdog;
    private ImageView imageViewFalseHeartbeatCounter;
    private TextView editTextFalseHeartbeatCounter;
    private LinearLayout linearLayoutInputFalseHeartbeatCounter;

    private TextView editTextMessagesTimeout;
    private ImageView imageViewMessagesTimeout;
    private LinearLayout linearLayoutInputMessagesTimer;

    /**
     * Row for the hardware watchdog toggle; it stays null when the player version is below 148,
     * and onResume shows it only when the watchdog file exists.
     */
    private LinearLayout hardwareWatchdogField;

    public SettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Builds the screen from stored preferences; nothing is saved here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        final PreferencesHelper prefs = new PreferencesHelper(getActivity());
        textViewStatus = (TextView) view.findViewById(R.id.textViewStatus);
        textViewGPVersion = (TextView) view.findViewById(R.id.textViewGPVersion);
        TextView textViewInstalledVersion = (TextView) view.findViewById(R.id.textViewInstalledVersion);
        // Installed versions of the player, manager and remote packages, in that order, joined by
        // " | ".
        String installedVersionToDisplay = Utils.checkInstalledVersionOfApk(getActivity(),Globals.DSA_PLAYER_PACKAGE_NAME)
                + " | " + Utils.checkInstalledVersionOfApk(getActivity(), Globals.DSA_MANAGER_PACKAGE_NAME)
                + " | " + Utils.checkInstalledVersionOfApk(getActivity(), Globals.DSA_REMOTE_PACKAGE_NAME);
        textViewInstalledVersion.setText(installedVersionToDisplay);

        TextView textViewDailyReboot = (TextView) view.findViewById(R.id.textViewDailyReboot);

        Button buttonUpdate = (Button) view.findViewById(R.id.buttonUpdate);
        Button buttonInstallPlayer = (Button) view.findViewById(R.id.buttonInstallPlayer);
        Button buttonSave = (Button) view.findViewById(R.id.buttonSave);
        Button buttonReboot = (Button) view.findViewById(R.id.buttonReboot);
        Button buttonScreenShot = (Button) view.findViewById(R.id.buttonScreenShot);

        buttonUpdate.setOnClickListener(this);
        buttonInstallPlayer.setOnClickListener(this);
        buttonSave.setOnClickListener(this);
        buttonReboot.setOnClickListener(this);
        buttonScreenShot.setOnClickListener(this);

        // Working copies of the two flags; the toggle images change these fields, not the stored
        // preferences.
        timeSync = prefs.isEnableTimeSync();
        hardwareWatchdog = prefs.isHardwareWatchdogOn();

        /** Players with version code below 148 do not support these options */

        LinearLayout linearLayoutFalseHeartbeatContainer = (LinearLayout) view.findViewById(R.id.falseHeartbeatCounter);
        linearLayoutInputFalseHeartbeatCounter = (LinearLayout) view.findViewById(R.id.linearLayoutInputFalseHeartbeatCounter);

        LinearLayout messagesTimer = (LinearLayout) view.findViewById(R.id.messagesTimer);
        linearLayoutInputMessagesTimer = (LinearLayout) view.findViewById(R.id.linearLayoutInputMessagesTimer);

        // Below version code 148 the false-heartbeat and message-timer rows are hidden and every
        // view field assigned in the else branch stays null; Save still runs then because both
        // input rows read as GONE.
        if (Utils.getVersionCodeOfPlayer(getActivity().getApplicationContext()) < 148) {
            linearLayoutFalseHeartbeatContainer.setVisibility(View.GONE);
            linearLayoutInputFalseHeartbeatCounter.setVisibility(View.GONE);
            messagesTimer.setVisibility(View.GONE);
            linearLayoutInputMessagesTimer.setVisibility(View.GONE);
        } else {
            // A stored count above FALSE_HEARTBEAT_LOWEST_COUNT means the feature is on, so its
            // row starts visible and its toggle shows the check image; a count equal to the lowest
            // value is the off state that Save writes.
            if (prefs.getFalseHeartbeatCounter() > Globals.FALSE_HEARTBEAT_LOWEST_COUNT) {
                linearLayoutInputFalseHeartbeatCounter.setVisibility(View.VISIBLE);
            } else {
                linearLayoutInputFalseHeartbeatCounter.setVisibility(View.GONE);
            }
            imageViewFalseHeartbeatCounter = (ImageView) view.findViewById(R.id.imageViewFalseHeartbeatCounter);
            imageViewFalseHeartbeatCounter.setImageResource(prefs.getFalseHeartbeatCounter() > Globals.FALSE_HEARTBEAT_LOWEST_COUNT ?
                    R.drawable.checkblack : R.drawable.solid_black);
            imageViewFalseHeartbeatCounter.setOnClickListener(this);

            editTextFalseHeartbeatCounter = (EditText) view.findViewById(R.id.inputFalseHeartbeatCounter);
            editTextFalseHeartbeatCounter.setText(Integer.toString(prefs.getFalseHeartbeatCounter()));

            // Pressing Next on the keyboard only hides the soft keyboard; the typed value is read
            // when Save is pressed.
            editTextFalseHeartbeatCounter.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editTextFalseHeartbeatCounter.getWindowToken(), 0);
                        handled = true;
                    }
                    return handled;
                }
            });

            /** Messages Timing  UI and listener */

            linearLayoutInputMessagesTimer.setVisibility(prefs.isEnableTimingMessages()? View.VISIBLE : View.GONE);
            // The timer row and its toggle follow the stored enable flag, not the interval value
            // as the heartbeat row does.
            imageViewMessagesTimeout = (ImageView) view.findViewById(R.id.imageViewMessagesTimeout);
            imageViewMessagesTimeout.setImageResource(prefs.isEnableTimingMessages()? R.drawable.checkblack : R.drawable.solid_black);
            imageViewMessagesTimeout.setOnClickListener(this);

            editTextMessagesTimeout = (EditText) view.findViewById(R.id.inputMessagesTimeout);
            editTextMessagesTimeout.setText(Integer.toString(prefs.getMessagesTimerInterval()));

            // Same keyboard handling as the heartbeat field: Next hides the keyboard and nothing
            // is stored.
            editTextMessagesTimeout.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editTextMessagesTimeout.getWindowToken(), 0);
                        handled = true;
                    }
                    return handled;
                }
            });

            // Both images start from the stored values; onResume later replaces the watchdog image
            // with the state read from the watchdog file.
            imageViewAllowTimeSync = (ImageView) view.findViewById(R.id.imageViewAllowTimeSync);
            imageViewAllowTimeSync.setImageResource(prefs.isEnableTimeSync() ? R.drawable.checkblack : R.drawable.solid_black);
            imageViewAllowTimeSync.setOnClickListener(this);

            imageViewAllowHardwareWatchdog = (ImageView) view.findViewById(R.id.imageViewAllowHardwareWatchdog);
            imageViewAllowHardwareWatchdog.setImageResource(prefs.isHardwareWatchdogOn() ? R.drawable.checkblack : R.drawable.solid_black);
            imageViewAllowHardwareWatchdog.setOnClickListener(this);

            hardwareWatchdogField = (LinearLayout) view.findViewById(R.id.allowHardwareWatchdog);
        }

        // Shown only when a daily reboot is set; %02d pads both parts, so hour 3 and minute 5 read
        // "03:05". Otherwise the label keeps its layout text.
        if (prefs.isReboot()) {
            textViewDailyReboot.setText(String.format("Daily Reboot at %02d:%02d",
                    prefs.getRebootHour(), prefs.getRebootMinute()));
        }

        return view;
    }

    /**
     * The toggles only change this screen and the pending fields, except the message-timer toggle,
     * which saves its enable flag at once.
     */
    @Override
    public void onClick(View v) {
        // A fresh helper per click; each case reads from and saves through it.
        final PreferencesHelper prefs = new PreferencesHelper(getActivity());
        switch (v.getId()) {
            case R.id.imageViewFalseHeartbeatCounter:
                // This row's visibility is the on/off state of the heartbeat feature, and Save
                // reads it back.
                if (linearLayoutInputFalseHeartbeatCounter.getVisibility() == View.VISIBLE) {
                    imageViewFalseHeartbeatCounter.setImageResource(R.drawable.solid_black);
                    linearLayoutInputFalseHeartbeatCounter.setVisibility(View.GONE);
                } else {
                    imageViewFalseHeartbeatCounter.setImageResource(R.drawable.checkblack);
                    // Turning on from the off state pre-fills FALSE_HEARTBEAT_DEFAULT_COUNT
                    // instead of showing the lowest value.
                    if (prefs.getFalseHeartbeatCounter() == Globals.FALSE_HEARTBEAT_LOWEST_COUNT) {
                        editTextFalseHeartbeatCounter.setText(Integer.toString(Globals.FALSE_HEARTBEAT_DEFAULT_COUNT));
                    } else {
                        editTextFalseHeartbeatCounter.setText(Integer.toString(prefs.getFalseHeartbeatCounter()));
                    }
                    linearLayoutInputFalseHeartbeatCounter.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.buttonInstallPlayer:
                // The server address comes from the SERVER_PREFERENCE file, with the default given
                // below when unset; the player apk is fetched from the "/app/" path under that
                // address.
                SharedPreferences sharedPref = getActivity().getSharedPreferences(Globals.SERVER_PREFERENCE, Context.MODE_PRIVATE);
                String strServerAddress = sharedPref.getString(Globals.SERVER_PREFERENCE_ADDRESS_FIELD, "https://update-server.example");

                String strAPKName = Globals.PLAYER_APK_NAME;
                String url = strServerAddress + "/app/" + strAPKName;

                // Used only for the timestamp in the log entry of the non-command branch.
                Calendar c = new GregorianCalendar(TimeZone.getDefault());

                String command = "UPGRADEAPK " + url;

                // Command devices receive the download URL inside an UPGRADEAPK command and
                // install from it; this side only shows a toast.
                if (isVestelDevice()) {
                    Log.e("Upgrade command player", command);
                    commandVestel(command);

                    Utils.createDownloadToast(getContext(), "Player");
                } else {
                    // Other devices download and install the update themselves
                    Log.e("Update", "Player update command called.");
                    Utils.Log(getActivity(), getActivity().getClass().getName(), "Player Version: " + Utils.checkInstalledVersionOfApk(getActivity(),Globals.DSA_PLAYER_PACKAGE_NAME) + " | Initiating Update of Application at " + c.getTime().toString());
                    // Download and install run through Utils, with the player apk name as the file
                    // name.
                    Utils.downloadAndUpdate(getContext(), url, Globals.PLAYER_APK_NAME);
                }
                break;
            case R.id.buttonUpdate:
                // url and command were declared in the buttonInstallPlayer case; switch cases
                // share one scope, so here they are only reassigned.
                Calendar cal = new GregorianCalendar(TimeZone.getDefault());
                SharedPreferences serverPreference = getActivity().getSharedPreferences(Globals.SERVER_PREFERENCE, Context.MODE_PRIVATE);

                // Manager Update
                url = serverPreference.getString(Globals.SERVER_PREFERENCE_ADDRESS_FIELD, "https://update-server.example") + Globals.MANAGER_APK_LOCATION;
                command = "UPGRADEAPK " + url;
                Log.e("Test", "Dummy message for testing the manager update");

                // Command devices get an upgrade command for the manager only; the remote apk is
                // downloaded only on the other branch.
                if (isVestelDevice()) {
                    Log.e("Upgrade command manager", command);
                    commandVestel(command);
                    Utils.createDownloadToast(getContext(), "Manager");
                } else {
                    // ReadVersion gets the manager's rev path, apk name, location and package;
                    // execute starts it without waiting, so the remote download below begins right
                    // away.
                    new ReadVersion(getContext(),Globals.MANAGER_REV_PATH, Globals.MANAGER_APK_NAME, Globals.MANAGER_APK_LOCATION, Globals.DSA_MANAGER_PACKAGE_NAME).execute();
                    Log.e("Version", "Read version manager: Manager.apk");

                    // DSA Update
                    url = serverPreference.getString(Globals.SERVER_PREFERENCE_ADDRESS_FIELD, "https://update-server.example") + Globals.REMOTE_APK_LOCATION;
                    String DSAapkfile = Globals.REMOTE_APK_NAME;

                    Utils.Log(getActivity(), getActivity().getClass().getName(), "Signage RD Version: " + Utils.checkInstalledVersionOfApk(getActivity(),Globals.DSA_REMOTE_PACKAGE_NAME) + " | Initiating Update of Application at " + cal.getTime().toString());
                    Log.e("Version", "Read version remote: " + DSAapkfile);
                    Utils.downloadAndUpdate(getContext(), url, DSAapkfile);
                }
                break;
            case R.id.buttonSave:
                // The two pending toggle states are stored whatever happens to the timer input
                // below.
                prefs.setEnableTimeSync(timeSync);
                prefs.setHardwareWatchdog(hardwareWatchdog);

                // A hidden input row means the feature is off and is stored as
                // FALSE_HEARTBEAT_LOWEST_COUNT. A visible but empty row keeps the stored count.
                prefs.setFalseHeartbeatCounter(linearLayoutInputFalseHeartbeatCounter.getVisibility() ==
                        View.GONE ? Globals.FALSE_HEARTBEAT_LOWEST_COUNT : editTextFalseHeartbeatCounter.length() == 0 ?
                        prefs.getFalseHeartbeatCounter() : Integer.parseInt(editTextFalseHeartbeatCounter.getText().toString()));

                // Stays true when the timer row is hidden, so in that case the fragment always
                // closes.
                boolean isOnRange = true;
                if (linearLayoutInputMessagesTimer.getVisibility() == View.VISIBLE) {
                    // An empty field counts as 0, which is out of range.
                    int timeout = editTextMessagesTimeout.length() == 0 ? 0 :
                            Integer.parseInt(editTextMessagesTimeout.getText().toString());
                    // True only for 45 through 99 inclusive: 45 and 99 pass, 44 and 100 fail.
                    isOnRange = timeout >= 45 && timeout <= 99;

                    // Out of range: an error dialog is shown, the stored interval is left as it
                    // was, and the fragment stays open so the value can be corrected.
                    if (!isOnRange) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Error");
                        builder.setMessage("Watchdog Timeout cannot be less than 45 seconds or greater than 99 seconds.");
                        builder.setPositiveButton(
                                "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                        // create alert dialog
                        AlertDialog alertDialog = builder.create();

                        // show it
                        alertDialog.show();
                    } else {
                        // In range: the interval is stored before Utils.startWatchDog is called.
                        prefs.setMessagesTimerInterval(timeout);
                        Utils.startWatchDog(getActivity());
                    }
                } else {
                    // A hidden row turns timed messages off and stops
                    // BackgroundServiceForMessageTimeout.
                    prefs.setEnableTimingMessages(false);
                    Intent serviceIntent = new Intent(getActivity(), BackgroundServiceForMessageTimeout.class);
                    getActivity().stopService(serviceIntent);
                    Log.e("MSG", " Watchdog is disabled");
                }

                // Saved even when the timeout was rejected, so the toggles and heartbeat count
                // persist and only the timeout needs re-entering.
                prefs.savePreferences();
                // Example: a timeout of 30 leaves isOnRange false, so the screen stays under the
                // dialog; 60 closes it by popping the back stack.
                if (isOnRange) {
                    getFragmentManager().popBackStack();
                }

                // Writes "1" or "0" to the watchdog file from the saved flag and restarts the
                // player; both steps are skipped when Utils.getWatchdogConfig() returns "-1", and
                // they run even when the timeout was rejected.
                if (prefs.isHardwareWatchdogOn()) {
                    if (!Utils.getWatchdogConfig().equals("-1")) {
                        Utils.modifyWatchdogFile("1");
                        Utils.restartDSAPlayer(getContext());
                    }
                } else {
                    if (!Utils.getWatchdogConfig().equals("-1")) {
                        Utils.modifyWatchdogFile("0");
                        Utils.restartDSAPlayer(getContext());
                    }
                }
                break;
            case R.id.buttonReboot:
                Log.e("MANUFACTURER:",Build.MANUFACTURER);
                Log.e("MODEL:",Build.MODEL);

                // This uses the Vestel check defined in this class.
                if(isVestelDevice()){
                    // Command devices reboot at once, with no confirmation.
                    commandVestel("reboot");
                } else if (Utils.isSonyDevice()) {
                    // service is set only in onServiceConnected, so before the bind completes it
                    // is null and the resulting exception lands in this catch, which hands the
                    // reboot to MainActivity's own binding.
                    try {
                        service.rebootSystem();
                    } catch (Exception e) {
                        Log.e("UNSUCCESFULNODIALOG","UNSUCCESFULNODIALOG");
                        e.printStackTrace();
                        EventBus.getDefault().post(new AidlServiceEvent("rebootSystem"));
                    }
                } else {
                    // Other devices ask for confirmation first
                    AlertDialog.Builder builderInner = new AlertDialog.Builder(getActivity());
                    builderInner.setTitle("Warning");
                    builderInner.setMessage("Android OS will be rebooted. Are you sure you want to continue?")
                            .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Confirm sets the status line, then picks a reboot path from
                                    // the manufacturer checks, falling back to the Reboot task.
                                    textViewGPVersion.setText("Rebooting...");

                                    if (Build.MANUFACTURER.contains("Vestel") && Build.MANUFACTURER.contains("iadea"))
                                    {
                                        PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
                                        // PowerManager.reboot requires the system reboot
                                        // permission; null passes no reason string.
                                        pm.reboot(null);
                                    } else if (isVestelDevice()) {
                                        commandVestel("reboot");
                                    } else if (Utils.isSonyDevice()) {
                                        try {
                                            // Here a failure is only logged; no event is posted,
                                            // as the no-dialog path above does.
                                            service.rebootSystem();
                                        } catch (Exception e) {
                                            Log.e("UNSUCCESFULLAFTERDIALOG","UNSUCCESFULNODIALOG");
                                            e.printStackTrace();
                                        }
                                    }
                                    else {
                                        new Reboot(getActivity()).execute();
                                    }
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    // Cancel and tapping outside both close the dialog without rebooting.
                    builderInner.setCancelable(true);
                    builderInner.show();
                }
                break;
            case R.id.buttonScreenShot:
                // The ScreenShoot task is started and not awaited.
                new ScreenShoot(getActivity()).execute();

                break;
            case R.id.imageViewAllowTimeSync:
                // Flips only the pending field and its image; the value is stored when Save is
                // pressed.
                timeSync = !timeSync;
                imageViewAllowTimeSync.setImageResource(timeSync ? R.drawable.checkblack : R.drawable.solid_black);
                break;
            case R.id.imageViewAllowHardwareWatchdog:
                hardwareWatchdog = !hardwareWatchdog;
                imageViewAllowHardwareWatchdog.setImageResource(hardwareWatchdog ? R.drawable.checkblack : R.drawable.solid_black);
                break;
            case R.id.imageViewMessagesTimeout:
                // This toggle saves the enable flag immediately; the interval itself is stored
                // only by Save.
                if (linearLayoutInputMessagesTimer.getVisibility() == View.VISIBLE) {
                    imageViewMessagesTimeout.setImageResource(R.drawable.solid_black);
                    linearLayoutInputMessagesTimer.setVisibility(View.GONE);
                    prefs.setEnableTimingMessages(false);
                    prefs.savePreferences();
                } else {
                    imageViewMessagesTimeout.setImageResource(R.drawable.checkblack);
                    linearLayoutInputMessagesTimer.setVisibility(View.VISIBLE);
                    // When timing was off, the field is pre-filled with
                    // MESSAGES_TIMEOUT_DEFAULT_INTERVAL; otherwise it shows the stored interval.
                    if (!prefs.isEnableTimingMessages()) {
                        editTextMessagesTimeout.setText(Integer.toString(Globals.MESSAGES_TIMEOUT_DEFAULT_INTERVAL));
                    } else {
                        editTextMessagesTimeout.setText(Integer.toString(prefs.getMessagesTimerInterval()));
                    }
                    prefs.setEnableTimingMessages(true);
                    prefs.savePreferences();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Pairs with onStart: the service is bound while the fragment is started and unbound once it
     * stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        disconnectService();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here and clearing the field makes onDestroy find null; exceptions from the
        // unregister are only printed.
        try {
            if (this.messageReceiver != null) {
                getActivity().unregisterReceiver(this.messageReceiver);
                this.messageReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        connectService();
    }

    @Override
    public void onResume() {
        super.onResume();

        // After onPause the field is null, so every resume creates and registers a new receiver.
        if (messageReceiver == null) {
            this.messageReceiver = new MessageReceiver();
        }
        getActivity().registerReceiver(messageReceiver, new IntentFilter(BROADCAST_SETTINGS_MESSAGE));

        // The watchdog row is shown only when the file exists, and its image shows whether the
        // config starts with "1", apart from the hardwareWatchdog field loaded from prefs.
        boolean watchDogFileExist = Utils.watchdogFileExist();
        // the watchdog views only exist for newer players
        if (watchDogFileExist && hardwareWatchdogField != null) {
            hardwareWatchdogField.setVisibility(View.VISIBLE);
            imageViewAllowHardwareWatchdog.setImageResource(Utils.getWatchdogConfig().startsWith("1") ? R.drawable.checkblack : R.drawable.solid_black);
        }
    }

    /**
     * Second unregister attempt, which finds a receiver only if onPause did not clear it.
     */
    @Override
    public void onDestroy() {
        try {
            if (messageReceiver != null) {
                getActivity().unregisterReceiver(messageReceiver);
                messageReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }


    /**
     * Shows the SETTINGS_MESSAGE extra in the status line, making the line visible on the first
     * message; each later message replaces the text.
     */
    private class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra(SETTINGS_MESSAGE);
            textViewStatus.setVisibility(View.VISIBLE);
            textViewStatus.setText(message);
        }
    }

    /**
     * Builds a new connection callback each call; the bind is requested only when
     * Utils.isSonyDevice() is true, and service stays null until onServiceConnected runs.
     */
    private void connectService() {
        Intent intent = new Intent("com.example.sony.deviceownerapp.SignageService");
        intent.setPackage("com.example.sony.deviceownerapp");

        serviceConnection = new ServiceConnection() {
            private static final String TAG = "22";

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                Log.i(TAG, "onServiceConnect SignageService");
                // Wraps the binder so that rebootSystem calls reach the remote service.
                service = ISignageWrapper.Stub.asInterface(binder);
            }

            // A lost connection leaves service set; only disconnectService clears it.
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        if (Utils.isSonyDevice()) {
            getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void disconnectService() {
        // Unbinds whatever connectService bound, whether or not onServiceConnected has run.
        if (serviceConnection != null && Utils.isSonyDevice()) {
            getActivity().unbindService(serviceConnection);
            service = null;
            serviceConnection = null;
        }
    }

    /**
     * Sends the command on a new thread so the caller never blocks on the socket; the method
     * returns before the send and failures are only printed, so callers get no result.
     */
    public static void commandVestel(final String command) {
        Thread myThread = new Thread(new Runnable() {
            private static final String TAG = "22";

            @Override
            public void run() {
                try {
                    Log.i(TAG, "send socket message");
                    // Connects to the local host on port 1986; try-with-resources closes the
                    // socket after the write.
                    try (Socket socket = new Socket("localhost", 1986)) {

                        DataOutputStream outToServer = new DataOutputStream(socket.getOutputStream());
                        // The bytes use the platform default charset; no terminator is added and
                        // no reply is read.
                        byte[] command_byte = command.getBytes();
                        outToServer.write(command_byte);
                        outToServer.flush();
                        outToServer.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        myThread.start();
    }

    /**
     * Both the manufacturer and the model must match; the result picks the command path for
     * install, update and reboot.
     */
    public static boolean isVestelDevice() {
        return Build.MANUFACTURER.contains("Vestel") && Build.MODEL.contains("17MB400VS");
    }

}
