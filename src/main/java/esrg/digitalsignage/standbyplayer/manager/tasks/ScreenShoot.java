package esrg.digitalsignage.standbyplayer.manager.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import esrg.digitalsignage.standbyplayer.manager.MainActivity;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Takes a screenshot to a PNG under /mnt/sdcard/StandbyPlayer through a root shell.
 */
public class ScreenShoot extends AsyncTask<String, Integer, String> {

    private List listeners = new ArrayList();
    Context context;

    //Context in constructor
    public ScreenShoot(Context context) {
        this.context = context;
    }


    public synchronized void setDownloadFileEvent(InstallAppListener listener) {
        listeners.add(listener);
    }


    public synchronized void removeDownloadFileEvent(InstallAppListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners get the screenshot result: empty on success, the exit value or exception text
     * otherwise.
     */
    private synchronized void fireInstallAppEvent(String result) {
        Iterator i = listeners.iterator();
        while (i.hasNext()) {
            ((InstallAppListener) i.next()).onInstallAppEvent(result);
        }
    }

    @Override
    protected String doInBackground(String... str) {

        Log.e("MANAGER SCREENSHOT","STARTING");
        // root is the Process built with su argument, when you want to do something that need root authority you should write the command to the output stream

        String result;
        try {
            Process process = Runtime.getRuntime().exec("su", null, null);
            OutputStream os = process.getOutputStream();
            // The command goes to su's standard input, not its arguments. Closing the stream ends
            // that input, so su can exit and waitFor returns.
            os.write("/system/bin/screencap -p /mnt/sdcard/StandbyPlayer/img.png".getBytes("ASCII"));
            os.flush();
            os.close();
            // An empty result tells listeners that su has exited with status 0; another status or
            // any exception gives its text instead.
            result = process.waitFor() == 0 ? "" : "Exit value " + process.exitValue();
        }

        // Error initiating a ScreenShoot
        catch (Exception e) {
            Log.e(MainActivity.LOG_TAG, "ScreenShot error! " + e.getMessage());
            result = e.toString();
        }

        return result;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        Log.e("MANAGER SCREENSHOT","ENDED");
        fireInstallAppEvent(s);
    }

    public interface InstallAppListener {
        void onInstallAppEvent(String str);
    }
}
