/*
 * Drives the manager through the messages the player sends, each passed as a string to setMessage
 * on the interface that AIDLMessageService returns from onBind. Each test then checks one effect:
 * stored preferences, alarms read through ShadowAlarmManager, shell commands and launches recorded
 * by Device, or requests seen by a local backend server. Work that finishes off the calling thread
 * is awaited with Device.waitFor rather than checked at once.
 */
package esrg.digitalsignage.standbyplayer.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import esrg.digitalsignage.standbyplayer.manager.services.AIDLMessageService;
import esrg.digitalsignage.standbyplayer.manager.services.AlarmPowerReceiver;
import esrg.digitalsignage.standbyplayer.manager.services.AlarmReceiverForMessageTimeout;
import esrg.digitalsignage.standbyplayer.manager.services.BackgroundServiceForMessageTimeout;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;

import stubs.BackendServer;
import stubs.VestelScreen;

/**
 * The player's messages, sent as the player sends them: through the bound AIDLMessageService.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * Gives Device.backend a fresh folder in each test that starts a server.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private IRemoteMessage player;

    @Before
    public void setUp() {
        // clearShell empties the recorded commands, so a command from one test cannot satisfy a
        // later contains check.
        Device.storePath();
        Device.clearShell();
        // onBind is called by hand instead of through bindService, and the returned binder is
        // wrapped with asInterface.
        player = IRemoteMessage.Stub.asInterface(
                Robolectric.buildService(AIDLMessageService.class).create().get().onBind(new Intent()));
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) Device.app().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Returns the class that the alarm's PendingIntent would start, read from the intent it saved.
     */
    private static String alarmReceiver(ShadowAlarmManager.ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void boundServiceAnswersAndStoresThePushyId() throws Exception {
        assertEquals("hello i am service", player.getMessage());

        // Only the part after the fixed prefix is expected in storage: "PushyIDabc123" keeps
        // "abc123".
        player.setMessage("PushyIDabc123");

        assertEquals("abc123", new PreferencesHelper(Device.app()).getPushyId());
    }

    @Test
    public void screenshotMessageRunsScreencapAsRoot() throws Exception {
        player.setMessage("screen_shoot_off_scope");

        assertTrue(Device.waitFor(() -> Device.shell().contains("su /system/bin/screencap -p /mnt/sdcard/StandbyPlayer/img.png")));
    }

    @Test
    public void rebootMessageRebootsByDeviceType() throws Exception {
        player.setMessage("reboot");
        // With Robolectric's default build values the reboot runs as a root shell command; the
        // manufacturer and model set next make it a command sent to the screen server started
        // below.
        assertTrue(Device.waitFor(() -> Device.shell().contains("su reboot")));

        ShadowBuild.setManufacturer("Vestel");
        ShadowBuild.setModel("17MB400VS");
        VestelScreen screen = new VestelScreen();
        try {
            player.setMessage("reboot");
            assertTrue(Device.waitFor(() -> screen.commands().contains("reboot")));
        } finally {
            // Stopped in finally so the screen server does not outlive a failing assertion.
            screen.stop();
        }
    }

    @Test
    public void installUpdateChecksManagerAndRemoteDesktopVersions() throws Exception {
        BackendServer backend = Device.backend(folder.getRoot());
        try {
            player.setMessage("install_update");

            assertTrue(Device.waitFor(() -> backend.requests().contains("GET /app/managerRev.txt")
                    && backend.requests().contains("GET /app/rdpRev.txt")));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void resultStoresDailyRebootAndSetsOrCancelsItsAlarm() throws Exception {
        // One result object sets a daily reboot at 04:30 and the stored id together.
        player.setMessage("{\"result\":{\"gcm_reg_id\":\"pushy-1\",\"pref_reboot\":1,\"pref_reboot_hour\":4,\"pref_reboot_minute\":30}}");

        PreferencesHelper prefs = new PreferencesHelper(Device.app());
        assertTrue(prefs.isReboot());
        assertEquals(4, prefs.getRebootHour());
        assertEquals(30, prefs.getRebootMinute());
        assertEquals("pushy-1", prefs.getPushyId());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmPowerReceiver.class.getName(), alarmReceiver(alarm));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(4, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // The alarm must fall at 04:30 local time and after now, so once 04:30 has passed today it
        // lies on a later day.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());

        // In a new process, where the alarm was not set.
        Device.clearStatic(AlarmPowerReceiver.class, "alarmPowerReceiver");
        // Turning reboot off must still remove the alarm although the static field holding the
        // receiver was cleared.
        player.setMessage("{\"result\":{\"pref_reboot\":0}}");

        assertFalse(new PreferencesHelper(Device.app()).isReboot());
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void resultSpecialTimesSwitchLogDumpsOrDumpTheLogNow() throws Exception {
        // Some reboot times act as switches: 01:11 is expected to turn log dumps on, 03:03 dumps
        // on boot, 02:22 both off, and 03:33 below to make one dump and upload it at once.
        player.setMessage("{\"result\":{\"pref_reboot\":1,\"pref_reboot_hour\":1,\"pref_reboot_minute\":11}}");
        assertTrue(new PreferencesHelper(Device.app()).isDumpLogs());

        player.setMessage("{\"result\":{\"pref_reboot\":1,\"pref_reboot_hour\":3,\"pref_reboot_minute\":3}}");
        assertTrue(new PreferencesHelper(Device.app()).isDumpLogsOnBoot());

        player.setMessage("{\"result\":{\"pref_reboot\":1,\"pref_reboot_hour\":2,\"pref_reboot_minute\":22}}");
        assertFalse(new PreferencesHelper(Device.app()).isDumpLogs());
        assertFalse(new PreferencesHelper(Device.app()).isDumpLogsOnBoot());

        BackendServer backend = Device.backend(folder.getRoot());
        try {
            player.setMessage("{\"result\":{\"pref_reboot\":1,\"pref_reboot_hour\":3,\"pref_reboot_minute\":33}}");

            assertTrue(Device.waitFor(() -> backend.uploads().size() == 1));
            assertTrue(backend.uploads().get(0).contains("logcat -d"));
            // The dump is also kept under StandbyPlayer/Log as a file named logcat_..., whose text
            // must equal the upload.
            File[] dumps = Device.storage("StandbyPlayer/Log").listFiles((dir, name) -> name.startsWith("logcat_"));
            assertEquals(1, dumps.length);
            assertEquals(backend.uploads().get(0), Device.read(dumps[0]));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void jsonApkPathStoresTheServerAddress() throws Exception {
        player.setMessage("{\"json_apk_path\":{\"apk_path\":\"http://127.0.0.1:8080\"}}");

        // An empty file name is expected to yield the stored address unchanged.
        assertEquals("http://127.0.0.1:8080", Utils.filepathOfRevTxt(Device.app(), ""));
    }

    @Test
    public void watchdogMessagesSetTheAlarmAndStopTheService() throws Exception {
        player.setMessage("start-watchdog");
        // Only the receiver of the next alarm is checked here, not its time.
        assertEquals(AlarmReceiverForMessageTimeout.class.getName(), alarmReceiver(alarms().peekNextScheduledAlarm()));

        player.setMessage("stop-watchdog");
        assertEquals(BackgroundServiceForMessageTimeout.class.getName(),
                shadowOf(Device.app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void falseHeartbeatsAtTheirLimitRebootThroughManagerDialog() throws Exception {
        PreferencesHelper prefs = new PreferencesHelper(Device.app());
        // With 2 stored as the counter, one true heartbeat and four false ones start nothing; the
        // fifth false one starts ManagerDialog.
        prefs.setFalseHeartbeatCounter(2);
        prefs.savePreferences();

        player.setMessage("HeartBeatKeepAlive-true");
        // A true heartbeat is expected to store a time above zero.
        assertTrue(new PreferencesHelper(Device.app()).getSetTimeForMessage() > 0);
        for (int i = 0; i < 4; i++) {
            player.setMessage("HeartBeatKeepAlive-false");
        }
        assertTrue(Device.launched().isEmpty());

        player.setMessage("HeartBeatKeepAlive-false");

        Intent dialog = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(ManagerDialog.class.getName(), dialog.getComponent().getClassName());
        // Creating the dialog from the started intent is what runs su reboot.
        Robolectric.buildActivity(ManagerDialog.class, dialog).create();
        assertTrue(Device.waitFor(() -> Device.shell().contains("su reboot")));
    }

    @Test
    public void serverTimeWithTimeSyncRestartsThePlayerOnlyWhenTheManagerIsInFront() throws Exception {
        Device.install(Globals.DSA_PLAYER_PACKAGE_NAME, "3.1.0", 150);
        // Marks the manager's own package as the one running in front.
        Device.running(Device.app().getPackageName());

        player.setMessage("1700000000000");

        assertTrue(Device.waitFor(() -> Device.log().contains("Warning: Time is changed to server time.")));
        // Device.launched returns and clears the launches so far, so the isEmpty check after the
        // second message sees only what that message caused.
        assertEquals(2, Device.launched().size());

        // With no package in front, the same time message must launch nothing.
        Device.running();
        player.setMessage("1700000000000");
        assertTrue(Device.launched().isEmpty());
    }

    @Test
    public void serverTimeIsSetAsSentInAZoneOtherThanUtc() throws Exception {
        AlarmManager alarmManager = (AlarmManager) Device.app().getSystemService(Context.ALARM_SERVICE);
        // AlarmManager's private mService field is swapped by reflection for a proxy that records
        // each setTime argument and forwards every other call to the real service.
        Field field = AlarmManager.class.getDeclaredField("mService");
        field.setAccessible(true);
        Object service = field.get(alarmManager);
        List<Object> times = new ArrayList<>();
        Class<?> type = Class.forName("android.app.IAlarmManager");
        field.set(alarmManager, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().equals("setTime")) {
                times.add(args[0]);
                return true;
            }
            return method.invoke(service, args);
        }));
        // The default zone is set to one other than UTC, and restored with the real service in
        // finally so later tests see neither change.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            player.setMessage("1700000000000");
        } finally {
            TimeZone.setDefault(zone);
            field.set(alarmManager, service);
        }

        // Exactly one setTime call with the value as sent means no zone offset was added.
        assertEquals("[1700000000000]", times.toString());
    }
}
