/*
 * Robolectric tests for the GMS section and the OS update section. Each writes a whole config to
 * cfg.json and opens the screen on it. The GMS test checks the Play update setting and that the
 * black and enable lists run, while two listed packages stay enabled. The update tests cover three
 * cases: the version already matches, the package is downloaded, or the package is a local file. A
 * started update skips the job list and leaves resume flags in preferences.
 */
package ex.dev.tool.eminstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import ex.dev.tool.eminstaller.util.PreferenceUtil;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The GMS config and the OS update. */
@RunWith(RobolectricTestRunner.class)
public class GmsAndOsUpdateTest {
    private final Host host = new Host();

    private EmInstallerActivity stage(String json) throws Exception {
        // The config path goes in EXTRA_LOCAL_FILE, so the default path on external storage is not
        // used.
        return host.open(new Intent().putExtra(EmInstallerActivity.EXTRA_LOCAL_FILE, Host.write("cfg.json", json)));
    }

    @Test
    public void gmsConfigSetsPlayUpdateAndPackagesButKeepsCalendarAndKeep() throws Exception {
        PackageManager pm = host.app.getPackageManager();
        for (String name : new String[] {"com.google.android.gm", "com.google.android.calendar", "com.google.android.keep",
                "com.google.android.youtube"}) {
            FileAndAppJobsTest.install(host, name);
        }
        // YouTube starts disabled, so the enable list has a change to make.
        pm.setApplicationEnabledSetting("com.google.android.youtube", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);

        EmInstallerActivity screen = stage("{\"gmsPackage_config\":{\"google_play_update\":\"Disable\",\"gmspackage_info\":["
                + "{\"JobType\":\"APP_BLACK_LIST\",\"ExtraStr\":[\"com.google.android.gm\",\"com.google.android.calendar\","
                + "\"com.google.android.keep\"]},{\"JobType\":\"APP_ENABLE_LIST\",\"ExtraStr\":[\"com.google.android.youtube\"]}]}}");

        // The Play update row and "Job List Empty" come first, and the GMS list rows after them.
        assertEquals(Arrays.asList("Google Play Update Enable | Disable | Success | green", "Job List Empty |  | Success | green",
                "APP_BLACK_LIST |   | Success | green", "APP_ENABLE_LIST |   | Success | green"), Host.rows(screen));
        // "Disable" stores 1; the default of -1 tells an unset value apart from 0.
        assertEquals(1, Settings.Global.getInt(host.app.getContentResolver(), "disallow_finsky_download", -1));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getApplicationEnabledSetting("com.google.android.gm"));
        // Calendar and Keep are on the black list, yet stay DEFAULT.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getApplicationEnabledSetting("com.google.android.calendar"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getApplicationEnabledSetting("com.google.android.keep"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getApplicationEnabledSetting("com.google.android.youtube"));
    }

    /**
     * All three options are "ON", and a one-job list with DELAY_TIME "1" follows, so any row for
     * that job shows the job list ran.
     */
    static String os(String version, String url) {
        return "{\"osupdate_config\":{\"os_version\":\"" + version + "\",\"download_url\":[\"" + url + "\"],"
                + "\"factory_reset\":\"ON\",\"scanner_reset\":\"ON\",\"user_bypass\":\"ON\"},"
                + "\"eminstall_config\":{\"JobList\":[{\"JobType\":\"DELAY_TIME\",\"DelayTime\":\"1\"}]}}";
    }

    @Test
    public void deviceOnTheVersionGoesStraightToTheJobList() throws Exception {
        // Port 1 on localhost is not served, so any download would fail; a DELAY_TIME first row
        // shows the matching version skipped the update.
        EmInstallerActivity screen = stage(os(Build.DISPLAY, "http://127.0.0.1:1/os.pfu"));

        assertEquals("DELAY_TIME |   | Success | green", Host.rows(screen).get(0));
    }

    @Test
    public void downloadedPackageGoesToTheUpgradeScreenWithAfterRebootFlags() throws Exception {
        String base = Host.serve(Collections.singletonMap("/os.pfu", "image".getBytes()));

        // "NEW-1" differs from Build.DISPLAY, so the update runs.
        EmInstallerActivity screen = stage(os("NEW-1", base + "/os.pfu"));

        // Only the download row appears; the job list does not run before the upgrade.
        assertEquals(Arrays.asList("FILE_DOWNLOAD | /storage/emulated/0/Download/os.pfu | Success | green"), Host.rows(screen));
        // The upgrade Intent gets the downloaded path, and "bypass" true comes from user_bypass
        // "ON".
        Intent upgrade = host.sent("android.settings.SDCARD_UPGRADE_SETTINGS");
        assertEquals("/storage/emulated/0/Download/os.pfu", upgrade.getStringExtra("path"));
        assertTrue(upgrade.getBooleanExtra("bypass", false));
        PreferenceUtil prefs = new PreferenceUtil(host.app);
        // These preferences let a later run resume the job list and apply both resets.
        assertTrue(prefs.getBooleanPreference("have_more_job_list"));
        assertTrue(prefs.getBooleanPreference("factory_reset"));
        assertTrue(prefs.getBooleanPreference("scanner_reset"));
        // The log name starts with the config's file name and the result; only the prefix is
        // checked.
        assertTrue(prefs.getStringPreference("logfile_name").startsWith("cfg.json_Success_"));
    }

    @Test
    public void localPackageIsHandedOverDirectly() throws Exception {
        String image = Host.write("otg/os.pfu", "image");

        EmInstallerActivity screen = stage(os("NEW-1", image));

        // A local package needs no download, so no row is added; the path is passed as it is.
        assertEquals(0, Host.rows(screen).size());
        assertEquals(image, host.sent("android.settings.SDCARD_UPGRADE_SETTINGS").getStringExtra("path"));
        assertTrue(new PreferenceUtil(host.app).getBooleanPreference("have_more_job_list"));
    }
}
