/*
 * Robolectric tests for one-time schedules, daily sync schedules, factory reset and resuming after
 * an OS update. Each test either opens a written config through Host.open or seeds preferences
 * directly. It then delivers BOOT_COMPLETED or fires a scheduled alarm through Host. Results are
 * read back from alarms, preferences, copied files under out and the screens Host built.
 */
package ex.dev.tool.eminstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import device.sdk.ScanManager;

import ex.dev.tool.eminstaller.util.PreferenceUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

/** Schedules, alarms and boot, each started from the receiver that Android calls. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleAndBootTest {
    private final Host host = new Host();
    private final PreferenceUtil prefs = new PreferenceUtil(host.app);
    /**
     * Destination directory for the copy jobs; the tests check whether a.txt and b.txt arrived
     * here.
     */
    private final String out = Environment.getExternalStorageDirectory() + "/out/";

    /**
     * Returns the first scheduled alarm whose saved intent targets the given receiver class. It
     * throws if there is none, so a bare call also asserts that the alarm exists.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : host.alarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(receiver.getName())) return alarm;
        }
        throw new AssertionError("no alarm for " + receiver);
    }

    private void boot() {
        host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    private String twoCopies() throws Exception {
        // Builds a config that copies a.txt and b.txt into out. Callers cut its first or last
        // character to splice in more keys, so it must start with an opening brace and end with a
        // closing one.
        return StagingTest.config(StagingTest.copyJob(Host.write("a.txt", "a"), out), StagingTest.copyJob(Host.write("b.txt", "b"), out));
    }

    @Test
    public void oneTimeScheduleWaitsForItsAlarmAndSurvivesBoots() throws Exception {
        Calendar at = Calendar.getInstance();
        // Picks the next whole minute, or the one after it when 10 seconds or fewer remain:
        // 12:34:20 gives 12:35:00, while 12:34:55 gives 12:36:00. The config only carries HH:mm,
        // so seconds and milliseconds are zeroed.
        at.add(Calendar.MINUTE, at.get(Calendar.SECOND) < 50 ? 1 : 2);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        String jobs = twoCopies();
        // Drops the closing brace of the jobs config and appends schedule_config as another key of
        // the same object.
        String cfg = Host.write("schedule.json", jobs.substring(0, jobs.length() - 1) + ",\"schedule_config\":{\"applySchedule\":\"Enable\","
                + "\"scheduleTime\":\"" + new SimpleDateFormat("yyyy-MM-dd").format(at.getTime()) + "\",\"scheduleTime_value\":\""
                + new SimpleDateFormat("HH:mm").format(at.getTime()) + "\"}}");

        EmInstallerActivity screen = host.open(new Intent().putExtra(EmInstallerActivity.EXTRA_LOCAL_FILE, cfg));

        // Only the schedule row appears; the copies wait for the alarm.
        assertEquals(Arrays.asList("APPLY_SCHEDULE |  | Success | green"), Host.rows(screen));
        assertEquals(100, Host.percent(screen));
        assertFalse(new File(out, "a.txt").exists());
        assertEquals(at.getTimeInMillis(), alarm(AlarmReceiver.class).triggerAtTime);

        // Two boots must neither open a screen nor move the alarm.
        boot();
        boot();
        assertEquals(1, host.screens.size());
        assertEquals(at.getTimeInMillis(), alarm(AlarmReceiver.class).triggerAtTime);
        assertTrue(prefs.getBooleanPreference("apply_schedule"));
        assertEquals(at.getTimeInMillis(), prefs.getLongPreference("schedule_time"));

        while (System.currentTimeMillis() <= at.getTimeInMillis()) Thread.sleep(200);
        // The wait above lets the wall clock pass the trigger time before the alarm's intent is
        // sent.
        host.fire(alarm(AlarmReceiver.class));

        // The alarm opens a second screen that runs both copies.
        assertEquals(Arrays.asList("FILE_COPY | " + Environment.getExternalStorageDirectory() + "/a.txt | Success | green",
                "FILE_COPY | " + Environment.getExternalStorageDirectory() + "/b.txt | Success | green",
                "Job List Empty |  | Success | green"), Host.rows(host.screens.get(1)));
        assertFalse(prefs.getBooleanPreference("apply_schedule"));
    }

    @Test
    public void bootRunsAPassedSchedule() throws Exception {
        // Seeds the preferences as if a schedule had been stored, with its time one minute in the
        // past.
        prefs.putStringPreference("config_file_path", Host.write("passed.json", twoCopies()));
        prefs.putBooleanPreference("apply_schedule", true);
        prefs.putLongPreference("schedule_time", System.currentTimeMillis() - 60_000);

        boot();

        assertEquals(1, host.screens.size());
        // Three rows: two copies plus "Job List Empty".
        assertEquals(3, Host.rows(host.screens.get(0)).size());
        assertTrue(new File(out, "b.txt").exists());
        assertFalse(prefs.getBooleanPreference("apply_schedule"));
    }

    private String syncConfig(String weekdays, String url) {
        // Builds a sync schedule for the given weekdays at 03:30, with a random value of 30 and
        // the config URL to fetch.
        return "{\"schedule_config\":{\"applySyncSchedule\":\"Enable\",\"syncWeekday\":[" + weekdays + "],"
                + "\"syncTime\":\"03:30\",\"syncRandomValue\":\"30\",\"syncFileUrl\":\"" + url + "\"}}";
    }

    /** Stages a sync on every weekday of a served config that copies a.txt; gives the server's base URL. */
    private String stageDailySync() throws Exception {
        String base = Host.serve(Collections.singletonMap("/sync.json", StagingTest.config(
                StagingTest.copyJob(Host.write("a.txt", "a"), out)).getBytes()));
        host.open(new Intent().putExtra(EmInstallerActivity.EXTRA_LOCAL_FILE,
                Host.write("sync.json", syncConfig("\"Sun\",\"Mon\",\"Tue\",\"Wed\",\"Thu\",\"Fri\",\"Sat\"", base + "/sync.json"))));
        return base;
    }

    @Test
    public void dailySyncArmsChecksTheWeekdayAndStagesTheSyncUrl() throws Exception {
        String base = stageDailySync();

        // The daily alarm must be set for the next 03:30, which lies in the future.
        ShadowAlarmManager.ScheduledAlarm daily = alarm(ScheduleAlarmReceiver.class);
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(daily.triggerAtTime);
        assertEquals(3, next.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, next.get(Calendar.MINUTE));
        assertTrue(daily.triggerAtTime > System.currentTimeMillis());
        assertTrue(prefs.getStringPreference("schedule_entity").contains("sync.json"));

        long fired = System.currentTimeMillis();
        host.fire(daily);

        // Firing re-arms the daily alarm for the next day, more than 23 hours on.
        assertTrue(alarm(ScheduleAlarmReceiver.class).triggerAtTime > fired + 23 * 3600_000L);
        long delay = alarm(SyncAlarmReceiver.class).triggerAtTime - fired;
        // The sync alarm is accepted from one minute before the fire up to 30 minutes after it.
        assertTrue(String.valueOf(delay), delay > -60_000 && delay < 30 * 60_000);
        assertEquals("Schedule Sync", shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0).extras.getCharSequence("android.title"));
        assertTrue(prefs.getLongPreference("last_sync_date") >= fired);

        host.fire(alarm(SyncAlarmReceiver.class));

        // Firing the sync alarm opens a second screen whose local-file extra is the served URL.
        assertEquals(base + "/sync.json", host.screens.get(1).getIntent().getStringExtra(EmInstallerActivity.EXTRA_LOCAL_FILE));
        assertTrue(new File(out, "a.txt").exists());
    }

    @Test
    public void dailySyncSkipsDaysNotChosen() throws Exception {
        String[] days = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so the value mod 7 indexes the
        // next day: Monday (2) gives "Tue", and Saturday (7) gives "Sun".
        String tomorrow = "\"" + days[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7] + "\"";
        host.open(new Intent().putExtra(EmInstallerActivity.EXTRA_LOCAL_FILE,
                Host.write("sync.json", syncConfig(tomorrow, "http://127.0.0.1:1/sync.json"))));

        host.fire(alarm(ScheduleAlarmReceiver.class));

        // Only the re-armed daily alarm remains, with no sync alarm for a day that was not chosen.
        assertEquals(1, host.alarms().size());
        assertEquals(0, prefs.getLongPreference("last_sync_date"));
    }

    @Test
    public void bootReArmsTheSyncAndCatchesUpAMissedOne() throws Exception {
        String base = stageDailySync();
        ((android.app.AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm(ScheduleAlarmReceiver.class).operation);
        prefs.putLongPreference("last_sync_date", System.currentTimeMillis());

        boot();

        assertEquals(1, host.screens.size());
        alarm(ScheduleAlarmReceiver.class);

        // A last sync eight days ago makes the next boot catch up by opening the synced config.
        prefs.putLongPreference("last_sync_date", System.currentTimeMillis() - 8 * 24 * 3600_000L);
        boot();

        assertEquals(base + "/sync.json", host.screens.get(1).getIntent().getStringExtra(EmInstallerActivity.EXTRA_LOCAL_FILE));
        assertTrue(new File(out, "a.txt").exists());
        assertTrue(prefs.getLongPreference("last_sync_date") > System.currentTimeMillis() - 60_000);

        prefs.putLongPreference("last_sync_date", System.currentTimeMillis() - 8 * 24 * 3600_000L);
        // An arbitrary broadcast is also expected to catch up, adding a third screen.
        host.broadcast(new Intent("TestAction"));
        assertEquals(3, host.screens.size());
    }

    @Test
    public void bootRequestsAPendingFactoryResetAndNothingElse() throws Exception {
        prefs.putBooleanPreference("factory_reset", true);
        // With both flags set, only the reset request may follow and no screen may open.
        prefs.putBooleanPreference("have_more_job_list", true);

        boot();

        Intent reset = host.sent("android.intent.action.FACTORY_RESET");
        assertEquals("android", reset.getPackage());
        assertEquals(0, host.screens.size());
        assertFalse(prefs.getBooleanPreference("factory_reset"));
    }

    @Test
    public void bootAfterAnOsUpdateResetsTheScannerAndResumesTheJobListOnce() throws Exception {
        String base = Host.serve(Collections.singletonMap("/os.pfu", "image".getBytes()));
        String jobs = twoCopies();
        // The OS-update settings go in before the jobs; substring(1) drops the jobs config's
        // opening brace.
        String cfg = Host.write("update.json", "{\"osupdate_config\":{\"os_version\":\"BOOT-2\",\"download_url\":[\"" + base
                + "/os.pfu\"],\"factory_reset\":\"OFF\",\"scanner_reset\":\"ON\",\"user_bypass\":\"OFF\"}," + jobs.substring(1));
        host.open(new Intent().putExtra(EmInstallerActivity.EXTRA_LOCAL_FILE, cfg));
        String log = prefs.getStringPreference("logfile_name");
        // Sets the scanner statics away from their defaults so the asserts below see the boot's
        // effect.
        ScanManager.sDecodeEnable = 0;
        ScanManager.sAtDefaults = false;
        String display = Build.DISPLAY;
        // Makes the build report the configured os_version; the finally block restores it for
        // later tests.
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "BOOT-2");
        try {
            boot();
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "DISPLAY", display);
        }

        assertTrue(ScanManager.sAtDefaults);
        assertEquals(0, ScanManager.sDecodeEnable);
        EmInstallerActivity resumed = host.screens.get(1);
        assertEquals(cfg, resumed.getIntent().getStringExtra(EmInstallerActivity.EXTRA_LOCAL_FILE));
        assertEquals(log, resumed.getIntent().getStringExtra(EmInstallerActivity.EXTRA_LOGFILE_NAME));
        assertEquals(3, Host.rows(resumed).size());
        assertTrue(new File(out, "b.txt").exists());

        // A second boot must not resume the job list again.
        boot();
        assertEquals(2, host.screens.size());
    }
}
