package esrg.digitalsignage.standbyplayer.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import esrg.digitalsignage.standbyplayer.manager.network.DeviceMetrics;
import esrg.digitalsignage.standbyplayer.manager.services.BackgroundServiceForCheckCommands;
import esrg.digitalsignage.standbyplayer.manager.services.CheckCommandsServer;
import esrg.digitalsignage.standbyplayer.manager.singleton.CommandsArrayListSingleton;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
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
 * Commands queued on the backend stand-in, asked for by the command service and the command alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BackendServer backend;

    @Before
    public void setUp() throws IOException {
        backend = Device.backend(folder.getRoot());
        Device.storePath();
        Device.clearShell();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static String commandsRequest() {
        return "GET /dsa/api/playercommands?id=" + DeviceMetrics.getAndroidIDShort(Device.app());
    }

    @Test
    public void commandServiceRunsTheQueuedCommands() {
        backend.setCommands("screen_shoot_off_scope", "reboot", "install_update");

        ServiceController<BackgroundServiceForCheckCommands> service =
                Robolectric.buildService(BackgroundServiceForCheckCommands.class).create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(Device.waitFor(() -> Device.shell().contains("su /system/bin/screencap")));
        assertTrue(Device.waitFor(() -> backend.requests().contains("GET /app/managerRev.txt")
                && backend.requests().contains("GET /app/rdpRev.txt")));
        assertEquals(ManagerDialog.class.getName(), shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(commandsRequest(), backend.requests().get(0));
        assertEquals(Arrays.asList("screen_shoot_off_scope", "reboot", "install_update"),
                CommandsArrayListSingleton.getInstance().getArrayList());
        service.destroy();
    }

    @Test
    public void commandAlarmAsksTheServerEveryInterval() {
        backend.setCommands("screen_shoot_off_scope");
        new CheckCommandsServer().setAlarm(Device.app(), 2);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) Device.app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(2 * 60 * 1000, alarm.getIntervalMs());
        alarms.fireAlarm(alarm);

        assertTrue(Device.waitFor(() -> Device.shell().contains("su /system/bin/screencap")));
    }

    @Test
    public void emptyUnknownAndUnansweredCommandListsRunNothing() {
        backend.setCommands("dance");
        Utils.askServerCommands(Device.app());
        assertTrue(Device.waitFor(() -> Device.log().contains("Unknown server command: dance")));

        backend.setCommands();
        Utils.askServerCommands(Device.app());
        assertTrue(Device.waitFor(() -> backend.requests().size() == 2
                && CommandsArrayListSingleton.getInstance().getArrayList().isEmpty()));

        backend.stop();
        Utils.askServerCommands(Device.app());
        assertTrue(Device.waitFor(() -> Device.log().contains("Server commands could not be read")));

        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Device.shell().contains("su"));
        assertTrue(Device.launched().isEmpty());
    }
}
