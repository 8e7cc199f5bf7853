/*
 * Appends one timestamped line to log.txt in a folder under external storage, as an AsyncTask.
 * onPreExecute runs first on the calling thread, capturing the time and creating the folder and
 * file if missing. doInBackground then writes params[0] as the tag and params[1] as the message,
 * so execute needs at least two strings.
 */
package esrg.digitalsignage.standbyplayer.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class WriteToLog extends AsyncTask<String, String, String> {

    private Context context;

    private File logFile;
    /**
     * Set in onPreExecute, so the written time is when the task started, not when the line was
     * written.
     */
    private Calendar calendar;

    public WriteToLog (Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // get calendar
        calendar = new GregorianCalendar(TimeZone.getDefault());
        // create folder
        File root = new File(Environment.getExternalStorageDirectory()
                + Globals.SBP_PATH + Globals.LOG_PATH);


        // if the folder StandbyPlayer/Log doesn't exist then create it.
        boolean success = root.exists();
        // mkdirs also creates any missing parent folders; the log line only records that the
        // folder exists.
        if (!success) {
            success = root.mkdirs();
        }
        if (success) {
            Log.i("WriteToLog", "StandbyPlayer dir. exists");
        }

        // create log.txt
        logFile = new File(root, "log.txt");
        success = logFile.exists();
        // A failed createNewFile is only printed; doInBackground still tries to open the file.
        if (!success) {
            try {
                success = logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (success) {
            Log.i("WriteToLog", "StandbyPlayer dir. exists");
        }

    }

    @Override
    protected String doInBackground(String... params) {

        String TAG = params[0];
        String message = params[1];

        try {
            // The true flag appends, keeping earlier entries; each call adds one line of time,
            // tab, tag, tab, message and newline.
            FileWriter fileWriter = new FileWriter(logFile.getAbsoluteFile(), true);
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write(calendar.getTime().toString() + ":\t" + TAG + ":\t" + message + "\n");
            bufferedWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
