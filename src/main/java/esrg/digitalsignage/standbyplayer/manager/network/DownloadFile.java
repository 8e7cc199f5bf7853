/*
 * Downloads one or more URLs in sequence on an AsyncTask into the preferences directory. The first
 * URL is saved under the manager APK name and every other URL under the player APK name. Progress
 * and completion notices are broadcast through Utils, and onPostExecute passes a single result
 * string to every registered listener.
 */
package esrg.digitalsignage.standbyplayer.manager.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import esrg.digitalsignage.standbyplayer.manager.Globals;
import esrg.digitalsignage.standbyplayer.manager.PreferencesHelper;
import esrg.digitalsignage.standbyplayer.manager.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Download media an perform events
 */
public class DownloadFile extends AsyncTask<String, Integer, String> {

    private final List<DownloadFileListener> listeners = new ArrayList<DownloadFileListener>();
    /**
     * Held strongly and used from both the worker and UI threads for broadcasts and logging.
     */
    private final Context context;
    private final File baseDir;

    public DownloadFile(Context context) {
        this.context = context;
        PreferencesHelper helper = new PreferencesHelper(context);
        this.baseDir = new File(helper.getPrefPath());
        if (!baseDir.exists()) {
            if (baseDir.mkdirs())
                Log.i("WriteToLog", "Base dir. exists");
        } else {
            Log.i("WriteToLog", "Base dir. exists");
        }
    }

    public synchronized void setDownloadFileEvent(DownloadFileListener fnl) {
        listeners.add(fnl);
    }

    private synchronized void fireDownloadResponseEvent(String output) {
        for(DownloadFileListener fnl : listeners) {
            fnl.onDownloadFileEvent(output);
        }
    }

    @Override
    protected String doInBackground(String... params) {

        /**Download endpoints*/
        String output = "";

        // Broadcast once before the loop, even when params is empty, in which case the result
        // stays the empty string.
        Utils.broadcastNewMessage(context,"Downloading   Player.apk and Manager.apk");


        for (int i = 0; i < params.length; i++) {
            InputStream input = null;
            OutputStream fileOutput = null;
            try {
                URL url = new URL(params[i]);
                URLConnection connection = url.openConnection();
                connection.connect();

                // this will be useful so that you can show a typical 0-100% progress bar
                int fileLength = connection.getContentLength();
                //getting file length
                // download the file
                input = new BufferedInputStream(url.openStream(), 8192);

                File file;

                // URLs are matched by value: with params {a, b}, a goes to the manager file and b
                // to the player file. A later URL equal to the first would also overwrite the
                // manager file, and a third distinct URL overwrites the player file again.
                if (params[i].equals(params[0])) {
                    file = new File(baseDir, Globals.MANAGER_APK_NAME);
                } else {
                    file = new File(baseDir, Globals.PLAYER_APK_NAME);
                }
                // Output stream
                fileOutput = new FileOutputStream(file);

                byte data[] = new byte[1024];

                long total = 0;
                int count;

                int percentCurrent = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    int percentOnCallback = (int) (total * 100 / fileLength);
                    // Same remainder-modulo-5 throttle as DownloadApk: a publish happens when
                    // percent % 5 changes, and percentCurrent restarts at 0 for each file.
                    if( fileLength > 0 && percentCurrent != percentOnCallback % 5) {
                        publishProgress((int) (total * 100 / fileLength));
                        percentCurrent = percentOnCallback % 5;
                    }

                    fileOutput.write(data, 0, count);
                }

                fileOutput.flush();
                fileOutput.close();
                input.close();

                // Sent once per file, so two successful downloads broadcast it twice.
                Utils.broadcastNewMessage(context,"Download complete!");


                // One failed file keeps the whole result "fail".
                if (!output.equals("fail"))
                    output = url.toString();

            } catch (Exception e) {
                Utils.Log(context, context.getClass().getName(), "Download failed: " + e.getMessage() + e.getCause());
                // The loop goes on to the next URL after a failure; only the result string is
                // affected.
                output = "fail";
            } finally {
                IOUtils.closeQuietly(input);
                IOUtils.closeQuietly(fileOutput);
            }
        }

        return output;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // setting progress percentage

        final String message = "Downloading... " + values[0] + "%";

        // Broadcast for every published value, with no filter on file name.
        Utils.broadcastNewMessage(context,message);

    }

    @Override
    protected void onPostExecute(String output) {
        super.onPostExecute(output);
        // Listeners receive the last successful URL, "fail", or the empty string when no URLs were
        // given.
        fireDownloadResponseEvent(output);
        if (output.equals("fail")) {
            Utils.broadcastNewMessage(context,"Failed to download media item!");
        }
    }


    public interface DownloadFileListener {
        public void onDownloadFileEvent(String output);
    }



}
