/*
 * Exercises the settings screen reached from MainActivity's settings button: reboot, screenshot
 * and save, plus the input checks on its fields. Each test opens the screen through openSettings
 * and clicks through click, which idles the main looper so fragment changes and dialogs take
 * effect. It then reads back shell commands, launches, files and preferences. Reboot is also
 * driven through the Reboot task directly, with the command chosen from reboot.txt.
 */
package esrg.digitalsignage.standbyplayer.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.SpannedString;
import android.view.View;
import android.widget.EditText;

import esrg.digitalsignage.standbyplayer.manager.tasks.Reboot;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        // Runs before each test: empties the recorded shell commands and installs the player
        // package, whose Launcher launch the save test expects.
        Device.clearShell();
        Device.install(Globals.DSA_PLAYER_PACKAGE_NAME, "3.1.0", 150);
    }

    private void openSettings() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.buttonSettings).performClick();
        // Idling the main looper runs the fragment transaction the click started, so the settings
        // views exist afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        // Discards the launches recorded during start, so later checks see only launches the test
        // caused.
        Device.launched();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean settingsShown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment;
    }

    @Test
    public void rebootButtonAsksThenRebootsWithTheConfiguredMechanism() throws IOException {
        Device.write("StandbyPlayer/Configuration/reboot.txt", "1\n");
        openSettings();

        click(R.id.buttonReboot);
        // Until the dialog's positive button is pressed, no root command runs.
        assertFalse(Device.shell().contains("su"));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // reboot.txt holding 1 selects svc power reboot.
        assertTrue(Device.waitFor(() -> Device.shell().contains("su svc power reboot")));
    }

    @Test
    public void rebootMechanismComesFromItsFileOrIsPlainReboot() throws IOException {
        // Each pair maps a reboot.txt value to the command it must produce; with the file deleted
        // the plain su reboot is expected.
        String[][] mechanisms = {{"2", "su am start -a android.intent.action.REBOOT"}, {"3", "su killall zygote"}};
        for (String[] mechanism : mechanisms) {
            Device.write("StandbyPlayer/Configuration/reboot.txt", mechanism[0]);
            new Reboot(Device.app()).execute();
            // Shell commands are not cleared between rounds, so each check only proves that its
            // own command appeared.
            assertTrue(Device.waitFor(() -> Device.shell().contains(mechanism[1])));
        }
        Device.storage("StandbyPlayer/Configuration/reboot.txt").delete();
        new Reboot(Device.app()).execute();
        assertTrue(Device.waitFor(() -> Device.shell().contains("su reboot")));
    }

    @Test
    public void screenshotButtonRunsScreencapAsRoot() {
        openSettings();

        click(R.id.buttonScreenShot);

        assertTrue(Device.waitFor(() -> Device.shell().contains("su /system/bin/screencap -p /mnt/sdcard/StandbyPlayer/img.png")));
    }

    @Test
    public void saveStoresTheHardwareWatchdogInItsFileAndRestartsThePlayer() throws IOException {
        Device.write("StandbyPlayer/Configuration/watchdog.txt", "0");
        openSettings();
        // An existing watchdog.txt makes the hardware watchdog row visible; written as 0, the
        // click below turns it on and the save writes 1.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.allowHardwareWatchdog).getVisibility());

        click(R.id.imageViewAllowHardwareWatchdog);
        click(R.id.buttonSave);

        assertTrue(new PreferencesHelper(activity).isHardwareWatchdogOn());
        assertEquals("1", Utils.getWatchdogConfig());
        // Saving launches the player's Launcher activity and closes settings without showing a
        // dialog.
        assertEquals(Globals.DSA_PLAYER_PACKAGE_NAME + ".Launcher", Device.launched().get(0));
        assertFalse(settingsShown());
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void saveWithoutAWatchdogFileWritesNoneAndKeepsThePlayer() {
        openSettings();

        click(R.id.buttonSave);

        assertFalse(Utils.watchdogFileExist());
        assertTrue(Device.launched().isEmpty());
        assertFalse(settingsShown());
    }

    @Test
    public void messagesTimeoutOutsideFortyFiveToNinetyNineShowsTheRangeDialogAndIsNotStored() {
        openSettings();
        EditText timeout = activity.findViewById(R.id.inputMessagesTimeout);
        int stored = new PreferencesHelper(activity).getMessagesTimerInterval();

        // 44 and 100 lie just outside 45 to 99, and empty text is refused too; each shows the
        // range dialog, leaves the stored interval as it was and keeps settings open.
        for (String value : new String[]{"44", "100", ""}) {
            timeout.setText(value);
            click(R.id.buttonSave);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals("Watchdog Timeout cannot be less than 45 seconds or greater than 99 seconds.",
                    shadowOf(dialog).getMessage().toString());
            dialog.dismiss();
            assertEquals(stored, new PreferencesHelper(activity).getMessagesTimerInterval());
            assertTrue(settingsShown());
        }

        // An emptied heartbeat count keeps the stored one.
        click(R.id.imageViewFalseHeartbeatCounter);
        ((EditText) activity.findViewById(R.id.inputFalseHeartbeatCounter)).setText("");
        timeout.setText("99");
        click(R.id.buttonSave);
        // The three dialogs are the refused saves above; the valid save of 99 adds none.
        assertEquals(3, ShadowDialog.getShownDialogs().size());
        PreferencesHelper prefs = new PreferencesHelper(activity);
        assertEquals(99, prefs.getMessagesTimerInterval());
        // The stored count is expected to equal FALSE_HEARTBEAT_LOWEST_COUNT.
        assertEquals(Globals.FALSE_HEARTBEAT_LOWEST_COUNT.intValue(), prefs.getFalseHeartbeatCounter());
        assertFalse(settingsShown());
    }

    @Test
    public void minMaxFilterChecksTheTextAsEdited() {
        // Allows 1 to 20; under InputFilter's contract, null keeps an edit and an empty string
        // drops it.
        InputFilterMinMax filter = new InputFilterMinMax(1, 20);
        // "2" typed before "1" makes 21.
        assertEquals("", filter.filter("2", 0, 1, new SpannedString("1"), 0, 0).toString());
        // "2" typed over the selected "11" makes 2.
        assertNull(filter.filter("2", 0, 1, new SpannedString("11"), 0, 2));
    }
}
