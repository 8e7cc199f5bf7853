package esrg.digitalsignage.standbyplayer.manager;

import android.app.Activity;
import android.os.Bundle;

import esrg.digitalsignage.standbyplayer.manager.eventbus.AidlServiceEvent;
import esrg.digitalsignage.standbyplayer.manager.tasks.Reboot;

import org.greenrobot.eventbus.EventBus;


/**
 * Shown when the keep-alive failures reach their limit. Reboots through the command path that
 * matches the device type.
 */
public class ManagerDialog extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check if player is false heartbeat count on limit, and reboot the device.
        Utils.Log(getApplicationContext(), this.getClass().getName(),"Warning: Player will be rebooted because Keep Alive fails have reached their counting limit.");
        // get vestel, sony, etc bool

        if (SettingsFragment.isVestelDevice())
            SettingsFragment.commandVestel("reboot");
        else if (Utils.isSonyDevice()){
            // Sony devices reboot through MainActivity, which receives this event from its creation
            // until it is destroyed.
            EventBus.getDefault().post(new AidlServiceEvent("rebootSystem"));
        } else
             new Reboot(getApplicationContext()).execute();
    }

}
