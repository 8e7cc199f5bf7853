package esrg.digitalsignage.standbyplayer.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import esrg.digitalsignage.standbyplayer.manager.services.AlarmPowerReceiver;
import esrg.digitalsignage.standbyplayer.manager.services.AlarmReceiverForAfterRebootTimeout;
import esrg.digitalsignage.standbyplayer.manager.services.AlarmReceiverForMessageTimeout;
import esrg.digitalsignage.standbyplayer.manager.services.BackgroundServiceForAfterRebootTimeout;
import esrg.digitalsignage.standbyplayer.manager.services.BackgroundServiceForMessageTimeout;
import esrg.digitalsignage.standbyplayer.manager.services.BootReceiver;
import esrg.digitalsignage.standbyplayer.manager.services.Receiver;
import esrg.digitalsignage.standbyplayer.manager.services.SchedulingPowerService;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.BackendServer;

/**
 * Alarms and what they start: the message watchdog, the daily reboot, the boot path and the
 * after-reboot watchdog.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        Device.storePath();
        Device.clearShell();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) Device.app().getSystemService(Context.ALARM_SERVICE));
    }

    /** The scheduled alarm that goes to the receiver, or null. */
    private static ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires the receiver's alarm and returns the service that it started. */
    private static Intent fire(Class<?> receiver) {
        alarms().fireAlarm(alarmFor(receiver));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(Device.app()).getNextStartedService();
    }

    private static void lastMessageSecondsAgo(int seconds) {
        PreferencesHelper prefs = new PreferencesHelper(Device.app());
        prefs.setSetTimeForMessage(System.currentTimeMillis() - seconds * 1000L);
        prefs.savePreferences();
    }

    @Test
    public void messageWatchdogRestartsASilentPlayer() {
        Device.install(Globals.DSA_PLAYER_PACKAGE_NAME, "3.1.0", 150);
        lastMessageSecondsAgo(100);

        Utils.startWatchDog(Device.app());
        Intent service = fire(AlarmReceiverForMessageTimeout.class);
        assertEquals(BackgroundServiceForMessageTimeout.class.getName(), service.getComponent().getClassName());
        ServiceController<BackgroundServiceForMessageTimeout> controller =
                Robolectric.buildService(BackgroundServiceForMessageTimeout.class, service).create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));

        assertTrue(Device.waitFor(() -> new PreferencesHelper(Device.app()).getFailedMessagesCounter() == 1));
        controller.destroy();
        assertTrue(Device.waitFor(() -> Device.log().contains("no message from the player for 90 seconds")));
        assertTrue(Device.waitFor(() -> Device.launched().contains(Globals.DSA_PLAYER_PACKAGE_NAME + ".Launcher")));
    }

    @Test
    public void messageTimeoutWaitsAWholeIntervalAfterAMessage() {
        Device.install(Globals.DSA_PLAYER_PACKAGE_NAME, "3.1.0", 150);
        lastMessageSecondsAgo(80);
        Utils.messageTimeout(Device.app());
        assertEquals(0, new PreferencesHelper(Device.app()).getFailedMessagesCounter());

        lastMessageSecondsAgo(91);
        Utils.messageTimeout(Device.app());
        Utils.messageTimeout(Device.app());
        assertEquals(1, new PreferencesHelper(Device.app()).getFailedMessagesCounter());
        assertEquals(1, Device.launched().size());
    }

    @Test
    public void messageWatchdogAlarmCancelsItselfWithoutA3xPlayer() {
        Device.install(Globals.DSA_PLAYER_PACKAGE_NAME, "2.5.0", 140);
        Utils.startWatchDog(Device.app());

        assertNull(fire(AlarmReceiverForMessageTimeout.class));
        assertNull(alarmFor(AlarmReceiverForMessageTimeout.class));
    }

    @Test
    public void dailyRebootMarksTheRebootAndShowsManagerDialog() {
        PreferencesHelper prefs = new PreferencesHelper(Device.app());
        prefs.setRebootHour(2);
        prefs.setRebootMinute(15);
        prefs.savePreferences();

        AlarmPowerReceiver.getInstance().setAlarm(Device.app());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarmFor(AlarmPowerReceiver.class).triggerAtTime);
        assertEquals(2, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, at.get(Calendar.MINUTE));

        Intent service = fire(AlarmPowerReceiver.class);
        assertEquals(SchedulingPowerService.class.getName(), service.getComponent().getClassName());
        Device.storage("StandbyPlayer").mkdirs();
        Robolectric.buildIntentService(SchedulingPowerService.class, service).create().handleIntent();

        assertEquals("daily reboot: true", Device.read(Device.storage("StandbyPlayer/reboot.txt")));
        assertEquals(ManagerDialog.class.getName(), shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bootStartsWatchdogsRetriesTheUpdateDumpsTheLogAndStartsTheApps() throws Exception {
        Device.install(Globals.DSA_PLAYER_PACKAGE_NAME, "3.1.0", 150);
        Device.install(Globals.DSA_REMOTE_PACKAGE_NAME, "4.0", 40);
        Device.running();
        PreferencesHelper prefs = new PreferencesHelper(Device.app());
        prefs.setReboot(true);
        prefs.setUpdateTo3ForFirstTime(true);
        prefs.setDumpLogsOnBoot(true);
        prefs.savePreferences();
        BackendServer backend = Device.backend(folder.getRoot());
        try {
            new Receiver().onReceive(Device.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));

            assertTrue(new PreferencesHelper(Device.app()).getTimeAtReboot() > 0);
            assertTrue(alarmFor(AlarmReceiverForMessageTimeout.class) != null);
            assertTrue(alarmFor(AlarmReceiverForAfterRebootTimeout.class) != null);
            assertNull(alarmFor(AlarmPowerReceiver.class));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
            assertTrue(alarmFor(AlarmPowerReceiver.class) != null);
            assertTrue(Device.waitFor(() -> backend.requests().contains("GET /app/playerRev.txt")
                    && backend.uploads().size() == 1));

            assertTrue(Device.waitFor(() -> Device.launched().contains(Globals.DSA_REMOTE_PACKAGE_NAME + ".Launcher")));
            assertTrue(Device.waitFor(() -> Device.launched().contains(Globals.DSA_PLAYER_PACKAGE_NAME + ".Launcher")));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void bootReceiverResetsTheDailyRebootOnlyWithThePlayerInstalled() {
        PreferencesHelper prefs = new PreferencesHelper(Device.app());
        prefs.setReboot(true);
        prefs.savePreferences();

        new BootReceiver().onReceive(Device.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(alarmFor(AlarmPowerReceiver.class));
        assertEquals(0, new PreferencesHelper(Device.app()).getTimeAtReboot());

        Device.install(Globals.DSA_PLAYER_PACKAGE_NAME, "3.1.0", 150);
        new BootReceiver().onReceive(Device.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(alarmFor(AlarmPowerReceiver.class) != null);
        assertTrue(new PreferencesHelper(Device.app()).getTimeAtReboot() > 0);
    }

    @Test
    public void afterRebootWatchdogRestartsThePlayerUntilItRuns() throws ReflectiveOperationException {
        Device.install(Globals.DSA_PLAYER_PACKAGE_NAME, "3.1.0", 150);
        Device.running();
        AlarmReceiverForAfterRebootTimeout.getInstance().setAlarm(Device.app());

        Intent service = fire(AlarmReceiverForAfterRebootTimeout.class);
        assertEquals(BackgroundServiceForAfterRebootTimeout.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(BackgroundServiceForAfterRebootTimeout.class, service).create().startCommand(0, 1);
        assertTrue(Device.waitFor(() -> Device.launched().contains(Globals.DSA_PLAYER_PACKAGE_NAME + ".Launcher")));
        assertTrue(alarmFor(AlarmReceiverForAfterRebootTimeout.class) != null);

        Device.running(Globals.DSA_PLAYER_PACKAGE_NAME);
        Device.clearStatic(AlarmReceiverForAfterRebootTimeout.class, "alarmReceiverForAfterRebootTimeout");
        service = fire(AlarmReceiverForAfterRebootTimeout.class);
        Robolectric.buildService(BackgroundServiceForAfterRebootTimeout.class, service).create().startCommand(0, 1);
        assertTrue(Device.waitFor(() -> alarmFor(AlarmReceiverForAfterRebootTimeout.class) == null));
        assertFalse(Device.launched().contains(Globals.DSA_PLAYER_PACKAGE_NAME + ".Launcher"));
    }

    @Test
    public void fileLogAppendsEachLine() {
        Utils.Log(Device.app(), "first", "one");
        Utils.Log(Device.app(), "second", "two");

        assertTrue(Device.waitFor(() -> Device.log().matches("(?s).*:\tfirst:\tone\n.*:\tsecond:\ttwo\n")));
    }
}
