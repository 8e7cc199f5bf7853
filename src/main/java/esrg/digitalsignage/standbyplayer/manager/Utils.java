package esrg.digitalsignage.standbyplayer.manager;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.RemoteException;
import android.provider.Settings;
import android.widget.Toast;

import esrg.digitalsignage.standbyplayer.manager.network.DeviceMetrics;
import esrg.digitalsignage.standbyplayer.manager.network.DownloadApk;
import esrg.digitalsignage.standbyplayer.manager.services.AlarmReceiverForAfterRebootTimeout;
import esrg.digitalsignage.standbyplayer.manager.services.AlarmReceiverForMessageTimeout;
import esrg.digitalsignage.standbyplayer.manager.services.ReceiveMessageService;
import esrg.digitalsignage.standbyplayer.manager.singleton.CommandsArrayListSingleton;
import esrg.digitalsignage.standbyplayer.manager.tasks.InstallApk;
import esrg.digitalsignage.standbyplayer.manager.tasks.ScreenShoot;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Helpers shared by the screens, services and tasks: the file log, status broadcasts, installed
 * packages, starting the player, the configuration files, updates, watchdogs, server commands and
 * log dumps.
 */
public class Utils {

    /**
     * Returned by checkInstalledVersionOfApk for a package that is not installed.
     */
    private static final String NOT_INSTALLED = "not installed";

    /**
     * Appends a line to StandbyPlayer/Log/log.txt.
     */
    public static void Log(Context context, String tag, String message) {
        new WriteToLog(context).execute(tag, message);
    }

    /**
     * Shows the text in the status line of the settings screen.
     */
    public static void broadcastNewMessage(Context context, String text) {
        Intent intent = new Intent(SettingsFragment.BROADCAST_SETTINGS_MESSAGE);
        intent.putExtra(SettingsFragment.SETTINGS_MESSAGE, text);
        context.sendBroadcast(intent);
    }

    public static void createDownloadToast(Context context, String app) {
        Toast.makeText(context, "Downloading " + app + "...", Toast.LENGTH_LONG).show();
    }

    public static String checkInstalledVersionOfApk(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return NOT_INSTALLED;
        }
    }

    public static int getVersionCodeOfPlayer(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(Globals.DSA_PLAYER_PACKAGE_NAME, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static boolean isDSAPlayerInstalledOrNot(Context context) {
        return !checkInstalledVersionOfApk(context, Globals.DSA_PLAYER_PACKAGE_NAME).equals(NOT_INSTALLED);
    }

    /**
     * The running process of the package, or null. The name must match whole, since the manager's
     * package name begins with the player's.
     */
    private static ActivityManager.RunningAppProcessInfo runningProcess(Context context, String packageName) {
        List<ActivityManager.RunningAppProcessInfo> processes =
                ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(packageName)) {
                    return process;
                }
            }
        }
        return null;
    }

    public static boolean isAppRunning(Context context, String packageName) {
        return runningProcess(context, packageName) != null;
    }

    /**
     * True unless the manager's own process is in the foreground.
     */
    public static boolean isAppInBackground(Context context) {
        ActivityManager.RunningAppProcessInfo process = runningProcess(context, context.getPackageName());
        return process == null || process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /**
     * Launches the player.
     */
    public static void startApplication(Context context) {
        launch(context, Globals.DSA_PLAYER_PACKAGE_NAME);
    }

    public static void restartDSAPlayer(Context context) {
        restart(context, Globals.DSA_PLAYER_PACKAGE_NAME);
    }

    public static void restartDSARemote(Context context) {
        restart(context, Globals.DSA_REMOTE_PACKAGE_NAME);
    }

    private static void restart(Context context, String packageName) {
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).killBackgroundProcesses(packageName);
        launch(context, packageName);
    }

    private static void launch(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            Log(context, Utils.class.getName(), "Cannot start " + packageName + ": it is not installed.");
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean isSonyDevice() {
        return Build.MANUFACTURER.toLowerCase().contains("sony");
    }

    /**
     * Opens the system screen of each special permission that requestPermissions cannot grant,
     * while it is not granted.
     */
    public static void grantPermissions(Activity activity) {
        Uri uri = Uri.parse("package:" + activity.getPackageName());
        if (!Settings.System.canWrite(activity)) {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, uri));
        }
        if (!Settings.canDrawOverlays(activity)) {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri));
        }
    }

    private static File configurationFile(String name) {
        return new File(Environment.getExternalStorageDirectory() + Globals.SBP_PATH + Globals.CONFIGURATION_PATH, name);
    }

    private static String readConfiguration(String name, String absent) {
        try {
            return FileUtils.readFileToString(configurationFile(name), "UTF-8").trim();
        } catch (IOException e) {
            return absent;
        }
    }

    /**
     * Minutes between two checks for server commands, or "" when the settings file is absent.
     */
    public static String getSettingsFromTextFile(Context context) {
        return readConfiguration("settings.txt", "");
    }

    /**
     * The reboot mechanism, "1", "2" or "3", or "" when the file is absent.
     */
    public static String readRebootCommands() {
        return readConfiguration("reboot.txt", "");
    }

    public static boolean watchdogFileExist() {
        return configurationFile("watchdog.txt").exists();
    }

    /**
     * The hardware watchdog setting, "1" on and "0" off, or "-1" when the file is absent.
     */
    public static String getWatchdogConfig() {
        return readConfiguration("watchdog.txt", "-1");
    }

    public static void modifyWatchdogFile(String value) {
        try {
            FileUtils.writeStringToFile(configurationFile("watchdog.txt"), value, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The server address that the json_apk_path message stores, or the default one.
     */
    private static String serverAddress(Context context) {
        return context.getSharedPreferences(Globals.SERVER_PREFERENCE, Context.MODE_PRIVATE)
                .getString(Globals.SERVER_PREFERENCE_ADDRESS_FIELD, Globals.URL_PATH_ONLY);
    }

    public static String filepathOfRevTxt(Context context, String path) {
        return serverAddress(context) + path;
    }

    /**
     * Downloads and installs the APK when the server's version differs from the installed one.
     * An empty version (an unreadable revision file) changes nothing.
     */
    public static void checkVersions(Context context, String serverVersion, String location, String name, String packageName) {
        String installedVersion = checkInstalledVersionOfApk(context, packageName);
        Log(context, Utils.class.getName(), name + " installed: " + installedVersion + " | on server: " + serverVersion);
        if (!serverVersion.isEmpty() && !serverVersion.equals(installedVersion)) {
            downloadAndUpdate(context, serverAddress(context) + location, name);
        }
    }

    /**
     * Downloads the APK into the stored path, then installs it.
     */
    public static void downloadAndUpdate(final Context context, String url, final String apkName) {
        DownloadApk downloadApk = new DownloadApk(context, apkName);
        downloadApk.setDownloadFileEvent(new DownloadApk.DownloadFileListener() {
            @Override
            public void onDownloadFileEvent(String output) {
                if (!output.equals("fail")) {
                    new InstallApk(context, apkName).execute();
                }
            }
        });
        downloadApk.execute(url);
    }

    public static void startWatchDog(Context context) {
        if (new PreferencesHelper(context).isEnableTimingMessages()) {
            AlarmReceiverForMessageTimeout.getInstance().setAlarm(context);
        }
    }

    /**
     * Restarts the player when it has sent no message for longer than the messages timer interval,
     * then waits a whole interval again.
     */
    public static void messageTimeout(Context context) {
        PreferencesHelper preferencesHelper = new PreferencesHelper(context);
        long now = System.currentTimeMillis();
        if (now - preferencesHelper.getSetTimeForMessage() > preferencesHelper.getMessagesTimerInterval() * 1000L) {
            Log(context, Utils.class.getName(), "Warning: no message from the player for "
                    + preferencesHelper.getMessagesTimerInterval() + " seconds. The player will be restarted.");
            preferencesHelper.setFailedMessagesCounter(preferencesHelper.getFailedMessagesCounter() + 1);
            preferencesHelper.setSetTimeForMessage(now);
            preferencesHelper.savePreferences();
            restartDSAPlayer(context);
        }
    }

    public static void afterRebootTimeout(Context context) {
        if (isAppRunning(context, Globals.DSA_PLAYER_PACKAGE_NAME)) {
            AlarmReceiverForAfterRebootTimeout.getInstance().cancelAlarm(context);
        } else {
            Log(context, Utils.class.getName(), "Player is not running after the reboot. Restarting it.");
            restartDSAPlayer(context);
        }
    }

    /**
     * Address of a backend path for this device.
     */
    private static URL backendUrl(Context context, String path) throws IOException {
        return new URL(serverAddress(context) + path + "?id="
                + URLEncoder.encode(String.valueOf(DeviceMetrics.getAndroidIDShort(context)), "UTF-8"));
    }

    /**
     * Off the main thread, asks the backend for this device's commands, keeps them in
     * CommandsArrayListSingleton and runs each.
     */
    public static void askServerCommands(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Object> commands = CommandsArrayListSingleton.getInstance().getArrayList();
                synchronized (commands) {
                    try {
                        JSONArray answer = new JSONArray(IOUtils.toString(
                                backendUrl(context, Globals.URL_API_PATH + Globals.REST_PATH_CHECK_COMMANDS), "UTF-8"));
                        commands.clear();
                        for (int i = 0; i < answer.length(); i++) {
                            commands.add(answer.getString(i));
                        }
                    } catch (IOException | JSONException e) {
                        Log(context, Utils.class.getName(), "Server commands could not be read: " + e);
                        return;
                    }
                    for (Object command : commands) {
                        Log(context, Utils.class.getName(), "Server command: " + command);
                        if (command.equals(ReceiveMessageService.REBOOT)) {
                            try {
                                doReboot(context);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        } else if (command.equals(ReceiveMessageService.SCREEN_SHOT_OFF_SCOPE)) {
                            new ScreenShoot(context).execute();
                        } else if (command.equals(ReceiveMessageService.INSTALL_UPDATE)) {
                            ReceiveMessageService.update(context, 0);
                            ReceiveMessageService.update(context, 2);
                        } else {
                            Log(context, Utils.class.getName(), "Unknown server command: " + command);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Shows ManagerDialog, which reboots the device by its type.
     */
    public static void doReboot(Context context) throws RemoteException {
        Intent intent = new Intent(context, ManagerDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Off the main thread, writes `logcat -d` into a file under StandbyPlayer/Log and posts it to
     * the backend.
     */
    public static void dumpLogcat(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(Environment.getExternalStorageDirectory() + Globals.SBP_PATH + Globals.LOG_PATH,
                        "logcat_" + System.currentTimeMillis() + ".txt");
                try {
                    Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d"});
                    FileUtils.copyInputStreamToFile(process.getInputStream(), file);

                    HttpURLConnection connection = (HttpURLConnection) backendUrl(context, Globals.REST_PATH_UPLOAD_LOG_FILE).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "text/plain");
                    connection.setDoOutput(true);
                    try (OutputStream output = connection.getOutputStream()) {
                        FileUtils.copyFile(file, output);
                    }
                    Log(context, Utils.class.getName(), "Log file " + file.getName() + " uploaded: HTTP " + connection.getResponseCode());
                } catch (IOException e) {
                    Log(context, Utils.class.getName(), "Log file " + file.getName() + " not uploaded: " + e);
                }
            }
        }).start();
    }
}
