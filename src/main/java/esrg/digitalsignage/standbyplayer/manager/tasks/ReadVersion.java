package esrg.digitalsignage.standbyplayer.manager.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import esrg.digitalsignage.standbyplayer.manager.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.io.IOUtils;

/**
 * Reads the revision file at filepathOfRevTxt on the server and hands its text to
 * Utils.checkVersions.
 */
public class ReadVersion extends AsyncTask<String, Integer, String> {
    private final WeakReference<Context> contextWeakReference;
    private final String filepathOfRevTxt;
    private final String nameOfApk;
    private final String locationOfApk;
    private final String packageNameOfApk;
    public ReadVersion(Context context,String filepathOfRevTxt,String nameOfApk, String locationOfApk, String packageNameOfApk) {
        this.contextWeakReference = new WeakReference<>(context);
        this.filepathOfRevTxt = filepathOfRevTxt;
        this.nameOfApk = nameOfApk;
        this.locationOfApk = locationOfApk;
        this.packageNameOfApk = packageNameOfApk;
    }

    @Override
    protected String doInBackground(String... strings) {
        String versionToRet = ""; //the version text read from the revision file
        Context context = contextWeakReference.get();
        URL fileWithVersion = null;

        StringBuilder total_versions = new StringBuilder();
        BufferedReader in = null;
        try {
            fileWithVersion = new URL(Utils.filepathOfRevTxt(context,filepathOfRevTxt)); // url of the revision file
            in = new BufferedReader(new InputStreamReader(fileWithVersion.openStream()));
            String line;
            while ((line = in.readLine()) != null) {
                total_versions.append(line);
                // Lines are joined with no separator, so a file holding "1.2" and "3" on two lines
                // yields "1.23".
                versionToRet = total_versions.toString();
            }
            in.close();
            // On rockchip the check runs here, on the background thread; elsewhere onPostExecute
            // runs it instead, so it runs at most once per task.
            if (Build.MANUFACTURER.contains("rockchip")) {
                //if not rockchip do it after postExecute
                Utils.Log(context, getClass().getName(), "checkVersion called");
                Utils.checkVersions(context,versionToRet,locationOfApk,nameOfApk, packageNameOfApk);
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(in);
        }

        // Empty if the URL is malformed or the read fails. Rockchip then skips the check, while
        // other devices still call checkVersions with "".
        return versionToRet;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        Context context = contextWeakReference.get();
        if (!Build.MANUFACTURER.contains("rockchip")) {
            //do this after postExecute if not rockchip
            //The objective is get the version only after the asynctask that reads it from the server is completed.
            Utils.Log(context, getClass().getName(), "checkVersion called");
            Utils.checkVersions(context,s,locationOfApk,nameOfApk, packageNameOfApk);
        }
    }
}
