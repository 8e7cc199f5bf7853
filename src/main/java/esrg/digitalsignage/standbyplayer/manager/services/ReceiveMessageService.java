/*
 * Implements the AIDL IRemoteMessage binder that another process calls with string commands, and
 * handles each call by matching the message text. Fixed commands trigger a screenshot, a reboot or
 * app updates. JSON payloads store the reboot schedule, push ID and APK server address in
 * preferences. Keep-alive messages drive a reboot counter. Any other message is treated as a
 * server timestamp for setting the device clock when time sync is enabled. The per-binder
 * false-heartbeat counter and the server SharedPreferences with its single editor are shared
 * across calls; both are set up in the constructor. The static update method is also called by the
 * boot receiver.
 */
package esrg.digitalsignage.standbyplayer.manager.services;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import esrg.digitalsignage.standbyplayer.manager.Globals;
import esrg.digitalsignage.standbyplayer.manager.IRemoteMessage;
import esrg.digitalsignage.standbyplayer.manager.MainActivity;
import esrg.digitalsignage.standbyplayer.manager.PreferencesHelper;
import esrg.digitalsignage.standbyplayer.manager.SettingsFragment;
import esrg.digitalsignage.standbyplayer.manager.Utils;
import esrg.digitalsignage.standbyplayer.manager.eventbus.AidlServiceEvent;
import esrg.digitalsignage.standbyplayer.manager.tasks.ReadVersion;
import esrg.digitalsignage.standbyplayer.manager.tasks.Reboot;
import esrg.digitalsignage.standbyplayer.manager.tasks.ScreenShoot;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiveMessageService extends IRemoteMessage.Stub {
    private final AIDLMessageService service;

    // Commands
    public static final String SCREEN_SHOT_OFF_SCOPE = "screen_shoot_off_scope";
    public static final String REBOOT = "reboot";
    public static final String INSTALL_UPDATE = "install_update";


    /**
     * Counts HeartBeatKeepAlive-false messages received by this binder instance. It lives only in
     * memory, starts at zero for each new instance, and nothing in this class resets it.
     */
    private int counter = 0;
    private final SharedPreferences sharedPrefServer;
    private final SharedPreferences.Editor editor;


    /**
     * Opens the server preference file once. Every json_apk_path message reuses the same editor
     * and commits immediately.
     */
    public ReceiveMessageService(AIDLMessageService service) {
        this.service = service;
        sharedPrefServer = service.getSharedPreferences(Globals.SERVER_PREFERENCE, Context.MODE_PRIVATE);
        editor = sharedPrefServer.edit();
    }

    /**
     * Branches are tested in order, using equals for the three fixed commands and contains for the
     * rest, so a message is handled by the first branch whose text it includes. For example, a
     * JSON string holding both "result" and "json_apk_path" only goes through the result branch. A
     * message that matches nothing is parsed as a time value only when time sync is enabled;
     * otherwise it is ignored.
     */
    @Override
    public void setMessage(String message) throws RemoteException {
        Context context = service.getApplicationContext();

        PreferencesHelper preferencesHelper = new PreferencesHelper(context);

        Log.v(MainActivity.LOG_TAG, message);


        if (message.equals(SCREEN_SHOT_OFF_SCOPE)) {

            new ScreenShoot(context).execute();
        } else if (message.equals(REBOOT)) {


            // The reboot route depends on the device: a direct PowerManager reboot for the
            // manufacturer match, a Vestel command, an EventBus event posted to its subscribers
            // for Sony devices, or the generic Reboot task.
            if ((Build.MANUFACTURER.contains("Vestel")) && (Build.MANUFACTURER.contains("iadea"))) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                pm.reboot(null);
            } else if (SettingsFragment.isVestelDevice()) {
                SettingsFragment.commandVestel("reboot");
            } else if (Utils.isSonyDevice()) {
                EventBus.getDefault().post(new AidlServiceEvent("rebootSystem"));
            } else {
                new Reboot(context).execute();
            }

        } else if (message.equals(INSTALL_UPDATE)) {
            // Requests updates for the manager (0) and the remote desktop (2). The player (1) is
            // not requested here.
            update(context, 0);
            update(context, 2);
        } else if (message.contains("result")) {


            try {
                JSONObject object = new JSONObject(message);
                JSONObject result = object.getJSONObject("result");

                // An absent or empty gcm_reg_id leaves the stored push ID unchanged.
                String pushyId = result.has("gcm_reg_id") ? result.getString("gcm_reg_id") : "";

                if (!pushyId.equals("")) {
                    preferencesHelper.setPushyId(pushyId);
                }

                // Missing keys fall back to no daily reboot at 00:00. pref_reboot counts as
                // enabled only when it is greater than zero, so 0 or a negative value disables it.
                boolean prefReboot = result.has("pref_reboot") && result.getInt("pref_reboot") > 0;
                int prefRebootHour = result.has("pref_reboot_hour") ? result.getInt("pref_reboot_hour") : 0;
                int prefRebootMinute = result.has("pref_reboot_minute") ? result.getInt("pref_reboot_minute") : 0;

                preferencesHelper.setReboot(prefReboot);
                preferencesHelper.setRebootHour(prefRebootHour);
                preferencesHelper.setRebootMinute(prefRebootMinute);
                preferencesHelper.savePreferences();


                // After saving, the daily reboot alarm is armed when reboot is enabled and
                // cancelled otherwise. The special times below still arm the alarm and also switch
                // log dumping: 1:11 turns dumping after reboot on, 2:22 turns both dump flags off,
                // 3:03 turns dumping at boot on, and 3:33 dumps the logcat at once without
                // changing any flag.
                if (preferencesHelper.isReboot()) {
                    AlarmPowerReceiver.getInstance().setAlarm(context);

                    // Special reboot times toggle logcat dumping.
                    if (prefRebootHour == 1 && prefRebootMinute == 11) {
                        preferencesHelper.setDumpLogs(true);
                        preferencesHelper.savePreferences();
                    } else if (prefRebootHour == 2 && prefRebootMinute == 22) {
                        preferencesHelper.setDumpLogs(false);
                        preferencesHelper.setDumpLogsOnBoot(false);
                        preferencesHelper.savePreferences();
                    } else if (prefRebootHour == 3 && prefRebootMinute == 3) {
                        preferencesHelper.setDumpLogsOnBoot(true);
                        preferencesHelper.savePreferences();
                    } else if (prefRebootHour == 3 && prefRebootMinute == 33) {

                        Utils.dumpLogcat(context);
                    }
                } else {
                    AlarmPowerReceiver.getInstance().cancelAlarm(context);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (message.contains("json_apk_path")) {

            try {
                JSONObject object = new JSONObject(message);
                // Expects the shape {"json_apk_path":{"apk_path":...}}. The boot receiver later
                // reads the stored address as the download base for player updates.
                JSONObject jsonobject = object.getJSONObject("json_apk_path");
                String url = jsonobject.getString("apk_path");
                if (url != null) {
                    editor.putString(Globals.SERVER_PREFERENCE_ADDRESS_FIELD, url);
                    editor.commit();

                }
                // Logs the value read back from preferences, falling back to the default host when
                // none is stored.
                Log.e("APK PATH", "RECEIVED Path -> " + sharedPrefServer.getString(Globals.SERVER_PREFERENCE_ADDRESS_FIELD, "https://staging.signage-host.example"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (message.contains("start-watchdog")) {
            Utils.startWatchDog(context);

        } else if (message.contains("stop-watchdog")) {
            Log.e("Watchdog", "Stop from unlicensed player.");
            // Stopping BackgroundServiceForMessageTimeout is how this branch ends the watchdog.
            Intent i = new Intent(context, BackgroundServiceForMessageTimeout.class);

            context.stopService(i);
        } else if (message.contains("HeartBeatKeepAlive-false") || message.contains("HeartBeatKeepAlive-true")) {
            // Both keep-alive variants record the arrival time, so the timestamp is refreshed even
            // for failing heartbeats.
            preferencesHelper.setSetTimeForMessage(System.currentTimeMillis());
            preferencesHelper.savePreferences();
            if (message.contains("HeartBeatKeepAlive-false")) {


                // Counting is disabled when the configured limit equals
                // FALSE_HEARTBEAT_LOWEST_COUNT. The comparison runs before the increment, so with
                // a limit of 3 the reboot is requested on the seventh false heartbeat, when
                // counter is 6. Later messages keep incrementing past that value and do not match
                // again unless the limit changes.
                if (preferencesHelper.getFalseHeartbeatCounter() != Globals.FALSE_HEARTBEAT_LOWEST_COUNT) {
                    if (counter == preferencesHelper.getFalseHeartbeatCounter() * 2) {
                        Utils.Log(context, getClass().getName(), "Warning: Player will be rebooted because Keep Alive fails have reached their counting limit.");
                        Utils.doReboot(context);
                    }
                    counter++;
                    Log.e("", "Counter " + counter);
                }
            }
        } else if (message.contains("PushyID")) {

            // Drops the first seven characters, the length of "PushyID", so "PushyIDabc" stores
            // "abc". The prefix is expected at the very start of the message.
            preferencesHelper.setPushyId(message.substring(7));
            preferencesHelper.savePreferences();

        } else if (preferencesHelper.isEnableTimeSync()) {

            // Stays 0 if parsing the server time fails in the non-UTC path below.
            long date = 0;
            long currentTime = System.currentTimeMillis();

            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Check if app is running in background or foreground.
            boolean isBackground = Utils.isAppInBackground(context);

            // Restart Player afterwards.
            boolean restartPlayer = false;

            // Only a manager that is in the foreground before the clock change marks the player
            // for restart. This flag gates both restart attempts below.
            if (isBackground) {
                Utils.Log(context, this.getClass().getName(), "Before time check: Manager is running in background");
            } else {
                Utils.Log(context, this.getClass().getName(), "Before time check: Manager is running in foreground");
                restartPlayer = true;
            }

            Log.i("Manager", "Time is received.");
            Utils.Log(context, this.getClass().getName(), "Warning: Manager received server time from API and it will check it.");

            // The whole message must be a decimal number of epoch milliseconds.
            long serverTime = Long.parseLong(message);

            String parsedMessage = sdf1.format(new Date(serverTime));
            Utils.Log(context, this.getClass().getName(), "Current server time is: " + parsedMessage);

            Date currentLocalTime = new GregorianCalendar().getTime();
            // The "z" pattern yields the zone's display name, which is compared with "GMT+00:00"
            // below to decide whether the format and parse round trip is used.
            SimpleDateFormat sdf = new SimpleDateFormat("z", Locale.getDefault());
            // Get local time zone.
            String localTime = sdf.format(currentLocalTime);

            currentTime = System.currentTimeMillis();

            // Get time on device.
            Date parsedDate = new Date(currentTime);
            sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Utils.Log(context, this.getClass().getName(), "Current time on device is: " + sdf1.format(parsedDate));


            // Outside that zone the time is taken from parsedMessage, formatted and parsed in the
            // same default zone, giving the server instant at whole-second precision: 12,345,678
            // ms becomes 12,345,000. If parsing throws, date keeps its initial 0.
            if (!localTime.equals("GMT+00:00")) {
                try {
                    sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // parsedMessage was formatted in the default zone, so it is parsed back in it.
                    sdf1.setTimeZone(TimeZone.getDefault());
                    Date serverDate = sdf1.parse(parsedMessage);

                    date = serverDate.getTime();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                date = serverTime;
            }


            // Log whether app is running in background.
            isBackground = Utils.isAppInBackground(context);
            // The foreground check is repeated here and again after the clock is set. A foreground
            // manager with restartPlayer set therefore restarts the player up to twice.
            if (isBackground) {
                Utils.Log(context, this.getClass().getName(), "After time check: Manager is running in background");
            } else {
                Utils.Log(context, this.getClass().getName(), "After time check: Manager is running in foreground - Manager will Start DSA Player");
                // Start app after time change.
                if (restartPlayer) {
                    Utils.restartDSAPlayer(context);
                }
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(date);

            Log.i("Manager", "Manager will set time.");

            // AlarmManager.setTime changes the system wall clock. The value is date passed through
            // a Calendar unchanged.
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // Set time.
            if (alarmManager != null)
                alarmManager.setTime(calendar.getTimeInMillis());

            Log.i("Manager", "Manager set time.");
            Utils.Log(context, this.getClass().getName(), "Warning: Time is changed to server time.");

            // Get time on device after change.
            currentTime = System.currentTimeMillis();

            // Get time on device.
            parsedDate = new Date(currentTime);
            sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Utils.Log(context, this.getClass().getName(), "Current time on device is: " + sdf1.format(parsedDate));


            // Log whether app is running in background.
            isBackground = Utils.isAppInBackground(context);
            if (isBackground) {
                Utils.Log(context, this.getClass().getName(), "After time set: Manager is running in background");
            } else {
                Utils.Log(context, this.getClass().getName(), "After time set: Manager is running in foreground - Manager will Start DSA Player");
                // Start app after time change.
                if (restartPlayer) {
                    Utils.restartDSAPlayer(context);
                }
            }
        }
    }


    /*
    * Starts an update of the manager (0), the player (1) or the remote desktop (2).
    */
    public static void update(Context context, int application) {

        // Each known code starts a ReadVersion task with that app's revision path, APK name,
        // download location and package name. Any other code does nothing.
        if (application == 0) {
            new ReadVersion(context, Globals.MANAGER_REV_PATH, Globals.MANAGER_APK_NAME, Globals.MANAGER_APK_LOCATION, Globals.DSA_MANAGER_PACKAGE_NAME).execute();
            Utils.Log(context, context.getClass().getName(), "Manager update started");
        } else if (application == 1) {
            new ReadVersion(context, Globals.PLAYER_REV_PATH, Globals.PLAYER_APK_NAME, Globals.PLAYER_APK_LOCATION, Globals.DSA_PLAYER_PACKAGE_NAME).execute();
            Utils.Log(context, context.getClass().getName(), "Player update started");
        } else if (application == 2) {

            new ReadVersion(context, Globals.REMOTE_REV_PATH, Globals.REMOTE_APK_NAME, Globals.REMOTE_APK_LOCATION, Globals.DSA_REMOTE_PACKAGE_NAME).execute();

            Log.e("Update", "update: Remote desktop update started");
            Utils.Log(context, context.getClass().getName(), "Remote desktop update started");
        }


    }

    @Override
    public String getMessage() throws RemoteException {
        // Returns a fixed string regardless of state.
        return "hello i am service";
    }
}
