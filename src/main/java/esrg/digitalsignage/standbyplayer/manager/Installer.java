package esrg.digitalsignage.standbyplayer.manager;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import esrg.digitalsignage.standbyplayer.manager.services.ReceiveMessageService;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.IOUtils;

public class Installer {
    Process proc;

    /**
     * Runs "pm install -r" on pathApk/name, which replaces an installed package. Returns true only
     * when the process exits with status 0.
     */
    public boolean installApk(final Context context, String pathApk, String name) {
        boolean processSuccess = false;
        proc = null;
        try {
            String path = "pm install -r " + pathApk + "/" + name;

            Log.e("Info Install Command: ", path);

            // if iadea, run prosess with out su
            if(Build.MANUFACTURER.contains("iadea"))
                proc = Runtime.getRuntime().exec(path);
            // The array form passes the whole install command to su as a single -c argument.
            else
                proc = Runtime.getRuntime().exec(new String[]{"su","-c",path});
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("Installer Error: ", e+"");
            Utils.Log(context, context.getClass().getName(),"Error 1: "+e.getCause() + " "+e.getMessage());
        }

        try {
            proc.waitFor();
            if (proc.exitValue() == 0) {
                processSuccess = true;
                Utils.Log(context, context.getClass().getName(),"Process is OK");
            } else {
                System.out.println("Failed to execute the installing command due to the following error(s):");
                Utils.Log(context, context.getClass().getName(),"Failed to execute the installing command due to the following error(s):");
                // The error output is read only after a non-zero exit.
                InputStream err = proc.getErrorStream();
                StringWriter writer = new StringWriter();
                IOUtils.copy(err, writer, "UTF-8");
                String errorString = writer.toString();
                System.out.print(errorString);
                Utils.Log(context, context.getClass().getName(),errorString+"");
                // Waits 10 s on the calling thread. It then calls
                // ReceiveMessageService.update(context, 1) on a Timer thread 10.1 s later, and
                // the Timer's thread ends after it.
                Thread.sleep(10000);
                proc.destroy();
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        ReceiveMessageService.update(context, 1);
                        timer.cancel();
                    }
                }, 10100);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Installer Error: ", e + "");
            Utils.Log(context, context.getClass().getName(),"Installer Error:  "+ e.getCause() + " " + e.getMessage());
        }

        return processSuccess;
    }
}
