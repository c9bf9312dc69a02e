/*
 * Tests that drive the start screen end to end through Host, one scenario per test: a config is
 * written to a file or served over HTTP, optionally inside a downloaded zip, then the screen is
 * opened with an intent naming it. Each test then checks the rows Host reads back, in the form
 * "job | file | result | colour", along with the percent, the copied files, the logs, alarms,
 * Wi-Fi or reboot state. The static helpers build the config JSON that every scenario feeds in.
 */
package ex.dev.tool.eminstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.PowerManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ex.dev.tool.eminstaller.service.DownloadService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Staging a config from the start screen: its sources, the rows, the log and the end of staging. */
@RunWith(RobolectricTestRunner.class)
public class StagingTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own Host.
     */
    private final Host host = new Host();

    /**
     * Builds one FILE_COPY job. The paths are spliced in raw, so they must not hold quotes or
     * backslashes or the JSON breaks.
     */
    static String copyJob(String from, String to) {
        return "{\"JobType\":\"FILE_COPY\",\"FileName\":\"" + from + "\",\"FilePath\":\"" + to + "\"}";
    }

    /**
     * Wraps the jobs in eminstall_config.JobList, in order. With no jobs it gives an empty list.
     */
    static String config(String... jobs) {
        return "{\"eminstall_config\":{\"JobList\":[" + String.join(",", jobs) + "]}}";
    }

    /**
     * The config is saved under the name jobs.json, so any log the run writes is named after
     * jobs.json.
     */
    static EmInstallerActivity stage(Host host, String... jobs) throws Exception {
        String cfg = Host.write("jobs.json", config(jobs));
        return host.open(new Intent().putExtra(EmInstallerActivity.EXTRA_LOCAL_FILE, cfg));
    }

    @Test
    public void launcherStagesDefaultConfig() throws Exception {
        String source = Host.write("a.txt", "a");
        String target = Environment.getExternalStorageDirectory() + "/out/";
        Host.write("eminstall.json", config(copyJob(source, target)));

        // The launcher intent carries no config extra. The run works only because the screen picks
        // up the file written as eminstall.json above.
        EmInstallerActivity screen = host.open(new Intent(Intent.ACTION_MAIN));

        // "Job List Empty" is the row added once the whole list has finished.
        assertEquals(Arrays.asList("FILE_COPY | " + source + " | Success | green", "Job List Empty |  | Success | green"),
                Host.rows(screen));
        assertEquals(100, Host.percent(screen));
        assertTrue(new File(target, "a.txt").exists());
    }

    @Test
    public void firstFailureStopsTheListAndRenamesTheLog() throws Exception {
        // The log folder is created first because the log checks below list its contents.
        File logDir = new File("/storage/emulated/0/EmLog");
        logDir.mkdirs();
        String source = Host.write("a.txt", "a");
        String target = Environment.getExternalStorageDirectory() + "/out/";
        // Three jobs: a good copy, a missing source, then a copy that must never run.
        String cfg = Host.write("first_fail.json", config(copyJob(source, target), copyJob("/no/such.txt", target),
                copyJob(source, target + "later/")));

        EmInstallerActivity screen = host.open(new Intent().putExtra(EmInstallerActivity.EXTRA_LOCAL_FILE, cfg));

        // There is no third row and no "Job List Empty" row, because staging stops at the first
        // failure.
        assertEquals(Arrays.asList("FILE_COPY | " + source + " | Success | green", "FILE_COPY | /no/such.txt | Fail | red"),
                Host.rows(screen));
        // The expected 66 is two of the three jobs handled: 200 / 3, truncated.
        assertEquals(66, Host.percent(screen));
        assertFalse(new File(target + "later/a.txt").exists());
        // The filter counts only logs named after this config. Leftovers from an earlier run would
        // break the count of one, hence the deletes below.
        File[] logs = logDir.listFiles((dir, name) -> name.startsWith("first_fail.json_"));
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().startsWith("first_fail.json_Fail_"));
        String log = new String(java.nio.file.Files.readAllBytes(logs[0].toPath()));
        assertTrue(log, log.contains("FILE_COPY : /no/such.txt : Fail"));
        for (File file : logs) file.delete();

        // Truncated JSON, so parsing fails before any job exists.
        String bad = Host.write("bad.json", "{\"eminstall_config\":{");
        EmInstallerActivity parse = host.open(new Intent().putExtra(EmInstallerActivity.EXTRA_LOCAL_FILE, bad));
        // A parse failure is reported as a single PARSE_ERROR row holding the config path.
        assertEquals(Arrays.asList("PARSE_ERROR | " + bad + " | Fail | red"), Host.rows(parse));
        logs = logDir.listFiles((dir, name) -> name.startsWith("bad.json_"));
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().startsWith("bad.json_Fail_"));
        logs[0].delete();
    }

    @Test
    public void httpConfigIsFetchedAndRun() throws Exception {
        String source = Host.write("a.txt", "a");
        String target = Environment.getExternalStorageDirectory() + "/out/";
        // The same extra that takes a file path also takes this http URL.
        String base = Host.serve(Collections.singletonMap("/cfg.json", config(copyJob(source, target)).getBytes()));

        EmInstallerActivity screen = host.open(new Intent().putExtra(EmInstallerActivity.EXTRA_LOCAL_FILE, base + "/cfg.json"));

        assertEquals("FILE_COPY | " + source + " | Success | green", Host.rows(screen).get(0));
        assertTrue(new File(target, "a.txt").exists());
    }

    @Test
    public void unreachableConfigUrlRetriesInTenMinutes() throws Exception {
        // An empty map serves no paths, so the config URL cannot be fetched.
        String base = Host.serve(Collections.emptyMap());
        long before = System.currentTimeMillis();

        EmInstallerActivity screen = host.open(new Intent().putExtra(EmInstallerActivity.EXTRA_LOCAL_FILE, base + "/none.json"));

        // A config that cannot be fetched still ends with the list-finished row.
        assertEquals(Arrays.asList("Job List Empty |  | Success | green"), Host.rows(screen));
        // A retry is scheduled through an alarm whose intent targets SyncAlarmReceiver and carries
        // the same URL as config_url.
        ShadowAlarmManager.ScheduledAlarm alarm = host.alarms().get(0);
        Intent retry = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(SyncAlarmReceiver.class.getName(), retry.getComponent().getClassName());
        assertEquals(base + "/none.json", retry.getStringExtra("config_url"));
        // "before" is taken before the screen opens, so "ahead" is the delay plus setup time. The
        // window of 9 to 11 minutes brackets the 600000 ms retry.
        long ahead = alarm.triggerAtTime - before;
        assertTrue(String.valueOf(ahead), ahead > 9 * 60_000 && ahead < 11 * 60_000);
    }

    @Test
    public void zipPackageIsDownloadedUnzippedAndRun() throws Exception {
        String source = Host.write("a.txt", "a");
        String target = Environment.getExternalStorageDirectory() + "/out/";
        // The zip is built in memory, with the config as its single entry.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("inner.json"));
            out.write(config(copyJob(source, target)).getBytes());
        }
        String base = Host.serve(Collections.singletonMap("/pack.zip", zip.toByteArray()));

        // With a download URL, the config extra is the entry name inside the package, not a path.
        EmInstallerActivity failed = host.open(new Intent().putExtra(EmInstallerActivity.EXTRA_LOCAL_FILE, "inner.json")
                .putExtra(DownloadService.DOWNLOAD_URL, base + "/none.zip"));
        // A failed download gives a single row with an empty file column, and nothing is unzipped
        // or run.
        assertEquals(Arrays.asList("FILE_DOWNLOAD |  | Fail | red"), Host.rows(failed));

        EmInstallerActivity screen = host.open(new Intent().putExtra(EmInstallerActivity.EXTRA_LOCAL_FILE, "inner.json")
                .putExtra(DownloadService.DOWNLOAD_URL, base + "/pack.zip"));

        // Order: download to the Download folder, unzip it, then the jobs of the inner config.
        assertEquals(Arrays.asList("FILE_DOWNLOAD | /storage/emulated/0/Download/pack.zip | Success | green",
                "UNZIP_FILE | /storage/emulated/0/Download/pack.zip | Success | green",
                "FILE_COPY | " + source + " | Success | green", "Job List Empty |  | Success | green"), Host.rows(screen));
        assertTrue(new File(target, "a.txt").exists());
    }

    @Test
    public void endOfStagingRemovesUnlistedWifiAndReboots() throws Exception {
        WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
        for (String ssid : new String[] {"keep", "drop"}) {
            WifiConfiguration network = new WifiConfiguration();
            // The SSIDs are wrapped in quotes, the form Android stores. The config names them
            // without quotes.
            network.SSID = "\"" + ssid + "\"";
            wifi.addNetwork(network);
        }
        // This config has only wlan_config and schedule_config and no JobList. Staging still
        // reaches its end.
        String cfg = Host.write("end.json", "{\"wlan_config\":{\"wifi_config\":[{\"ssid\":\"keep\"}]},"
                + "\"schedule_config\":{\"reboot_option\":\"Enable\"}}");

        host.open(new Intent().putExtra(EmInstallerActivity.EXTRA_LOCAL_FILE, cfg));

        // Only the network listed in wlan_config survives; "drop" is removed.
        assertEquals(1, wifi.getConfiguredNetworks().size());
        assertEquals("\"keep\"", wifi.getConfiguredNetworks().get(0).SSID);
        // Setting reboot_option to "Enable" makes the end of staging reboot the device.
        assertTrue(shadowOf((PowerManager) host.app.getSystemService(Context.POWER_SERVICE)).getTimesRebooted() > 0);
    }

    @Test
    public void screenShowsDownloadProgress() throws Exception {
        // The config path does not exist; the test only needs the screen open to receive the
        // broadcast.
        EmInstallerActivity screen = host.open(new Intent().putExtra(EmInstallerActivity.EXTRA_LOCAL_FILE, "/none.json"));

        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(DownloadService.ACTION_STAGING_FILE_DOWNLOAD)
                .putExtra(DownloadService.EXTRA_STAGING_DOWNLOAD_FILENAME, "os.pfu")
                .putExtra(DownloadService.EXTRA_STAGING_DOWNLOAD_PROGRESS, 42L));
        host.run();

        // The progress text is the file name, " : ", then the long progress with a percent sign.
        assertEquals("os.pfu : 42%", ((TextView) screen.findViewById(R.id.text_download)).getText().toString());
    }
}
