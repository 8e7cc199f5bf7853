/*
 * Reboots the device on a background thread by running one of four commands through su, chosen by
 * the code that Utils.readRebootCommands returns. It then passes the command's output or error
 * text to every registered RebootListener on the main thread. Registering, removing and firing
 * listeners share the object's lock, and only listeners present when onPostExecute runs are
 * notified.
 */
package esrg.digitalsignage.standbyplayer.manager.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import esrg.digitalsignage.standbyplayer.manager.MainActivity;
import esrg.digitalsignage.standbyplayer.manager.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Reboot extends AsyncTask<String, Integer, String> {
    /**
     * Raw list holding RebootListener objects; fireRebootEvent casts each element back.
     */
    private List listeners = new ArrayList();
    Context context;

    public Reboot(Context context) {
        this.context = context;
    }


    public synchronized void setRebootEvent(RebootListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeRebootEvent(RebootListener listener) {
        listeners.remove(listener);
    }

    private synchronized void fireRebootEvent(String result) {
        Iterator i = listeners.iterator();
        while (i.hasNext()) {
            ((RebootListener) i.next()).onRebootEvent(result);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... str) {
        String cmd;
        String mechanism = Utils.readRebootCommands();
        // Codes "1", "2" and "3" pick svc power reboot, the REBOOT intent and killing zygote; any
        // other value, such as "7", falls to plain reboot. This string is only logged.
        switch (mechanism) {
            case "1":
                cmd = "su -c svc power reboot";
                break;
            case "2":
                cmd = "su -c am start -a android.intent.action.REBOOT";
                break;
            case "3":
                cmd = "su -c killall zygote";
                break;
            default:
                cmd = "su -c reboot";
        }
        Utils.Log(context, context.getClass().getName(), "Executed Reboot command: " + cmd);

        String line = "";

        try {
            Runtime runtime = Runtime.getRuntime();
            Process proc;
            // Same mapping as above, but passed as an array so su receives "-c" and the whole
            // command as one argument instead of exec splitting it on spaces.
            switch (mechanism) {
                case "1":
                    proc = runtime.exec(new String[]{"su", "-c", "svc power reboot"});
                    break;
                case "2":
                    proc = runtime.exec(new String[]{"su", "-c", "am start -a android.intent.action.REBOOT"});
                    break;
                case "3":
                    proc = runtime.exec(new String[]{"su", "-c", "killall zygote"});
                    break;
                default:
                    proc = runtime.exec(new String[]{"su", "-c", "reboot"});
            }

            InputStream inputStream = proc.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            StringBuilder log = new StringBuilder();
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            // Reads su's output until the stream ends; lines are joined with no separator, so "a"
            // and "b" become "ab".
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line);
            }

            Log.d(MainActivity.LOG_TAG, log.toString());
            line = log.toString();
        }
        // Error initiating a Reboot
        catch (Exception e) {
            Log.e(MainActivity.LOG_TAG, "Reboot error! " + e.getMessage());
            Utils.Log(context, context.getClass().getName(), "Reboot command ERROR!: " + e.getMessage());
            // On failure the listeners get the exception text instead of command output.
            line = e.toString();
        }

        return line;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        fireRebootEvent(s);
    }

    public interface RebootListener {
        void onRebootEvent(String str);
    }
}
