/*
 * Robolectric tests for the jobs that install and launch helper apps. stage merges extra top-level
 * sections into the job list config, writes it to jobs.json and opens the screen. Each test serves
 * APKs or files over Host and then checks the result rows, the packages installed and the Intents
 * sent. The sections handed on must match the config text exactly, number formatting included.
 */
package ex.dev.tool.eminstaller;

import static ex.dev.tool.eminstaller.StagingTest.config;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import ex.dev.tool.eminstaller.util.PreferenceUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** APPLY_SETTING, APPLY_EMKIOSK, RESTORE_DIRECT_CLONE and APPLY_EMSYNC: helper apps installed and started. */
@RunWith(RobolectricTestRunner.class)
public class HelperAppsTest {
    private final Host host = new Host();

    /**
     * sections must be empty or begin with ",".
     */
    private EmInstallerActivity stage(String sections, String... jobs) throws Exception {
        String list = config(jobs);
        // Drops the closing brace of config(jobs), appends sections and closes again, e.g. {...}
        // becomes {...,"wiress_config":{...}}.
        String cfg = Host.write("jobs.json", list.substring(0, list.length() - 1) + sections + "}");
        return host.open(new Intent().putExtra(EmInstallerActivity.EXTRA_LOCAL_FILE, cfg));
    }

    /**
     * True when the package manager knows the name; NameNotFoundException means it is not
     * installed.
     */
    private boolean installed(String name) {
        try {
            host.app.getPackageManager().getPackageInfo(name, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Test
    public void applySettingInstallsEmkitAgentAndHandsItTheSections() throws Exception {
        String apk = FileAndAppJobsTest.apk("device.apps.emkitagent");
        String base = Host.serve(Collections.singletonMap("/agent.apk", Files.readAllBytes(new File(apk).toPath())));
        // Holds a nested list, an int and "2.50", which must come back character for character.
        String wireless = "{\"bluetooth\":\"Enable\",\"timeout\":30,\"nested\":{\"list\":[1,2.50]}}";
        String scanner = "{\"symbology\":[\"QR\"]}";

        // With no agent installed and no DownloadUrl, the job fails; the download it tried was an
        // https address.
        EmInstallerActivity missing = stage("", "{\"JobType\":\"APPLY_SETTING\",\"ExtraStr\":[\"Disable\"]}");
        assertEquals(Arrays.asList("APPLY_SETTING |  | Fail | red"), Host.rows(missing));
        assertTrue(host.fetched.get(0), host.fetched.get(0).startsWith("https://"));

        // Three jobs get the agent three ways: a local APK path, a served URL, and no URL once it
        // is installed.
        EmInstallerActivity screen = stage(",\"wiress_config\":" + wireless + ",\"scanner_config\":" + scanner,
                "{\"JobType\":\"APPLY_SETTING\",\"DownloadUrl\":\"" + apk + "\",\"ExtraStr\":[\"Enable\",\"Enable\"]}",
                "{\"JobType\":\"APPLY_SETTING\",\"DownloadUrl\":\"" + base + "/agent.apk\",\"ExtraStr\":[\"Enable\",\"Disable\"]}",
                "{\"JobType\":\"APPLY_SETTING\",\"ExtraStr\":[\"Disable\"]}");

        assertEquals(Arrays.asList("APPLY_SETTING |  | Success | green", "APPLY_SETTING |  | Success | green",
                "APPLY_SETTING |  | Success | green", "Job List Empty |  | Success | green"), Host.rows(screen));
        assertTrue(installed("device.apps.emkitagent"));
        // Both the local APK and the downloaded copy are gone after install.
        assertFalse(new File(apk).exists());
        assertFalse(new File("/storage/emulated/0/Download/agent.apk").exists());
        // The last three sent Intents are the three jobs' launches, in job order.
        Intent first = host.sent.get(host.sent.size() - 3);
        assertEquals("device.apps.emkitagent.MainActivity", first.getComponent().getClassName());
        assertEquals(wireless, first.getStringExtra("EmkitAgent_Wireless_Value"));
        assertEquals(scanner, first.getStringExtra("EmkitAgent_Scanner_Value"));
        // An absent section is sent as the text "null", not left out.
        assertEquals("null", first.getStringExtra("EmkitAgent_Wlan_Value"));
        // Only the first job, with ExtraStr ["Enable","Enable"], sends the scanner section, while
        // all three send the wireless one.
        for (Intent later : host.sent.subList(host.sent.size() - 2, host.sent.size())) {
            assertFalse(later.hasExtra("EmkitAgent_Scanner_Value"));
            assertEquals(wireless, later.getStringExtra("EmkitAgent_Wireless_Value"));
        }
    }

    @Test
    public void applyEmkioskUpdatesSkipsSetupWizardAndLocks() throws Exception {
        // ISO-8859-1 maps each byte to one char, so the APK bytes pass through the String
        // unchanged.
        String launcher = Files.readString(new File(FileAndAppJobsTest.apk("ex.dev.apps.launcherlock")).toPath(),
                java.nio.charset.StandardCharsets.ISO_8859_1);
        String base = Host.serve(Collections.singletonMap("/lock.apk", launcher.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1)));
        FileAndAppJobsTest.install(host, "com.google.android.setupwizard");
        // An unprovisioned device with the setup wizard installed, which the job must mark as
        // provisioned.
        Settings.Global.putInt(host.app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0);
        String section = "{\"updateurl\":\"" + base + "/lock.apk\",\"apps\":[\"a\"]}";

        EmInstallerActivity screen = stage(",\"powerlauncher_config\":" + section, "{\"JobType\":\"APPLY_EMKIOSK\"}");

        assertEquals("APPLY_EMKIOSK |  | Success | green", Host.rows(screen).get(0));
        assertTrue(installed("ex.dev.apps.launcherlock"));
        assertEquals(1, Settings.Global.getInt(host.app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0));
        // The whole section is sent verbatim in config_launcher_lock.
        assertEquals(section, host.sent("ex.dev.apps.launcherlock.LAUNCHER_LOCK_ENABLED").getStringExtra("config_launcher_lock"));
    }

    @Test
    public void applyEmkioskDisablesOrReportsItsFailedDownload() throws Exception {
        // Serves no files, so any download from it fails.
        String base = Host.serve(Collections.emptyMap());

        EmInstallerActivity screen = stage(",\"powerlauncher_config\":{\"updateurl\":\"" + base + "/none.apk\"}",
                "{\"JobType\":\"APPLY_EMKIOSK\",\"ExtraStr\":[\"Disable\"]}", "{\"JobType\":\"APPLY_EMKIOSK\"}");

        // "Disable" succeeds without downloading, and the second job fails on the download.
        assertEquals(Arrays.asList("APPLY_EMKIOSK |  | Success | green", "APPLY_EMKIOSK |  | Fail | red"), Host.rows(screen));
        host.sent("ex.dev.apps.launcherlock.LAUNCHER_LOCK_DISABLED");
    }

    @Test
    public void restoreDirectCloneHandsOverTheBackupAndSavesThePosition() throws Exception {
        String base = Host.serve(Collections.singletonMap("/backup.dc", "backup".getBytes()));

        // The FILE_DELETE job never runs, since there is only one row; the restore stops the run.
        EmInstallerActivity screen = stage(",\"directCloneConfig\":{\"dc_backup_password\":\"pw\"}",
                "{\"JobType\":\"RESTORE_DIRECT_CLONE\",\"DownloadUrl\":\"" + base + "/backup.dc\"}",
                "{\"JobType\":\"FILE_DELETE\",\"FilePath\":\"/\",\"FileName\":\"none\"}");

        assertEquals(Arrays.asList("RESTORE_DIRECT_CLONE |  | Success | green"), Host.rows(screen));
        Intent restore = host.sent(Intent.ACTION_MAIN);
        assertEquals("device.apps.pmbackup.direct.HideDirectCloneActivity", restore.getComponent().getClassName());
        assertEquals(1, restore.getIntExtra("mode", 0));
        assertEquals("/storage/emulated/0/Download/backup.dc", restore.getStringExtra("path"));
        assertEquals("pw", restore.getStringExtra("password"));
        // The saved position 1 is the index of the next job, FILE_DELETE.
        assertEquals(1, new PreferenceUtil(host.app).getIntPreference("job_position"));
    }

    @Test
    public void restoreDirectCloneFailsOnAMissingBackup() throws Exception {
        EmInstallerActivity screen = stage("", "{\"JobType\":\"RESTORE_DIRECT_CLONE\",\"DownloadUrl\":\"/no/backup.dc\"}");

        assertEquals(Arrays.asList("RESTORE_DIRECT_CLONE |  | Fail | red"), Host.rows(screen));

        // "http//" has no colon, so the value is neither an http URL nor an existing file, and the
        // job fails.
        EmInstallerActivity notHttp = stage("", "{\"JobType\":\"RESTORE_DIRECT_CLONE\",\"DownloadUrl\":\"http//host/backup.dc\"}");
        assertEquals(Arrays.asList("RESTORE_DIRECT_CLONE |  | Fail | red"), Host.rows(notHttp));
    }

    @Test
    public void applyEmsyncInstallsAndRegistersOrFailsWithoutAccount() throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        files.put("/emsync.apk", Files.readAllBytes(new File(FileAndAppJobsTest.apk("ex.dev.apps.emsync")).toPath()));
        String base = Host.serve(files);
        String section = "{\"accountId\":\"12\",\"updateurl\":\"" + base + "/emsync.apk\",\"group\":{\"id\":3}}";

        EmInstallerActivity screen = stage(",\"emsync_config\":" + section, "{\"JobType\":\"APPLY_EMSYNC\"}");

        assertEquals("APPLY_EMSYNC |  | Success | green", Host.rows(screen).get(0));
        assertTrue(installed("ex.dev.apps.emsync"));
        Intent register = host.sent("ex.dev.apps.EMSYNC");
        assertEquals(section, register.getStringExtra("EmSync Config Value"));
        assertTrue(register.getBooleanExtra("dev.ex.extra.START_STATE_REGIST", false));

        // A new Host keeps the first run's state out of this one.
        Host other = new Host();
        String cfg = Host.write("noaccount.json", "{\"emsync_config\":{},\"eminstall_config\":{\"JobList\":[{\"JobType\":\"APPLY_EMSYNC\"}]}}");
        EmInstallerActivity failed = other.open(new Intent().putExtra(EmInstallerActivity.EXTRA_LOCAL_FILE, cfg));
        // An empty emsync_config has no accountId, and the row's summary is then the job type
        // itself.
        assertEquals("APPLY_EMSYNC | APPLY_EMSYNC | Fail | red", Host.rows(failed).get(0));
    }
}
