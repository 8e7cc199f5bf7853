/*
 * Runs MainActivity with the manufacturer set through ShadowBuild and the device-owner service's
 * bind intent resolved to a SonyService object, which records each call it gets. Reboot and
 * power-saving requests reach it through MainActivity's event bus subscriber, the keep-alive limit
 * through ManagerDialog, and the settings reboot button through its own binding. setUp and
 * tearDown bracket each test with a resumed and then destroyed MainActivity.
 */
package esrg.digitalsignage.standbyplayer.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import esrg.digitalsignage.standbyplayer.manager.eventbus.AidlServiceEvent;
import esrg.digitalsignage.standbyplayer.manager.services.AIDLMessageService;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import stubs.SonyService;

/**
 * Sony screens: commands reach the device-owner service stand-in through MainActivity's
 * subscriber, and the settings screen's own binding.
 */
@RunWith(RobolectricTestRunner.class)
public class SonyTest {

    private final SonyService sony = new SonyService();
    /**
     * Created and resumed in setUp and destroyed in tearDown, so each test starts from a resumed
     * MainActivity.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // A new default bus, without the MainActivity subscribers that other tests left started.
        Device.clearStatic(EventBus.class, "defaultInstance");
        ShadowBuild.setManufacturer("Sony");
        // Robolectric resolves bindService for this intent to the given component and hands back
        // the recording service as its binder.
        shadowOf(Device.app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.example.sony.deviceownerapp.SignageService").setPackage("com.example.sony.deviceownerapp"),
                new ComponentName("com.example.sony.deviceownerapp", "SignageService"), sony);
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
    }

    @Test
    public void keepAliveLimitRebootsTheSonyScreen() {
        // The dialog covers MainActivity, which stops.
        main.pause().stop();
        Robolectric.buildActivity(ManagerDialog.class).create();

        assertTrue(Device.waitFor(() -> sony.calls().contains("rebootSystem")));
        // Brings MainActivity back to resumed so tearDown's pause, stop and destroy follow a valid
        // lifecycle order.
        main.start().resume();
    }

    @Test
    public void playerRebootAndPowerSavingEventsReachTheSonyService() throws Exception {
        IRemoteMessage.Stub.asInterface(Robolectric.buildService(AIDLMessageService.class).create().get()
                .onBind(new Intent())).setMessage("reboot");
        // Each call is awaited before the next event is posted, so the recorded order matches the
        // order sent.
        assertTrue(Device.waitFor(() -> sony.calls().size() == 1));

        EventBus.getDefault().post(new AidlServiceEvent("powerSavingOn"));
        assertTrue(Device.waitFor(() -> sony.calls().size() == 2));
        EventBus.getDefault().post(new AidlServiceEvent("powerSavingOff"));
        assertTrue(Device.waitFor(() -> sony.calls().size() == 3));

        // Power saving on and off are expected as setPictureBrightness calls with 0 and 100.
        assertEquals("[rebootSystem, setPictureBrightness standard 0, setPictureBrightness standard 100]", sony.calls().toString());
    }

    @Test
    public void settingsRebootButtonCallsItsBoundSonyService() {
        main.get().findViewById(R.id.buttonSettings).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        main.get().findViewById(R.id.buttonReboot).performClick();

        // Checked straight after the click, with no confirmation dialog, looper idle or wait, so
        // the call must happen during the click itself.
        assertEquals("[rebootSystem]", sony.calls().toString());
    }
}
