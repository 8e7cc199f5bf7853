package esrg.digitalsignage.standbyplayer.manager;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubs.BackendServer;

/**
 * Test helpers: the host device around the app (installed and running packages, the device shell
 * stand-ins' record, files on external storage) and waiting for the app's background work.
 */
final class Device {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs a package with a launcher activity, as the player or the remote desktop. */
    static void install(String packageName, String versionName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app().getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".Launcher";
        launcher.activityInfo.applicationInfo = info.applicationInfo;
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), launcher);
    }

    /** Sets the running processes, the manager's own in the foreground. */
    static void running(String... packageNames) {
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        for (String name : packageNames) {
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(name, 1, null);
            process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            processes.add(process);
        }
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
    }

    /** The packages launched since the last call, in order. */
    static List<String> launched() {
        List<String> packages = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            packages.add(intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction());
        }
        return packages;
    }

    /** Stores the path for downloads as MainActivity's first start does. */
    static void storePath() {
        PreferencesHelper prefs = new PreferencesHelper(app());
        prefs.setPrefPath(storage("StandbyPlayer").getPath());
        prefs.savePreferences();
    }

    /** Forgets a class's static instance, as a new process of the app does. */
    static void clearStatic(Class<?> type, String field) throws ReflectiveOperationException {
        Field instance = type.getDeclaredField(field);
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Starts the backend stand-in on the folder and points the app's server address at it. */
    static BackendServer backend(File folder) throws IOException {
        BackendServer backend = new BackendServer(0, folder);
        app().getSharedPreferences(Globals.SERVER_PREFERENCE, Context.MODE_PRIVATE).edit()
                .putString(Globals.SERVER_PREFERENCE_ADDRESS_FIELD, backend.address()).commit();
        return backend;
    }

    static File storage(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    static void write(String path, String text) throws IOException {
        File file = storage(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** The file log, StandbyPlayer/Log/log.txt. */
    static String log() {
        return read(storage("StandbyPlayer/Log/log.txt"));
    }

    /** What the device shell stand-ins of stubs/bin were asked. */
    static String shell() {
        return read(new File(System.getenv("DEVICE_SHELL_LOG")));
    }

    static void clearShell() {
        new File(System.getenv("DEVICE_SHELL_LOG")).delete();
    }

    /** Runs the main looper until the condition holds, at most 60 s. */
    static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
