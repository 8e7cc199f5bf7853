/*
 * Checks MainActivity's first start under Robolectric and then its settings screen, with device
 * state set up through Device before the activity exists. The reboot time, the installed player
 * version and the settings file prepared first are what the later assertions read back. The start
 * is expected to create the storage folder, start the command-checking service and schedule a
 * repeating alarm. The settings screen is expected to show the versions and the reboot time.
 */
package esrg.digitalsignage.standbyplayer.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.TextView;

import esrg.digitalsignage.standbyplayer.manager.services.BackgroundServiceForCheckCommands;
import esrg.digitalsignage.standbyplayer.manager.services.CheckCommandsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsMainFragmentThenSettingsWithVersionsAndDailyReboot() throws Exception {
        Device.install(Globals.DSA_PLAYER_PACKAGE_NAME, "3.1.0", 150);
        PreferencesHelper prefs = new PreferencesHelper(Device.app());
        prefs.setReboot(true);
        prefs.setRebootHour(3);
        prefs.setRebootMinute(5);
        prefs.savePreferences();
        // The 5 written here is expected back below as a repeat interval of 5 * 60 * 1000 = 300000
        // ms.
        Device.write("StandbyPlayer/Configuration/settings.txt", "5\n");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment);
        assertEquals(Device.storage("StandbyPlayer").getPath(), new PreferencesHelper(activity).getPrefPath());
        assertTrue(Device.storage("StandbyPlayer").isDirectory());
        assertEquals(BackgroundServiceForCheckCommands.class.getName(),
                shadowOf(Device.app()).getNextStartedService().getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(5 * 60 * 1000, alarm.getIntervalMs());
        assertEquals(CheckCommandsServer.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        activity.findViewById(R.id.buttonSettings).performClick();
        // The fragment switch does not happen inside the click, so the test waits until a view of
        // the settings layout exists before reading it.
        Device.waitFor(() -> activity.findViewById(R.id.textViewInstalledVersion) != null);

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment);
        // One back-stack entry means the settings fragment was added on top of MainFragment, so
        // Back returns to the main screen.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("3.1.0 | 1.0 | not installed", ((TextView) activity.findViewById(R.id.textViewInstalledVersion)).getText().toString());
        // Hour 3 and minute 5 are expected zero-padded to two digits each, as 03:05.
        assertEquals("Daily Reboot at 03:05", ((TextView) activity.findViewById(R.id.textViewDailyReboot)).getText().toString());
    }
}
