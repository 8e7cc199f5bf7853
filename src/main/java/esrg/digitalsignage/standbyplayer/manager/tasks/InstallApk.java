/*
 * Installs a named APK on a background thread from the storage directory saved in preferences,
 * then hands the result text to an optional listener. The constructor reads the path, and
 * doInBackground runs Installer.installApk. onPostExecute then runs on the main thread and first
 * calls Utils.restartDSARemote when the name contains "DSArdp".
 */
package esrg.digitalsignage.standbyplayer.manager.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;

import esrg.digitalsignage.standbyplayer.manager.Installer;
import esrg.digitalsignage.standbyplayer.manager.PreferencesHelper;
import esrg.digitalsignage.standbyplayer.manager.Utils;

import java.lang.ref.WeakReference;

public class InstallApk extends AsyncTask<String, Integer, String> {
    /**
     * Weak so the task does not keep the context alive; if the context has been collected, get()
     * yields null and that null is passed on to Utils and Installer.
     */
    private final WeakReference<Context> contextWeakReference;
    String path;
    OnTaskCompleted listener;
    private String apkName;

    public synchronized void setOnTaskCompleted(OnTaskCompleted listener) {
        this.listener = listener;
    }

    public interface OnTaskCompleted {
        void onTaskCompleted(String result) throws RemoteException;
    }

    public InstallApk(Context context, String apkName) {
        contextWeakReference = new WeakReference<>(context);
        PreferencesHelper preferencesHelper = new PreferencesHelper(context);
        path = preferencesHelper.getPrefPath();
        this.apkName = apkName;
        Utils.Log(context, context.getClass().getName(), "Expected path: " + path + "/" + this.apkName);
        Log.i("MSG", "Expected path: " + path + "/" + this.apkName);
    }

    @Override
    protected String doInBackground(String... urls) {
        // Stays empty when installApk throws, so the listener receives "" on failure.
        String apkFileName = "";
        Context context = contextWeakReference.get();

        if (apkName.contains("DSAPlayer")){
            Utils.broadcastNewMessage(context, "Updating " + apkName);
        }

        try {
            Installer installer = new Installer();
            apkFileName = String.valueOf(installer.installApk(context, path, apkName));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return apkFileName;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        if(apkName.contains("DSArdp")) {
            Utils.restartDSARemote(contextWeakReference.get());
        }
        // Set through setOnTaskCompleted; a RemoteException from the callback is only logged, so a
        // failed remote notification does not end the task.
        if (listener != null) {
            try {
                listener.onTaskCompleted(s);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
