/*
 * Downloads one APK from a URL into the preferences path directory as an AsyncTask. doInBackground
 * streams the file to disk, onProgressUpdate broadcasts percentages, and onPostExecute hands the
 * result to every registered listener. That result is the URL on success or "fail" on any
 * exception. The context is held weakly; if it has been collected, the task skips the download and
 * reports an empty string.
 */
package esrg.digitalsignage.standbyplayer.manager.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import esrg.digitalsignage.standbyplayer.manager.PreferencesHelper;
import esrg.digitalsignage.standbyplayer.manager.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class DownloadApk extends AsyncTask<String, Integer, String> {

    private final List<DownloadFileListener> listeners = new ArrayList<DownloadFileListener>();
    /**
     * Weak so a pending download does not keep its context alive; each callback that uses it
     * checks for null first.
     */
    private final WeakReference<Context> contextR;
    private final File baseDir;
    private final String apkName;

    public DownloadApk(Context contextParam,String apkName) {
        this.contextR = new WeakReference<Context>(contextParam);
        this.apkName = apkName;
        PreferencesHelper helper = new PreferencesHelper(contextParam);
        // The target directory is created up front so doInBackground can open its output file
        // directly.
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

    /**
     * Called from onPostExecute on the UI thread; synchronized with setDownloadFileEvent so the
     * list is not changed mid-iteration from another thread.
     */
    private synchronized void fireDownloadResponseEvent(String output) {
        for(DownloadFileListener fnl : listeners) {
            fnl.onDownloadFileEvent(output);
        }
    }

    @Override
    protected String doInBackground(String... params) {

        String output = "";
        final Context context = contextR.get();

        if(context!=null){
            Utils.Log(context, context.getClass().getName(), "URL " + params[0]);

            if (apkName.contains("DSAPlayer") || apkName.contains("Player")) {
                Utils.broadcastNewMessage(context,"Downloading " + apkName);
            }

            InputStream input = null;
            OutputStream fileOutput = null;
            try {
                URL url = new URL(params[0]);
                URLConnection connection = url.openConnection();
                // The connection is used only to read the content length; the body is fetched
                // through url.openStream(), which opens a separate connection.
                connection.connect();

                // this will be useful so that you can show a typical 0-100% progress bar
                int fileLength = connection.getContentLength();
                //getting file length
                // download the file
                input = new BufferedInputStream(url.openStream(), 8192);

                File file;

                // Saved as baseDir/apkName; FileOutputStream truncates any earlier file of that
                // name.
                file = new File(baseDir, apkName);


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
                    // Publishes whenever the percent's remainder modulo 5 differs from the last
                    // published remainder. Starting from 0, reaching 3% (remainder 3) publishes,
                    // 8% (remainder 3) does not, and 10% (remainder 0) does.
                    if( fileLength > 0 && percentCurrent != percentOnCallback % 5) {
                        publishProgress((int) (total * 100 / fileLength));
                        percentCurrent = percentOnCallback % 5;
                    }

                    fileOutput.write(data, 0, count);
                }

                fileOutput.flush();
                fileOutput.close();
                input.close();


                if (apkName.contains("DSAPlayer") || apkName.contains("DSAManager") || apkName.contains("Player")) {
                    Utils.broadcastNewMessage(context,"Download complete!");
                    Utils.Log(context, context.getClass().getName(), "Download complete");

                }

                // The success result is the URL text, which listeners can tell apart from "fail".
                output = url.toString();

            } catch (Exception e) {
                Utils.Log(context, context.getClass().getName(), "Download failed: " + e.getMessage() + e.getCause());
                output = "fail";
            } finally {
                // Closes whatever the try block left open when an exception skipped the explicit
                // closes.
                IOUtils.closeQuietly(input);
                IOUtils.closeQuietly(fileOutput);
            }


        }



        return output;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        final Context context = contextR.get();
        super.onProgressUpdate(values);
        // setting progress percentage

        final String message = "Downloading... " + values[0] + "%";

        // Only names containing "Player" show progress; other downloads run without progress
        // messages.
        if (apkName.contains("Player") && context != null) {
            Utils.broadcastNewMessage(context, message);
        }

    }

    @Override
    protected void onPostExecute(String output) {
        final Context context = contextR.get();
        super.onPostExecute(output);
        // Listeners are notified before the failure handling below, whatever the outcome.
        fireDownloadResponseEvent(output);
        // A context that has been collected since gets no failure message.
        if (output.equals("fail") && context != null) {
            Utils.Log(context, context.getClass().getName(), "Failed to download " + apkName);
            if (apkName.contains("DSAPlayer"))
                Utils.broadcastNewMessage(context,"Failed to download  item!");

            // Runs after the failure is logged, for every APK name, not only player ones.
            Utils.startApplication(context);
        }
    }

    public interface DownloadFileListener {
        public void onDownloadFileEvent(String output);
    }

}
