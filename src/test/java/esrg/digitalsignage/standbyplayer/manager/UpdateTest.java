/*
 * Covers downloading and installing the player, the manager and the remote-desktop package. These
 * are driven by the settings buttons, ReceiveMessageService.update, the InstallApk and
 * DownloadFile tasks and the package-replaced broadcast. A local BackendServer serves files the
 * tests write into a temporary folder and records each request, while Device records shell
 * commands, launches and log lines. Results come from background work, so checks wait with
 * Device.waitFor.
 */
package esrg.digitalsignage.standbyplayer.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import esrg.digitalsignage.standbyplayer.manager.network.DownloadFile;
import esrg.digitalsignage.standbyplayer.manager.services.ReceiveMessageService;
import esrg.digitalsignage.standbyplayer.manager.services.Receiver;
import esrg.digitalsignage.standbyplayer.manager.tasks.InstallApk;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import stubs.BackendServer;
import stubs.VestelScreen;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BackendServer backend;

    @Before
    public void setUp() throws IOException {
        // A new server per test, on that test's own folder, stopped in tearDown.
        backend = Device.backend(folder.getRoot());
        Device.storePath();
        Device.clearShell();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Writes a file for the server to hand out; the tests expect a file written under a given name
     * to be fetched at /app/ plus that name.
     */
    private void serve(String name, String text) throws IOException {
        Files.write(new File(folder.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private MainActivity openSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.buttonSettings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The install command as expected without su; callers add "su " where a root run is expected.
     */
    private static String installCommand(String apkName) {
        return "pm install -r " + Device.storage("StandbyPlayer/" + apkName);
    }

    @Test
    public void installPlayerButtonDownloadsAndInstallsThePlayer() throws IOException {
        serve("Player.apk", "player apk");
        MainActivity activity = openSettings();

        activity.findViewById(R.id.buttonInstallPlayer).performClick();

        // The download is saved as StandbyPlayer/Player.apk and then installed from there through
        // su.
        assertTrue(Device.waitFor(() -> Device.shell().contains("su " + installCommand("Player.apk"))));
        assertEquals("player apk", Device.read(Device.storage("StandbyPlayer/Player.apk")));
        assertTrue(Device.waitFor(() -> Device.log().contains("Process is OK")));
        TextView status = activity.findViewById(R.id.textViewStatus);
        assertEquals("Download complete!", status.getText().toString());
    }

    @Test
    public void updateButtonInstallsANewerManagerAndTheRemoteDesktop() throws IOException {
        // managerRev.txt names 1.1, above the installed 1.0, so the manager is fetched and
        // installed, and the remote-desktop package is installed too.
        serve("managerRev.txt", "1.1");
        serve("Manager.apk", "manager apk");
        serve("DSArdp.apk", "remote desktop apk");
        MainActivity activity = openSettings();

        activity.findViewById(R.id.buttonUpdate).performClick();

        assertTrue(Device.waitFor(() -> Device.shell().contains(installCommand("Manager.apk"))
                && Device.shell().contains(installCommand("DSArdp.apk"))));
    }

    @Test
    public void revisionFileEqualToTheInstalledVersionOrUnreadableDownloadsNothing() throws IOException {
        serve("managerRev.txt", "1.0");
        ReceiveMessageService.update(Device.app(), 0);
        // With managerRev.txt equal to the installed 1.0 and no playerRev.txt served, neither call
        // may fetch an .apk; the player line logs an empty server version.
        ReceiveMessageService.update(Device.app(), 1);

        assertTrue(Device.waitFor(() -> Device.log().contains("Manager.apk installed: 1.0 | on server: 1.0")
                && Device.log().contains("Player.apk installed: not installed | on server: ")));
        // The request list is the failure message, so a failing run shows what was fetched.
        assertFalse(backend.requests().toString(), backend.requests().toString().contains(".apk"));
    }

    @Test
    public void vestelScreenGetsUpgradeCommandsInsteadOfDownloads() throws IOException {
        ShadowBuild.setManufacturer("Vestel");
        ShadowBuild.setModel("17MB400VS");
        VestelScreen screen = new VestelScreen();
        try {
            MainActivity activity = openSettings();
            activity.findViewById(R.id.buttonInstallPlayer).performClick();
            // Both buttons are expected to send one UPGRADEAPK command each to the screen server,
            // pointing at the backend's /app/ path, and to make no HTTP request of their own.
            activity.findViewById(R.id.buttonUpdate).performClick();

            assertTrue(Device.waitFor(() -> screen.commands().size() == 2));
            assertTrue(screen.commands().contains("UPGRADEAPK " + backend.address() + "/app/Player.apk"));
            assertTrue(screen.commands().contains("UPGRADEAPK " + backend.address() + "/app/Manager.apk"));
            assertTrue(backend.requests().isEmpty());
        } finally {
            screen.stop();
        }
    }

    @Test
    public void failedDownloadIsLoggedAndThePlayerLaunchedAgain() {
        Device.install(Globals.DSA_PLAYER_PACKAGE_NAME, "2.5.0", 140);
        MainActivity activity = openSettings();
        // Discards launches from start, so get(0) below is the launch caused by the failed
        // download.
        Device.launched();

        activity.findViewById(R.id.buttonInstallPlayer).performClick();

        assertTrue(Device.waitFor(() -> Device.log().contains("Failed to download Player.apk")));
        assertEquals(Globals.DSA_PLAYER_PACKAGE_NAME + ".Launcher", Device.launched().get(0));
        // Player.apk is never served, so the download fails and no install runs.
        assertFalse(Device.shell().contains("pm install"));
    }

    @Test
    public void failedInstallRetriesThePlayerUpdate() {
        // Missing.apk does not exist in storage, so the install fails, and the failure is expected
        // to lead to a fresh request for playerRev.txt.
        new InstallApk(Device.app(), "Missing.apk").execute();

        assertTrue(Device.waitFor(() -> Device.log().contains("INSTALL_FAILED_INVALID_URI")));
        assertTrue(Device.waitFor(() -> backend.requests().contains("GET /app/playerRev.txt")));
    }

    @Test
    public void installTaskReportsItsResultToItsListener() throws IOException {
        Device.write("StandbyPlayer/Player.apk", "player apk");
        List<String> results = new ArrayList<>();
        InstallApk task = new InstallApk(Device.app(), "Player.apk");
        task.setOnTaskCompleted(results::add);
        task.execute();

        // The listener is expected to get exactly one result, true, once the install ends.
        assertTrue(Device.waitFor(() -> results.toString().equals("[true]")));
    }

    @Test
    public void iadeaInstallsWithPmAloneWithoutSu() throws IOException {
        ShadowBuild.setManufacturer("iadea");
        Device.write("StandbyPlayer/Player.apk", "player apk");

        new InstallApk(Device.app(), "Player.apk").execute();

        assertTrue(Device.waitFor(() -> Device.log().contains("Process is OK")));
        assertTrue(Device.shell().contains(installCommand("Player.apk")));
        // With this manufacturer set, the same install command runs without su.
        assertFalse(Device.shell().contains("su "));
    }

    @Test
    public void downloadOfSeveralFilesFailsWhenOneFails() throws IOException {
        serve("Player.apk", "player apk");
        List<String> results = new ArrayList<>();
        DownloadFile download = new DownloadFile(Device.app());
        download.setDownloadFileEvent(results::add);

        // Manager.apk is not served, so one failed file makes the whole download report a single
        // fail even though Player.apk exists.
        download.execute(backend.address() + "/app/Manager.apk", backend.address() + "/app/Player.apk");

        assertTrue(Device.waitFor(() -> !results.isEmpty()));
        assertEquals("[fail]", results.toString());
    }

    @Test
    public void replacedManagerUpdatesAnOlderPlayerAndTheRemoteDesktop() throws IOException {
        // The installed player 2.5.0 is the older version the broadcast must update; rdpRev.txt
        // and both .apk files are served for the installs expected below.
        Device.install(Globals.DSA_PLAYER_PACKAGE_NAME, "2.5.0", 140);
        serve("rdpRev.txt", "4.0");
        serve("DSArdp.apk", "remote desktop apk");
        serve("Player.apk", "player apk");

        // Calls the receiver directly with the package-replaced action that the system broadcasts
        // after the manager itself is replaced.
        new Receiver().onReceive(Device.app(), new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));

        assertTrue(Device.waitFor(() -> Device.shell().contains(installCommand("Player.apk"))
                && Device.shell().contains(installCommand("DSArdp.apk"))));
        assertTrue(new PreferencesHelper(Device.app()).isUpdateTo3ForFirstTime());
    }
}
