/*
 * Reacts to two system broadcasts. After boot it restores the daily reboot alarm after a
 * five-minute delay, dumps logcat when the stored flags ask for it, and starts the watchdog for a
 * 3.x player. It also retries pending player updates, records the boot time, arms the after-reboot
 * timeout, and later restarts the remote desktop and player if they are not running. After this
 * app's own package is replaced it logs versions and updates the remote desktop. It then either
 * downloads the player when the player's major version is not 3, flagging the boot retry, or
 * starts the watchdog.
 */
package esrg.digitalsignage.standbyplayer.manager.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import esrg.digitalsignage.standbyplayer.manager.Globals;
import esrg.digitalsignage.standbyplayer.manager.MainActivity;
import esrg.digitalsignage.standbyplayer.manager.PreferencesHelper;
import esrg.digitalsignage.standbyplayer.manager.SettingsFragment;
import esrg.digitalsignage.standbyplayer.manager.Utils;
import esrg.digitalsignage.standbyplayer.manager.tasks.ReadVersion;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class Receiver extends BroadcastReceiver {
    /**
     * Holds the most recently started player version check. Each retry in the boot branch
     * overwrites it.
     */
    ReadVersion readVersion;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final PreferencesHelper preferencesHelper = new PreferencesHelper(context);

        // The two action checks are independent ifs, so each broadcast runs only the branch
        // matching its action.
        if (intent.getAction().equals(android.content.Intent.ACTION_BOOT_COMPLETED)) {

            // The Handler posts to the looper of the thread running onReceive, so the delayed work
            // runs there five minutes (300000 ms) after boot.
            Handler handler = new Handler();

            // Do delayed action
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    Utils.Log(context, this.getClass().getName(), "Manager is active and is going to reset the Daily Reboot.");

                    repeatAlarm(context);

                    if (preferencesHelper.isDumpLogs()) {
                        Log.e("Info", "About to get the system logcat after reboot.");
                        Utils.Log(context, this.getClass().getName(), "About to get the system logcat of player after reboot.");
                        Utils.dumpLogcat(context);
                    }
                }

            }, 300000L);    // Delay (ms)


            // This dump happens right away, before the delayed one, so with both dump flags set
            // the logcat is dumped twice per boot.
            if (preferencesHelper.isDumpLogsOnBoot()) {
                Log.e("Info", "About to get the system logcat immediately after BOOT_COMPLETED.");
                Utils.Log(context, this.getClass().getName(), "About to get the system logcat of player immediately after BOOT_COMPLETED.");
                Utils.dumpLogcat(context);
            }

            String installedApk = Globals.DSA_PLAYER_PACKAGE_NAME;

            boolean installedOrNot = Utils.isDSAPlayerInstalledOrNot(context);
            if (installedOrNot) {
                String playerVersion = Utils.checkInstalledVersionOfApk(context, installedApk);
                // Only the first character of the version name is checked, so "3.2.1" starts the
                // watchdog while "2.9" does not.
                if (playerVersion.charAt(0) == '3') {
                    Log.i(MainActivity.LOG_TAG, "start watchdog from manager");
                    Utils.startWatchDog(context);
                }

            }

            // The two retry flags are checked separately. When both are set, two ReadVersion tasks
            // are started.
            if (preferencesHelper.isRebootAfterFail()) {
                readVersion = new ReadVersion(context, Globals.PLAYER_REV_PATH, Globals.PLAYER_APK_NAME, Globals.PLAYER_APK_LOCATION, Globals.DSA_PLAYER_PACKAGE_NAME);
                readVersion.execute();
            }

            if (preferencesHelper.isUpdateTo3ForFirstTime()) {
                Utils.Log(context, context.getClass().getName(), "First time update to Multizone has failed. Retrying...");
                readVersion = new ReadVersion(context, Globals.PLAYER_REV_PATH, Globals.PLAYER_APK_NAME, Globals.PLAYER_APK_LOCATION, Globals.DSA_PLAYER_PACKAGE_NAME);
                readVersion.execute();
            }


            // The boot time is stored before the after-reboot timeout alarm is armed; that alarm
            // is set on every boot.
            preferencesHelper.setTimeAtReboot(System.currentTimeMillis());
            preferencesHelper.savePreferences();

            AlarmReceiverForAfterRebootTimeout.getInstance().setAlarm(context);

            // The remote desktop is checked after 15 s and the player after 45 s, each on its own
            // Timer thread, and each is restarted only if not already running.
            new Timer().schedule(new TimerTask() {

                @Override
                public void run() {
                    if (Utils.isAppRunning(context, Globals.DSA_REMOTE_PACKAGE_NAME)) {
                        Log.i("msg", "running");
                    } else {
                        Log.i("msg", "restart RD after reboot");
                        Utils.Log(context, context.getClass().getName(), "Manager started the RD");
                        Utils.restartDSARemote(context);
                    }
                }
            }, 15000);


            new Timer().schedule(new TimerTask() {

                @Override
                public void run() {
                    if (Utils.isAppRunning(context, Globals.DSA_PLAYER_PACKAGE_NAME)) {
                        Log.i("msg", "running");
                    } else {
                        Log.i("msg", "restart player after reboot");
                        Utils.Log(context, context.getClass().getName(), "Manager started the Player");
                        Utils.restartDSAPlayer(context);
                    }
                }
            }, 45000);


            Utils.Log(context, context.getClass().getName(), "Manager - Daily Reboot Time: " + preferencesHelper.getRebootHour() + " : " + preferencesHelper.getRebootMinute());
        }
        // Fires after this app is updated. The version read first is the manager's own.
        if (intent.getAction().equals(android.content.Intent.ACTION_MY_PACKAGE_REPLACED)) {
            String installedApk = Globals.DSA_MANAGER_PACKAGE_NAME;
            String playerVersion = Utils.checkInstalledVersionOfApk(context, installedApk);

            Log.e("logs", "package_replaced");
            Utils.Log(context, context.getClass().getName(), "Manager Version: " + playerVersion + " | Successfully updated. ");

            installedApk = Globals.DSA_PLAYER_PACKAGE_NAME;
            playerVersion = Utils.checkInstalledVersionOfApk(context, installedApk);

            Log.e("MyLog", "onReceive: Player version: " + playerVersion + ", major version: " + playerVersion.charAt(0));


            // install desktop app
            Utils.Log(context, context.getClass().getName(), "Calling Update DSA Remote Process");
            // The remote desktop update runs on every manager update, regardless of the player
            // version.
            ReceiveMessageService.update(context, 2);


            // Create toast for Vestel devices for download of player.
            if (SettingsFragment.isVestelDevice()) {
                Utils.createDownloadToast(context, "Player");
            }


            // Install player if current version is not 3.x.x, otherwise start the watchdog.
            if (playerVersion.charAt(0) != '3') {

                // The download base is the address stored from the server's json_apk_path message,
                // or the default host. Setting updateTo3ForFirstTime before the download means
                // every boot retries the player update while the flag stays set.
                String updatePath = context.getSharedPreferences(Globals.SERVER_PREFERENCE, Context.MODE_PRIVATE).getString(Globals.SERVER_PREFERENCE_ADDRESS_FIELD, "https://staging.signage-host.example");

                String url = updatePath + Globals.PLAYER_APK_LOCATION;
                Calendar calendar = new GregorianCalendar(TimeZone.getDefault());

                Utils.Log(context, context.getClass().getName(), "Player Version: " + playerVersion + " | Initiating Update of Application at " + calendar.getTime().toString());

                preferencesHelper.setUpdateTo3ForFirstTime(true);
                preferencesHelper.savePreferences();

                Utils.downloadAndUpdate(context, url, Globals.PLAYER_APK_NAME);
            } else {
                // Try to start watchdog time out service
                boolean installedOrNot = Utils.isDSAPlayerInstalledOrNot(context);
                if (installedOrNot) {
                    Log.i(MainActivity.LOG_TAG, "start watchdog from manager after app update");
                    Utils.startWatchDog(context);
                }

            }


        }


    }

    /**
     * Re-arms the daily reboot alarm; called from the delayed boot task.
     */
    static void repeatAlarm(Context context) {
        Log.i("info", "reset alarm");
        AlarmPowerReceiver.getInstance().setAlarm(context);
    }

}
