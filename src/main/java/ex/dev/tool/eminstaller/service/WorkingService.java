/*
 * Runs a staging job list described by a JSON configuration and reports each step to the rest of
 * the app. onStartCommand picks one of three entry paths: it downloads a remote config into
 * CACHE_FILE, hands a config archive URL to DownloadService, or reads a local config file. Once
 * the config is parsed into mScan2StageEntity, the schedule, package-state and OS-update sections
 * are handled first, and the schedule or OS-update step can end the start early. doJobSchedule
 * then runs mArrJobList one job at a time; each finished job advances mJobPosition and calls
 * doJobSchedule again, and a failure ends the run. Results go out as local
 * ACTION_STAGING_WORK_STATE broadcasts and are appended to a log file under LOG_PATH, and the run
 * ends in finishJobSchedule.
 */
package ex.dev.tool.eminstaller.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.internal.app.LocalePicker;
import com.google.gson.Gson;

import ex.dev.tool.eminstaller.AlarmReceiver;
import ex.dev.tool.eminstaller.EmInstallerActivity;
import ex.dev.tool.eminstaller.ScheduleAlarmReceiver;
import ex.dev.tool.eminstaller.SyncAlarmReceiver;
import ex.dev.tool.eminstaller.entity.EmSyncEntity;
import ex.dev.tool.eminstaller.entity.GmsPackageEntity;
import ex.dev.tool.eminstaller.entity.JobEntity;
import ex.dev.tool.eminstaller.entity.JobListEntity;
import ex.dev.tool.eminstaller.entity.OSUpdateEntity;
import ex.dev.tool.eminstaller.entity.Scan2StageEntity;
import ex.dev.tool.eminstaller.entity.ScheduleEntity;
import ex.dev.tool.eminstaller.entity.WifiEntity;
import ex.dev.tool.eminstaller.util.PreferenceUtil;
import ex.dev.tool.eminstaller.util.RunDirectCloneUtil;
import ex.dev.tool.eminstaller.util.RunEmSyncUtil;
import ex.dev.tool.eminstaller.util.RunEmkitAgentUtil;
import ex.dev.tool.eminstaller.util.RunPowerLauncherUtil;
import ex.dev.tool.eminstaller.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

/**
 * A started service whose whole run lives in instance fields. A second start command that arrives
 * while mJobPosition is above zero is passed to the superclass and its extras are ignored, so one
 * list is never run twice in parallel.
 */
public class WorkingService extends Service {

    /**
     * Action and extras of every progress broadcast. Title names the step, summary gives its
     * subject, state is SUCCESS or FAIL, reboot comes from isNeedReboot, and percent is 0 to 100,
     * or -1 in the bare broadcast sent by processGmsConfig.
     */
    public static final String ACTION_STAGING_WORK_STATE = "ex.dev.tool.eminstaller.ACTION_WORK_STATE";
    public static final String EXTRA_STAGING_WORK_TITLE = "ex.dev.tool.eminstaller.EXTRA_WORK_TITLE";
    public static final String EXTRA_STAGING_WORK_SUMMARY = "ex.dev.tool.eminstaller.EXTRA_WORK_SUMMARY";
    public static final String EXTRA_STAGING_WORK_STATE = "ex.dev.tool.eminstaller.EXTRA_WORK_STATE";
    public static final String EXTRA_STAGING_WORK_REBOOT = "ex.dev.tool.eminstaller.EXTRA_WORK_REBOOT";
    public static final String EXTRA_STAGING_WORK_PERCENT = "ex.dev.tool.eminstaller.EXTRA_WORK_PERCENT";

    /**
     * Extraction folder of the most recent successful DownloadService download. WorkStateReceiver
     * sets it; until then it is the root path.
     */
    public String WORK_BASE_DIR = "/";
    /**
     * MIME type set on every request enqueued by enqueueDownload. DownloadObserver uses it to show
     * progress only for this service's downloads and to skip all others.
     */
    public static final String JOB_MIME_TYPE = "EmInstaller/FileDownload";

    private static final String TAG = "WorkingService";

    /**
     * File name, under the external storage root, that a remote config is downloaded into. It is
     * deleted before each remote download and again when progress reaches 100 percent.
     */
    public static String CACHE_FILE = "CacheConfig.json";

    public static final String EMINSTALLER_CONFIG_FILENAME = "eminstall.json";

    public static final String GMS_KEEP_NOTE = "com.google.android.keep";
    public static final String GMS_CALENDAR = "com.google.android.calendar";

    /**
     * Result strings placed in the state extra. isSuccessJobTask and sendStateBroadcast compare
     * against SUCCESS case-insensitively, so any other value counts as a failure.
     */
    public static final String SUCCESS = "Success";
    public static final String FAIL    = "Fail";

    /**
     * Set by processOSConfig from the OS update section. They are written to preferences only when
     * a .pfu file finishes downloading, just before the upgrade screen is opened.
     */
    private boolean mNeedFactoryReset;
    private boolean mNeedScannerReset;

    private Gson mGson;
    /**
     * Parsed configuration. It is null until a config file has been read, and every config-section
     * helper reads from it.
     */
    private Scan2StageEntity mScan2StageEntity;
    /**
     * Jobs to run in order, indexed by mJobPosition. It stays null when the config has no
     * eminstall section, and doJobSchedule treats that the same as an empty list.
     */
    private ArrayList<JobEntity> mArrJobList;

    /**
     * Config archive URL from the start intent. When it is non-empty it takes priority over the
     * cached config, both in onStartCommand and in DownloadFileFromURL.onPostExecute.
     */
    private String mStrDownloadUrl;

    /**
     * Job type names, matched case-insensitively against JobEntity.getJobType in doJobSchedule.
     * The same strings are reused as broadcast titles.
     */
    public final String JOB_LIST_EMPTY              = "Job List Empty";
    public final String JOB_GOOGLEPLAY_ENABLE       = "Google Play Update Enable";
    public final String JOB_TYPE_FILE_DOWNLOAD      = "FILE_DOWNLOAD";
    public final String JOB_TYPE_UNZIP              = "UNZIP_FILE";
    public final String JOB_TYPE_FILE_COPY          = "FILE_COPY";
    public final String JOB_TYPE_FILE_DELETE        = "FILE_DELETE";
    public final String JOB_TYPE_APP_INSTALL        = "APP_INSTALL";
    public final String JOB_TYPE_APP_REMOVE         = "APP_REMOVE";
    public final String JOB_TYPE_SEND_ACTION        = "SEND_ACTION";
    public final String JOB_TYPE_START_APP          = "START_APP";
    public final String JOB_TYPE_APP_BLACK_LIST     = "APP_BLACK_LIST";
    public final String JOB_TYPE_APP_ENABLE_LIST    = "APP_ENABLE_LIST";
    public final String JOB_TYPE_APPLY_SETTING      = "APPLY_SETTING";
    public final String JOB_TYPE_ENABLE_POWER_LAUNCHER = "APPLY_EMKIOSK";
    public final String JOB_TYPE_RESTORE_DIRECT_CLONE = "RESTORE_DIRECT_CLONE";
    public final String JOB_TYPE_RUN_SCANNER_SETTING  = "RUN_SCANNER_SETTING";
    public final String JOB_TYPE_RUN_PROGRAM_BUTTON = "RUN_PROGRAM_BUTTON";
    public final String JOB_TYPE_APPLY_SCHEDULE = "APPLY_SCHEDULE";
    public final String JOB_TYPE_DELAY_TIME     = "DELAY_TIME";
    public final String JOB_TYPE_APPLY_EMSYNC   = "APPLY_EMSYNC";
    
    /**
     * Listens for DownloadService state broadcasts through LocalBroadcastManager. It is registered
     * in onCreate and unregistered in onDestroy.
     */
    private WorkStateReceiver mWorkStateReceiver;

    /**
     * Current log file. createLogFile sets it, and sendStateBroadcast and doJobSchedule append to
     * it, so a log file must exist before the first job or result is reported.
     */
    private File mLogFile;
    /**
     * Fixed folder for log files. createLogFile creates only this last directory level when it is
     * missing.
     */
    private String LOG_PATH = "/storage/emulated/0/EmLog/";

    private Util mUtil;

    /**
     * Last download id reported by DownloadService. Only ids above zero replace it.
     */
    private long mDownloadID = -1;
    /**
     * The receiver and observer are both created on the first FILE_DOWNLOAD job. A non-null
     * receiver tells onDestroy that both need unregistering.
     */
    private DownloadReceiver    mDownloadReceiver = null;
    private DownloadObserver mObserver = null;
    public DownloadManager mDownloadManager;

    /**
     * The last progress toast is kept so it can be cancelled before the next one is shown, so
     * toasts do not stack up.
     */
    private Toast mDownloadToast;  // for progress
    
    /**
     * DownloadManager id of the current FILE_DOWNLOAD job. DownloadReceiver ignores completions
     * that carry any other id.
     */
    private long mCurrentDownloadID = -1;
    /**
     * Config source from the start intent: an http URL, a local file path, or, after an archive is
     * unpacked, a name resolved inside the extraction folder.
     */
    private String mStrJobFile = "";
    /**
     * Index of the next job. A value above zero means a run is under way; it goes back to 0 when
     * the list completes.
     */
    private int mJobPosition = 0;
    /**
     * Set from the OS update section and passed as the bypass extra to the upgrade activity.
     */
    private boolean mUserByPass = false;

    public WorkingService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mGson = new Gson();
        mUtil = new Util();

        // Only DownloadService's state action is registered. The OS download and the config
        // archive download both report back through it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadService.ACTION_STAGING_DOWNLOAD_STATE);

        mWorkStateReceiver = new WorkStateReceiver();

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mWorkStateReceiver,
                intentFilter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound, so no binder is returned.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Without an intent there are no extras to act on, so the command ends without starting a
        // run.
        if (intent == null) {
            Log.e(TAG, ((intent == null ? "intent" : "action") + " was null, flags=" + flags
                    + " bits=" + Integer.toBinaryString(flags)));
            return START_NOT_STICKY;
        }

        // A run is mid-list. The new command's extras are ignored so they cannot change
        // mStrJobFile or the job list while jobs are still calling back.
        if (mJobPosition > 0) {
            return super.onStartCommand(intent, flags, startId);
        }

        mStrDownloadUrl = intent.getStringExtra(DownloadService.DOWNLOAD_URL);
        mStrJobFile = intent.getStringExtra(DownloadService.JOB_LIST_FILE);

        // A resume index. A value of 1 or more skips both download paths and the schedule and
        // package-state steps, and starts the list at that job.
        int jobPos = intent.getIntExtra(EmInstallerActivity.EXTRA_JOB_POSITION, 0);

        String logFileName = intent.getStringExtra(EmInstallerActivity.EXTRA_LOGFILE_NAME);

        // Names of one character or fewer are ignored here, and a log is created later from the
        // config file name.
        if (logFileName != null && logFileName.length() > 1) {
            createLogFile(logFileName);
        }

        Log.d("AAAA", "WorkingService download : " + mStrDownloadUrl);
        Log.d("AAAA", "WorkingService jobFile : " + mStrJobFile);
        Log.d("AAAA", "WorkingService jobPos : " + jobPos);
        Log.d("AAAA", "WorkingService logFileName : " + logFileName);


        // Branch order matters. With jobPos 0, an http job file always wins; otherwise a download
        // URL of two or more characters starts the archive path; otherwise the job file is read as
        // a local path. For example, jobPos 3 with "/sdcard/a.json" takes the last branch and
        // resumes at job 3.
        if (jobPos < 1 && (mStrJobFile != null) && mStrJobFile.startsWith("http")) {
            new DownloadFileFromURL().execute(mStrJobFile);
            return START_NOT_STICKY;
        } else if (jobPos < 1 && (mStrDownloadUrl != null) && mStrDownloadUrl.length() > 1) {
            // The archive path names its log after the job file, which is also the name AsyncUnzip
            // later resolves inside the extracted folder.
            if (mLogFile == null) {
                createLogFile(new File(mStrJobFile).getName());
            }
            startDownloadConfigZip(mStrDownloadUrl);
            return START_NOT_STICKY;
        } else if ((mStrJobFile != null) && mStrJobFile.length() > 1) {
            // If the file does not exist, nothing inside runs and no broadcast is sent.
            try {
                File cfgFile = new File(mStrJobFile);

                if (cfgFile.exists()) {
                    // Stores the config path in preferences under KEY_CONFIG_FILE_PATH.
                    new PreferenceUtil(getApplicationContext())
                        .putStringPreference(PreferenceUtil.KEY_CONFIG_FILE_PATH, mStrJobFile);

                    String config = mUtil.readFile(cfgFile);

                    // Malformed JSON throws here and is reported below as PARSE_ERROR.
                    mScan2StageEntity = mGson.fromJson(config, Scan2StageEntity.class);

                    if (mLogFile == null) {
                        createLogFile(cfgFile.getName());
                    }

                    // The schedule and package-state steps run only on a fresh start; a resumed
                    // run goes straight to the OS check.
                    if (jobPos < 1) {
                        // When a future start time is set, the alarm now owns the run and this
                        // start ends without running jobs.
                        if (mScan2StageEntity.getSchedule_config() != null &&
                                processScheduleConfig()) {
                            return START_NOT_STICKY;
                        }
                        processGmsConfig();
                    }

                    // True means an OS download or OTG update was started. The job list is then
                    // left for a later start, which startDownloadOs flags through
                    // KEY_MORE_JOB_LIST.
                    if (processOSConfig()) {
                        return START_NOT_STICKY;
                    }

                    JobListEntity jobEntity = mScan2StageEntity.getEminstall_config();

                    if (jobEntity != null) {
                        mArrJobList = jobEntity.getJobList();
                    }

                    // mJobPosition must be set before doJobSchedule, whose end-of-list check reads
                    // the field rather than its argument.
                    mJobPosition = jobPos;
                    doJobSchedule(mJobPosition);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (mLogFile == null) {
                    createLogFile(new File(mStrJobFile).getName());
                }
                // Reported with calc false because mArrJobList may be null here. The FAIL result
                // renames the log and finishes the run.
                sendStateBroadcast("PARSE_ERROR", mStrJobFile, FAIL, false);
            }
            
        }

        // Every path returns START_NOT_STICKY.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mWorkStateReceiver);

        // Only a FILE_DOWNLOAD job creates the receiver and observer, so both are skipped when it
        // never ran.
        if (mDownloadReceiver != null) {
            unregisterReceiver(mDownloadReceiver);
            getContentResolver().unregisterContentObserver(mObserver);
        }

    }

    /**
     * Applies a locale given as "prefix/lang-COUNTRY". For example "x/en-US" gives lang
     * ["en","US"]. It returns false on empty input, a missing part after "/", a locale that
     * matches the current one, or any exception, such as a value with no "-" making lang[1] out of
     * range. It returns true only after LocalePicker.updateLocale runs.
     */
    private boolean setLanguage(String value) {
        if (value == null || value.length() < 1) {
            return false;
        }
        String[] langTmp = value.split("/");
        if (langTmp.length < 2 || langTmp[1].length() < 1) {
            return false;
        }

        try {
            String[] lang = langTmp[1].split("-");

            Locale locale = Locale.getDefault();

            String curLanguage = locale.getLanguage();
            String curCountry = locale.getCountry();

            if (lang[0].equals(curLanguage) && lang[1].equals(curCountry)) {
                return false; // same language
            }

            LocalePicker.updateLocale(new Locale(lang[0], lang[1]));
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * True only when a schedule section exists and its reboot option passes mUtil.checkEnable.
     * Every progress broadcast carries this value.
     */
    private boolean isNeedReboot() {
        boolean ret = false;
        if (mScan2StageEntity != null) {
            ScheduleEntity scheduleEntity = mScan2StageEntity.getSchedule_config();

            if (scheduleEntity != null &&
                    mUtil.checkEnable(scheduleEntity.getReboot_option())) {
                ret = true;
            }
        }

        return ret;
    }


    /**
     * "Keep Current Option", in any case, or null leaves the setting alone. Otherwise an enabled
     * value writes 0 and any other value writes 1 to the global setting disallow_finsky_download,
     * and the result is reported with calc false.
     */
    private void setGooglePlayUpdate(String googlePlay) {
        if (googlePlay != null && !googlePlay.equalsIgnoreCase("Keep Current Option")) {
            int update = mUtil.checkEnable(googlePlay) ? 0 : 1;
            Settings.Global.putInt(getContentResolver(),
                    "disallow_finsky_download", update);
            sendStateBroadcast(JOB_GOOGLEPLAY_ENABLE, googlePlay, SUCCESS, false);
        }
    }

    /**
     * Public position accessors. Helper-driven jobs such as APPLY_SETTING, APPLY_EMKIOSK,
     * RESTORE_DIRECT_CLONE and APPLY_EMSYNC receive this service and do not advance mJobPosition
     * in doJobSchedule; these members together with doJobSchedule() are the public way to move a
     * run on.
     */
    public void increaseJobPosition() {
        mJobPosition = mJobPosition + 1;
    }
    public int getmJobPosition() {
        return mJobPosition;
    }
    public void setmJobPosition(int jobPosition) {
        mJobPosition = jobPosition;
    }

    /**
     * Case-insensitive comparison with SUCCESS. A null argument throws.
     */
    public boolean isSuccessJobTask(String resultValue) {
        boolean result = false;

        if (resultValue.equalsIgnoreCase(SUCCESS)) {
            result = true;
        }

        return result;
    }


    /**
     * Continues the run from the current mJobPosition.
     */
    public void doJobSchedule() {
        doJobSchedule(mJobPosition);
    }

    /**
     * Dispatches the job at jobPosition by type. Asynchronous jobs finish in onPostExecute or a
     * receiver: they increment mJobPosition, report with calc true, and call back here only on
     * success. A FAIL report finishes the run, so a failed job ends the list.
     */
    public void doJobSchedule(int jobPosition) {

        // A null or empty list counts as a finished run: it reports 100 percent and stops.
        if (mArrJobList == null || mArrJobList.size() < 1) {
            Intent intent = new Intent(ACTION_STAGING_WORK_STATE);
            intent.putExtra(EXTRA_STAGING_WORK_TITLE, JOB_LIST_EMPTY);
            intent.putExtra(EXTRA_STAGING_WORK_SUMMARY, "");
            intent.putExtra(EXTRA_STAGING_WORK_STATE, SUCCESS);
            intent.putExtra(EXTRA_STAGING_WORK_REBOOT, isNeedReboot());
            intent.putExtra(EXTRA_STAGING_WORK_PERCENT, 100);

            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            finishJobSchedule();
            return;
        }

        // A position past the end returns without a broadcast or finishJobSchedule.
        if (mArrJobList.size() < jobPosition) {

            return;
        }

        // All internal callers pass mJobPosition, so this end check matches the argument. The
        // reset to 0 lets a later start command begin a new run.
        if (mArrJobList.size() == mJobPosition) {
            mJobPosition = 0;

            Intent intent = new Intent(ACTION_STAGING_WORK_STATE);
            intent.putExtra(EXTRA_STAGING_WORK_TITLE, JOB_LIST_EMPTY);
            intent.putExtra(EXTRA_STAGING_WORK_SUMMARY, "");
            intent.putExtra(EXTRA_STAGING_WORK_STATE, SUCCESS);
            intent.putExtra(EXTRA_STAGING_WORK_REBOOT, isNeedReboot());
            intent.putExtra(EXTRA_STAGING_WORK_PERCENT, 100);

            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            finishJobSchedule();
            return;
        }

        JobEntity tmpJob = mArrJobList.get(jobPosition);

        String logStr = "JobPos : " + jobPosition + " type : " + tmpJob.getJobType() + "\n";
        // Each dispatch records its position and type before the job runs.
        mUtil.appendFile(mLogFile, logStr);

        if (tmpJob.getJobType().equalsIgnoreCase(JOB_TYPE_FILE_DOWNLOAD)) {
            // Existing files are overwritten. DownloadReceiver handles completion and continues
            // the list.
            startDownloadTask(tmpJob.getDownloadUrl(), true);
        } else if (tmpJob.getJobType().equalsIgnoreCase(JOB_TYPE_FILE_COPY)) {
            new AsyncFileCopy().execute(tmpJob);
        } else if (tmpJob.getJobType().equalsIgnoreCase(JOB_TYPE_FILE_DELETE)) {
            // The path is concatenated with no separator, so filePath must end with "/";
            // "/sdcard/Download/" plus "a.apk" gives "/sdcard/Download/a.apk".
            String filePath = tmpJob.getFilePath() + tmpJob.getFileName();
            new AsyncFileDelete().execute(filePath);
        } else if (tmpJob.getJobType().equalsIgnoreCase(JOB_TYPE_APP_INSTALL)) {

            // For installs, the first extra string "true", in any case, requests an uninstall
            // block. Any other value, or no extras, installs without one.
            boolean uninstallBlock = false;
            String filePath = tmpJob.getFilePath() + tmpJob.getFileName();
            ArrayList<String> extraStr = tmpJob.getExtraStr();
            if (extraStr != null && !extraStr.isEmpty() && extraStr.get(0).equalsIgnoreCase("true")) {
                uninstallBlock = true;
            }
            new AsyncInstall(uninstallBlock).execute(filePath);

        } else if (tmpJob.getJobType().equalsIgnoreCase(JOB_TYPE_APP_REMOVE)) {
            // The extra strings are the package names to remove, and a null list throws here.
            String[] array = tmpJob.getExtraStr().toArray(new String[0]);
            new AsyncAppRemove().execute(array);
        } else if (tmpJob.getJobType().equalsIgnoreCase(JOB_TYPE_SEND_ACTION)) {
            Log.d(TAG, "SEND_ACTION : " + tmpJob.getActionName());
            try {
                // Waits two seconds on the calling thread before the task starts, and the task
                // waits two more seconds before sending.
                Thread.sleep(2000);
            } catch (Exception e) {}
            new AsyncSendAction().execute(tmpJob);
        } else if (tmpJob.getJobType().equalsIgnoreCase(JOB_TYPE_START_APP)) {


            // START_APP runs synchronously: it sends an explicit ACTION_MAIN intent built from the
            // job's package, class, flags and typed extras.
            String strRet = "Fail";

            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(new ComponentName(tmpJob.getPackageName(),
                    tmpJob.getClassName()));

            addFlags(intent, tmpJob);
            addStringExtra(intent, tmpJob);
            addIntExtra(intent, tmpJob);
            addBooleanExtra(intent, tmpJob);
            addLongExtra(intent, tmpJob);
            addFloatExtra(intent, tmpJob);
            addStringArrExtra(intent, tmpJob);
            addIntArrExtra(intent, tmpJob);
            addBooleanArrExtra(intent, tmpJob);
            addLongArrExtra(intent, tmpJob);
            addFloatArrExtra(intent, tmpJob);

            try {
                startActivity(intent);
                strRet = SUCCESS;
            } catch (Exception e) {
                e.printStackTrace();
                strRet = FAIL;
            }

            // Incremented before reporting so the percent includes this job. Finishing index 2 of
            // 4 makes mJobPosition 3, which reports 75 percent.
            mJobPosition++;
            sendStateBroadcast(JOB_TYPE_START_APP, tmpJob.getPackageName(), strRet, true);

            // On failure the run was already finished by sendStateBroadcast, so it continues only
            // on success.
            if (isSuccessJobTask(strRet)) {
                doJobSchedule(mJobPosition);
            }
        } else if (tmpJob.getJobType().equalsIgnoreCase(JOB_TYPE_APP_BLACK_LIST)) {
            // The black list disables the named packages and force-stops them; the enable list
            // sets them back to their default state.
            String[] array = tmpJob.getExtraStr().toArray(new String[0]);
            new AsyncBlackList(false).execute(array);

        } else if (tmpJob.getJobType().equalsIgnoreCase(JOB_TYPE_APP_ENABLE_LIST)) {
            String[] array = tmpJob.getExtraStr().toArray(new String[0]);
            new AsyncBlackList(true).execute(array);
        } else if (tmpJob.getJobType().equalsIgnoreCase(JOB_TYPE_APPLY_SETTING)) {

            // APPLY_SETTING reads positional extras: [0] update flag, which is required, [1] apply
            // scanner settings, [2] run in background. Any index that is absent throws and is
            // caught, leaving that flag false; ["Enable"] sets only the update flag, if
            // checkEnable accepts it.
            boolean applyScannerSet = false;
            boolean runOnBackground = false;

            ArrayList<String> extraStr = tmpJob.getExtraStr();
            String value = extraStr.get(0);
            boolean updateEmkit = mUtil.checkEnable(value);

            try {
                value = extraStr.get(1);
                applyScannerSet = mUtil.checkEnable(value);
            } catch (Exception e) {e.printStackTrace();}

            if (extraStr.size() >= 2) {

                try {
                    value = extraStr.get(2);
                    runOnBackground = mUtil.checkEnable(value);
                } catch (Exception e) {e.printStackTrace();}
            }

            // The helper receives this service and the whole config. Nothing in this branch
            // advances mJobPosition.
            RunEmkitAgentUtil runEmkitAgentUtil = new RunEmkitAgentUtil(this,
                    mScan2StageEntity, updateEmkit);

            runEmkitAgentUtil.setApplyScannerSet(applyScannerSet);
            runEmkitAgentUtil.setRunOnBackground(runOnBackground);
            runEmkitAgentUtil.runPmApp(tmpJob.getDownloadUrl());
        } else if (tmpJob.getJobType().equalsIgnoreCase(JOB_TYPE_ENABLE_POWER_LAUNCHER)) {

            // With no extras the kiosk job defaults to "Enable". Enabling passes the powerlauncher
            // section's update URL; disabling calls setIsEnable(false) and passes null.
            String value = "";
            ArrayList<String> extraStr = tmpJob.getExtraStr();

            if (extraStr != null && extraStr.size() > 0) {
                value = extraStr.get(0);
            } else {
                value = "Enable";
            }
            if (mUtil.checkEnable(value)) {
                RunPowerLauncherUtil runPowerLauncherUtil = new RunPowerLauncherUtil(this,
                        mScan2StageEntity);
                runPowerLauncherUtil.runPmApp(mScan2StageEntity.getPowerlauncher_config().getUpdateurl());
            } else {
                RunPowerLauncherUtil runPowerLauncherUtil = new RunPowerLauncherUtil(this,
                        mScan2StageEntity);
                runPowerLauncherUtil.setIsEnable(false);
                runPowerLauncherUtil.runPmApp(null);
            }

        } else if (tmpJob.getJobType().equalsIgnoreCase(JOB_TYPE_RESTORE_DIRECT_CLONE)) {

            // Restores through RunDirectCloneUtil using the job's download URL.
            RunDirectCloneUtil directCloneUtil = new RunDirectCloneUtil(this,
                    mScan2StageEntity);

            directCloneUtil.runPmApp(tmpJob.getDownloadUrl());
        } else if (tmpJob.getJobType().equalsIgnoreCase(JOB_TYPE_RUN_PROGRAM_BUTTON)) {
        } else if (tmpJob.getJobType().equalsIgnoreCase(JOB_TYPE_DELAY_TIME)) {
            // The delay is a millisecond string that AsyncDelay parses, so "5000" waits five
            // seconds.
            new AsyncDelay().execute(tmpJob.getDelayTime());
        } else if (tmpJob.getJobType().equalsIgnoreCase(JOB_TYPE_APPLY_EMSYNC)) {
            // EMSYNC needs an account id that parses as a positive integer, as in "12". A
            // non-numeric id reports FAIL and so does an empty id; "0" or a negative id does
            // nothing and sends no broadcast.
            EmSyncEntity emSyncEntity = mScan2StageEntity.getEmsync_config();

            String accountId = emSyncEntity.getAccountId();

            if (accountId != null && accountId.length() > 0) {

                try {
                    int id = Integer.parseInt(accountId);
                    if (id > 0) {

                        RunEmSyncUtil syncUtil = new RunEmSyncUtil(this, mScan2StageEntity);
                        syncUtil.runPmApp(emSyncEntity.getUpdateurl());
                    }
                } catch (Exception e) {
                    sendStateBroadcast(JOB_TYPE_APPLY_EMSYNC, JOB_TYPE_APPLY_EMSYNC, FAIL, true);
                    e.printStackTrace();
                }
            } else {
                sendStateBroadcast(JOB_TYPE_APPLY_EMSYNC, JOB_TYPE_APPLY_EMSYNC, FAIL, true);
            }

        }

    }

    /***********************************************************************************************
     * START Download
     */
    private void startDownloadTask(String downloadUrl, boolean overWrite) {

        // A null manager marks the first download of this service's life. Only then are the
        // completion receiver and progress observer registered.
        if (mDownloadManager == null) {
            mDownloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

            mDownloadReceiver = new DownloadReceiver();
            IntentFilter completeFilter = new IntentFilter();
            completeFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            completeFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);

            registerReceiver(mDownloadReceiver, completeFilter);

            mObserver = new DownloadObserver(new Handler());
            // Descendant notifications are on, so each download's own URI reaches
            // DownloadObserver.onChange with its id as the last segment.
            getContentResolver().registerContentObserver(Uri.parse("content://downloads/my_downloads/"),
                    true, mObserver);

        }

        // The file name is URL-decoded before the lookup. "a%20b.apk" is checked as "a b.apk", and
        // an existing file with that name is removed so the new download replaces it.
        if (overWrite) {
            String fileName = mUtil.getFileNameFromURL(downloadUrl);
            fileName = Uri.decode(fileName);

            if (mUtil.isDownloadFileExists(fileName)) {
                mUtil.deleteDownloadFile(fileName);
            }
        }

        Uri requestUri = Uri.parse(downloadUrl);

        // The returned id is -1 when the URI is rejected or the request throws.
        long id = enqueueDownload(getApplicationContext(), requestUri, "none");

        // On -1 mCurrentDownloadID keeps its old value, and this job gets no completion callback.
        if (id > -1) {
            mCurrentDownloadID = id;
        }

    }

    /**
     * Queues a DownloadManager request and returns its id, or -1 for a null URI, a non-http(s) URI
     * (which also shows a toast) or an IllegalArgumentException. The plainPathname argument is not
     * read.
     */
    public long enqueueDownload(Context context, Uri uri, String plainPathname) {

        long ret = -1;

        if (uri == null) {
            return ret;
        }

        if (!mUtil.isValidUri(uri)) {
            Toast.makeText(WorkingService.this,
                    "The address is not http or https.2",
                    Toast.LENGTH_SHORT).show();
            return -1;
        }

        try {
            DownloadManager.Request request = new DownloadManager.Request(uri);

            Uri localUri = Uri.parse(DownloadService.TARGET_DOWNLOAD_LOCATION + uri.getLastPathSegment());

            request.setAllowedOverRoaming(true)
                    .setTitle(uri.getLastPathSegment())
                    .setVisibleInDownloadsUi(true)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    .setMimeType(JOB_MIME_TYPE)
                    .setAllowedOverMetered(true)
                    .setDestinationUri(localUri);

            ret = mDownloadManager.enqueue(request);
            Log.d(TAG, "downloadId=" + ret + ", download url=" + uri);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            ret = -1;
        }

        return ret;
    }

    /**
     * Handles DownloadManager completion for the current FILE_DOWNLOAD job only. It advances the
     * position, queries the final status, reports with calc true, and continues the list only on
     * STATUS_SUCCESSFUL.
     */
    private class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                // Completions of other downloads, including DownloadService's own, are ignored.
                if (downloadId != mCurrentDownloadID) {
                    return;
                }

                mJobPosition++;

                // Starts as cancelled so that an empty cursor or an exception leaves a
                // non-successful status and the list does not continue.
                int status = DownloadService.STATUS_CANCELLED;
                Cursor cursor = null;
                try {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(mCurrentDownloadID);
                    cursor = mDownloadManager.query(query);

                    if (cursor.moveToFirst()) {
                        int columnStatus = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        status = cursor.getInt(columnStatus);
                        int columnFileName = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                        String downloadLocalUri =  cursor.getString(columnFileName);

                        // The local URI is turned into a file path, which the broadcast uses as
                        // its summary.
                        String filePath = Uri.parse(downloadLocalUri).getPath();

                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            sendStateBroadcast(JOB_TYPE_FILE_DOWNLOAD, filePath, SUCCESS, true);
                        } else {
                            sendStateBroadcast(JOB_TYPE_FILE_DOWNLOAD, filePath, FAIL, true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    doJobSchedule(mJobPosition);
                }

            }
        }
    }

    /**
     * Shows a percentage toast each time the provider reports a change to one of this service's
     * downloads.
     */
    private class DownloadObserver extends ContentObserver {

        public DownloadObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Changes to the folder URI itself have a non-numeric last segment and return in the
            // catch below.
            String lastPathSegment = uri.getLastPathSegment();

            long downloadId = -1;

            try {
                downloadId = Long.valueOf(lastPathSegment);
            } catch (NumberFormatException e) {
                Log.e(TAG, "NumberFormatException:" + e.getMessage());
                return;
            }

            if (downloadId == -1) {
                Log.e(TAG, "There is an error when parsing the uri : " + uri);
                return;
            }

            // A null MIME type returns early, and any type other than JOB_MIME_TYPE is ignored.
            String mimeType = mDownloadManager.getMimeTypeForDownloadedFile(downloadId);

            if (mimeType == null) {
                return;
            }

            if (mimeType.equalsIgnoreCase(JOB_MIME_TYPE)) {
                Log.d(TAG, "------ job_download uri=" + uri);

                long total = -1;
                long progress = -1;
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);

                Cursor cr = mDownloadManager.query(query);
                if (cr.moveToFirst()) {

                    do {
                        total = cr.getLong(cr.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        progress = cr.getLong(cr
                                .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

                        // Integer percent: 512 of 2048 bytes shows "Download : 25". An unknown or
                        // zero total shows 0 instead of dividing.
                        String text = "Download : " + (total > 0 ? (progress * 100) / total : 0);

                        // The previous toast is cancelled so only the newest percentage stays on
                        // screen.
                        if (mDownloadToast != null) {
                            mDownloadToast.cancel();
                        }

                        mDownloadToast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
                        mDownloadToast.show();

                    } while (cr.moveToNext());
                } else {
                    // The cursor is closed on both the empty and the non-empty path.
                    cr.close();
                    return;
                }
                cr.close();
            }
        }
    }
    /*
     * END Download
     ************************************************************************************************/

    /***********************************************************************************************
     * START Download Zip by Service Class
     */
    private void startDownloadConfigZip(String downloadUrl) {
        // DownloadService performs the download and reports through ACTION_STAGING_DOWNLOAD_STATE,
        // which WorkStateReceiver turns into an unzip and a job run.
        Intent intent = new Intent(getApplicationContext(), DownloadService.class);
        intent.putExtra(DownloadService.DOWNLOAD_URL, downloadUrl);

        getApplicationContext().startService(intent);
    }

    /**
     * An http URL is downloaded by DownloadService with type "OS"; any other value is treated as a
     * local update file. Both paths set KEY_MORE_JOB_LIST.
     */
    private void startDownloadOs(String downloadUrl) {

        if (downloadUrl.startsWith("http")) {
            Intent intent = new Intent(getApplicationContext(), DownloadService.class);
            intent.putExtra(DownloadService.DOWNLOAD_URL, downloadUrl);
            intent.putExtra(DownloadService.EXTRA_DOWNLOAD_TYPE, "OS");

            getApplicationContext().startService(intent);
        } else {
            osUpdateFromOTG(downloadUrl);
        }
        PreferenceUtil preferenceUtil = new PreferenceUtil(getApplicationContext());
        preferenceUtil.putBooleanPreference(PreferenceUtil.KEY_MORE_JOB_LIST, true);


    }

    /**
     * Opens the system update screen for a local update file and does nothing when the file does
     * not exist.
     */
    private void osUpdateFromOTG(String updateURL) {

        File file = new File(updateURL);

        if (file.exists()) {
            Intent sdintent = new Intent();

            // API level P and above, or devices where mUtil.isPM500() is true, use the
            // SDCARD_UPGRADE_SETTINGS action; other devices get the explicit component named
            // below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                sdintent.setAction("android.settings.SDCARD_UPGRADE_SETTINGS");
            } else {
                if (mUtil.isPM500()) {
                    sdintent.setAction("android.settings.SDCARD_UPGRADE_SETTINGS");
                } else {
                    sdintent.setComponent(
                            new ComponentName("com.android.JrdSdcardUpgrade",
                                    "com.android.JrdSdcardUpgrade.JrdSdcardUpgradeActivity"));
                }
            }
            sdintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sdintent.putExtra("path", file.getAbsolutePath());
            sdintent.putExtra("bypass", mUserByPass);
            startActivity(sdintent);
        }
    }

    /***********************************************************************************************
     * START DownloadFileFromURL
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {

        /**
         * Field of DownloadFileFromURL, which fetches a remote config into CACHE_FILE on a worker
         * thread and, in onPostExecute on the main thread, runs it, starts the archive path, or
         * schedules a retry. mStrFurl keeps the URL so the retry alarm and the preference can
         * reuse it.
         */
        private String mStrFurl;

        @Override
        protected void onPreExecute() {
            // Deleting the cached file first means a failed download cannot leave an older config
            // for onPostExecute to find.
            deleteCacheFile();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... f_url) {

            // Polls once per second, with no limit, until a mobile or Wi-Fi network is active.
            while (!checkConnectivityStatus()) {
                try {
                    Thread.sleep(1 * 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            String fileName = "EmInstaller";

            try {
                mStrFurl = f_url[0];
                URL url = new URL(mStrFurl);
                URLConnection connection = url.openConnection();
                connection.setConnectTimeout(10000);
                connection.connect();

                String fileField = connection.getHeaderField("Content-Disposition");

                if (fileField != null && fileField.indexOf("=") != -1) {
                    // Reads the name from Content-Disposition: 'attachment; filename="cfg.json"'
                    // loses its quotes, and splitting on ";" or "=" gives ["attachment", "
                    // filename", "cfg.json"], so index 2 is "cfg.json".
                    fileName = fileField.replace("\"","").split(";|=")[2];
                }

                // this will be useful so that you can show a typical 0-100% progress bar
                int lengthOfFile = connection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream(),
                        8192);

                // Output stream
                OutputStream output = new FileOutputStream(Environment.getExternalStorageDirectory().toString()
                        + "/" + CACHE_FILE);

                // Streams in 1024-byte chunks and publishes an integer percent of the content
                // length after each one.
                byte data[] = new byte[1024];

                long total = 0;

                int count = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    publishProgress("" + (int)((total*100)/lengthOfFile));

                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

            } catch (Exception e) {
                // Errors are only logged. onPostExecute then finds no cached file and schedules a
                // retry.
                Log.e("Error: ", e.getMessage());
            }

            // The log is named after the server's file name, or "EmInstaller" when the header has
            // none.
            createLogFile(fileName);

            return null;
        }

        /**
         * Waits one second on the main thread, then takes one of three paths: a set archive URL
         * hands over to DownloadService; a cached file is parsed and run, with the URL rather than
         * the cache path stored under KEY_CONFIG_FILE_PATH; otherwise a retry is scheduled.
         */
        @Override
        protected void onPostExecute(String file_url) {
            try {
                Thread.sleep(1 * 1000);
            } catch (Exception e) {
            }

            if (mStrDownloadUrl != null && mStrDownloadUrl.length() >= 1) {
                startDownloadConfigZip(mStrDownloadUrl);
            } else {
                String configPath = Environment.getExternalStorageDirectory().toString()+ "/" + CACHE_FILE;
                File cfgFile = new File(configPath);

                if (cfgFile.exists()) {

                    new PreferenceUtil(getApplicationContext())
                            .putStringPreference(PreferenceUtil.KEY_CONFIG_FILE_PATH, mStrFurl);
                    String config = mUtil.readFile(cfgFile);

                    mScan2StageEntity = mGson.fromJson(config, Scan2StageEntity.class);
                    processJobSchedule();
                } else {
                    Calendar calendar = Calendar.getInstance();

                    // The retry fires ten minutes from now, so a failure at 09:55 schedules 10:05.
                    calendar.add(Calendar.MINUTE, 10);
                    Intent intent = new Intent(getApplicationContext(),
                            SyncAlarmReceiver.class);

                    intent.putExtra("config_url", mStrFurl);
                    // Request code 0 with FLAG_UPDATE_CURRENT means a later retry replaces the
                    // extras of the same pending broadcast instead of adding a second one.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(
                            getApplicationContext(), 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) getApplicationContext()
                            .getSystemService(Context.ALARM_SERVICE);

                    alarmManager.setAlarmClock(
                            new AlarmManager.AlarmClockInfo(
                                    calendar.getTimeInMillis(), pendingIntent),
                            pendingIntent);

                    // With no config to run, the UI still gets a finished, 100 percent state
                    // before the service stops.
                    Intent intentWork = new Intent(ACTION_STAGING_WORK_STATE);
                    intentWork.putExtra(EXTRA_STAGING_WORK_TITLE, JOB_LIST_EMPTY);
                    intentWork.putExtra(EXTRA_STAGING_WORK_SUMMARY, "");
                    intentWork.putExtra(EXTRA_STAGING_WORK_STATE, SUCCESS);
                    intentWork.putExtra(EXTRA_STAGING_WORK_REBOOT, isNeedReboot());
                    intentWork.putExtra(EXTRA_STAGING_WORK_PERCENT, 100);

                    LocalBroadcastManager.getInstance(getApplicationContext()).
                            sendBroadcast(intentWork);

                    finishJobSchedule();

                }
            }
        }

        /**
         * Wi-Fi counts as connected only when the adapter is on and associated; a network id of -1
         * means no access point.
         */
        private boolean checkWifiOnAndConnected() {
            WifiManager wifiMgr = (WifiManager) getApplicationContext()
                    .getSystemService(WIFI_SERVICE);

            if (wifiMgr.isWifiEnabled()) { // Wi-Fi adapter is ON

                WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

                if( wifiInfo.getNetworkId() == -1 ){
                    return false; // Not connected to an access point
                }
                return true; // Connected to an access point
            } else {
                return false; // Wi-Fi adapter is OFF
            }
        }

        /**
         * Only an active mobile or Wi-Fi network counts as a connection. Any other type, or no
         * active network, returns false and keeps the download loop waiting.
         */
        public boolean checkConnectivityStatus() {
            ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            if (null != activeNetwork) {
                if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                    return true;

                if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                    return true;
                return false;
            } else
                return false;

        }
    }
    /*
     * END DownloadFileFromURL
     ************************************************************************************************/

    /***********************************************************************************************
     * START AsyncUnzip
     */
    private class AsyncUnzip extends AsyncTask<String, Void, Boolean> {

        /**
         * Field of AsyncUnzip, which takes (target folder, archive path), unpacks the archive,
         * finds the config and runs it. mFileName keeps the archive path for the result broadcast
         * and for resolving the config.
         */
        private String mFileName;

        public AsyncUnzip() {}

        @Override
        protected Boolean doInBackground(String... filePath) {
            String targetPath = filePath[0];
            String zipFile = filePath[1];
            mFileName = zipFile;

            Boolean ret = mUtil.unzipexam(targetPath, zipFile);

            try {
                // Pauses one second after extraction before reporting.
                Thread.sleep(1 * 1000);
            } catch (Exception e) {}

            return ret;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result) {
                // Reported with calc false because the job list is not loaded yet.
                sendStateBroadcast(JOB_TYPE_UNZIP, mFileName, SUCCESS, false);
            } else {
                sendStateBroadcast(JOB_TYPE_UNZIP, mFileName, FAIL, false);
            }

            boolean needLog = false;
            String configFilePath;

            // For an http job file the config is the cached download. Otherwise it is the job file
            // name inside a folder named after the archive: "/sdcard/Download/kit.zip" with
            // "eminstall.json" gives "/sdcard/Download/kit/eminstall.json".
            if (mStrJobFile != null && mStrJobFile.startsWith("http")) {
                configFilePath = Environment.getExternalStorageDirectory().toString()
                        + "/" + CACHE_FILE;
            } else {
                needLog = true;
                configFilePath = mFileName
                        .substring(0, mFileName.lastIndexOf("."))
                        + "/" + mStrJobFile;
            }


            new PreferenceUtil(getApplicationContext()).putStringPreference(PreferenceUtil.KEY_CONFIG_FILE_PATH, configFilePath);

            File cfgFile = new File(configFilePath);

            if (cfgFile.exists()) {

                String config = mUtil.readFile(cfgFile);
                mScan2StageEntity = mGson.fromJson(config, Scan2StageEntity.class);

                // A log is created here only for the local-file case; the http case already named
                // one in DownloadFileFromURL.
                if (needLog && mLogFile == null) {
                    createLogFile(cfgFile.getName());
                }

                processJobSchedule();
            }

        }
    }
    /*
     * END AsyncUnzip
     ************************************************************************************************/

    /***********************************************************************************************
     * START Log
     */
    private void createLogFile(String fileName) {
        // Makes or reuses a log file. If LOG_PATH plus fileName already exists, that file is
        // reused as is. Otherwise a new name is built as
        // fileName_Success_year-month-dayThour:minute:second.log with fields not zero-padded, so 9
        // hours 7 minutes 3 seconds appears as "T9:7:3". Failures are only printed, which can
        // leave mLogFile pointing at a file that was not created.
        try {
            File dirFile = new File(LOG_PATH);

            if (!dirFile.exists()) {
                dirFile.mkdir();
            }

            mLogFile = new File(LOG_PATH + fileName);

            if (mLogFile.exists()) {
                return;
            }

            Calendar calendar = Calendar.getInstance();

            // Calendar months start at 0, so one is added to give the usual month number.
            String logFileName = fileName + "_Success_" + calendar.get(Calendar.YEAR) + "-"
            + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DATE) + "T"
                    + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + ":"
                    + calendar.get(Calendar.SECOND) + ".log";

            mLogFile = new File(LOG_PATH + logFileName);
            mLogFile.createNewFile();

            // The media scan makes the new log visible to file browsers over USB.
            getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.parse("file://" + LOG_PATH + logFileName)));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the cached remote config if it is present.
     */
    private void deleteCacheFile() {
        String configPath = Environment.getExternalStorageDirectory().toString()
                + "/" + CACHE_FILE;
        File file = new File(configPath);

        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Broadcasts one step's result, appends it to the log, and ends the run on failure or
     * completion. With calc, percent is mJobPosition*100/size in integer division, so 2 of 3 gives
     * 66 and 3 of 3 gives 100. calc needs a non-null, non-empty mArrJobList, and every call needs
     * mLogFile set.
     */
    public void sendStateBroadcast(String title, String summary, String result, boolean calc) {
        int percent = 0;
        if (calc) {
            percent = ((mJobPosition * 100) / mArrJobList.size());

            // At 100 percent the cached config is no longer needed and is deleted.
            if (percent == 100) {
                deleteCacheFile();
            }
        }

        Intent intent = new Intent(ACTION_STAGING_WORK_STATE);
        intent.putExtra(EXTRA_STAGING_WORK_TITLE, title);
        intent.putExtra(EXTRA_STAGING_WORK_SUMMARY, summary);
        intent.putExtra(EXTRA_STAGING_WORK_STATE, result);
        intent.putExtra(EXTRA_STAGING_WORK_REBOOT, isNeedReboot());
        intent.putExtra(EXTRA_STAGING_WORK_PERCENT, percent);

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        String str = title + " : " + summary + " : " + result + "\n\n";

        mUtil.appendFile(mLogFile, str);

        // Any result other than SUCCESS ends the run and marks the log by renaming it.
        if (!result.equalsIgnoreCase(SUCCESS)) {
            String lastName = mLogFile.getName();
            int successAt = lastName.lastIndexOf("_Success_");
            // Replaces the last "_Success_" marker: "a_Success_T.log" becomes "a_Fail_T.log". A
            // name without the marker is used unchanged.
            String resultFileName = successAt < 0 ? lastName
                    : lastName.substring(0, successAt) + "_Fail_" + lastName.substring(successAt + "_Success_".length());
            File failFile = new File(LOG_PATH + resultFileName);
            mLogFile.renameTo(failFile);

            getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.parse("file://" + LOG_PATH + resultFileName)));

            finishJobSchedule();
        }
       
        // A run that reaches 100 percent stops here as well as through doJobSchedule's end check.
        if (percent == 100) {
            finishJobSchedule();
        }
    }
    /*
     * END Log
     ************************************************************************************************/


    /***********************************************************************************************
     * START AsyncSendAction
     */
    private class AsyncSendAction extends AsyncTask<JobEntity, Void, Boolean> {

        /**
         * Field of AsyncSendAction, which builds an intent from a SEND_ACTION job and starts an
         * activity or sends a broadcast. It keeps the action name for the result report, which is
         * SUCCESS in every case.
         */
        private String mAction = "";

        public AsyncSendAction() {}

        @Override
        protected Boolean doInBackground(JobEntity... entities) {

            try {
                Thread.sleep(2 * 1000);
            } catch (Exception e) {}

            JobEntity jobEntity = entities[0];
            mAction = jobEntity.getActionName();


            Intent intent = new Intent();
            intent.setAction(jobEntity.getActionName());
            // FLAG_ACTIVITY_NEW_TASK is needed because activities are started from a Service
            // context, which has no task of its own.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // A component is set only when a package name is given, so the intent is explicit only
            // in that case and otherwise resolved by its action and categories.
            if (jobEntity.getPackageName() != null && jobEntity.getPackageName().length() > 0) {
                intent.setComponent(new ComponentName(jobEntity.getPackageName(),
                        jobEntity.getClassName()));
            }

            if (jobEntity.getCategory() != null && jobEntity.getCategory().size() > 0) {

                for (String category : jobEntity.getCategory()) {
                    intent.addCategory(category);
                }
            }

            addFlags(intent, jobEntity);
            addStringExtra(intent, jobEntity);
            addIntExtra(intent, jobEntity);
            addBooleanExtra(intent, jobEntity);
            addLongExtra(intent, jobEntity);
            addFloatExtra(intent, jobEntity);
            addStringArrExtra(intent, jobEntity);
            addIntArrExtra(intent, jobEntity);
            addBooleanArrExtra(intent, jobEntity);
            addLongArrExtra(intent, jobEntity);
            addFloatArrExtra(intent, jobEntity);

            // Only the action type "ACTIVITY", in any case, starts an activity; a null or any
            // other type sends a broadcast.
            if (jobEntity.getActionType() != null &&
                    jobEntity.getActionType().equalsIgnoreCase("ACTIVITY")) {
                startActivity(intent);
            } else {
                sendBroadcast(intent);
            }

            try {
                Thread.sleep(1 * 1000);
            } catch (Exception e) {}

            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // The list always continues after SEND_ACTION, since no result is checked.
            mJobPosition++;
            sendStateBroadcast(JOB_TYPE_SEND_ACTION, mAction, SUCCESS, true);

            doJobSchedule(mJobPosition);
        }
    }
    /*
     * END AsyncSendAction
     ************************************************************************************************/

    /***********************************************************************************************
     * START AsyncFileCopy
     */
    private class AsyncFileCopy extends AsyncTask<JobEntity, Void, Boolean> {

        /**
         * Field of AsyncFileCopy, which copies the file at the job's fileName, a full source path,
         * into the folder given by filePath, keeping the source's last segment.
         * "/sdcard/Download/a.txt" into "/sdcard/Target/" gives "/sdcard/Target/a.txt". mFileName
         * keeps the source for the report.
         */
        private String mFileName;

        public AsyncFileCopy() {}

        @Override
        protected Boolean doInBackground(JobEntity... entities) {

            boolean result = false;

            try {
                JobEntity entity = entities[0];
                String filePath = entity.getFilePath();
                String fileName = entity.getFileName();

                mFileName = fileName;


                File file = new File(filePath);
                boolean dirReady = true;
                // A missing destination folder is created with its parents. If creation fails the
                // copy is still tried, but the result is false.
                if (!file.exists()) {
                    dirReady = file.mkdirs();

                    if (!dirReady) {
                        Log.e("TravellerLog :: ", "Problem creating Image folder");
                    }
                }

                String copyFileName = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length());

                FileInputStream inStream = new FileInputStream(fileName);
                FileOutputStream outStream = new FileOutputStream(filePath + copyFileName);
                BufferedInputStream bis = new BufferedInputStream(inStream);
                BufferedOutputStream bos = new BufferedOutputStream(outStream);

                try {
                    // IOUtils.copy returns -1 for streams over Integer.MAX_VALUE bytes, so copies
                    // that large report false even though they were written.
                    result = IOUtils.copy(bis, bos) >= 0 && dirReady;
                } finally {
                    // The buffered output is closed first so its buffer is flushed into the file.
                    bos.close();
                    bis.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Thread.sleep(1 * 1000);
            } catch (Exception e) {}


            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Each outcome advances the position; only success moves on to the next job.
            mJobPosition++;

            if (result) {
                sendStateBroadcast(JOB_TYPE_FILE_COPY, mFileName, SUCCESS, true);
            } else {
                sendStateBroadcast(JOB_TYPE_FILE_COPY, mFileName, FAIL, true);
            }

            if (result) {
                doJobSchedule(mJobPosition);
            }
        }
    }
    /*
     * END AsyncFileCopy
     ************************************************************************************************/

    /***********************************************************************************************
     * START AsyncFileDelete
     */
    private class AsyncFileDelete extends AsyncTask<String, Void, Boolean> {

        /**
         * Field of AsyncFileDelete, which deletes one file and waits a second before reporting. A
         * missing file gives false, which reports FAIL and ends the run.
         */
        String mFileName;
        @Override
        protected Boolean doInBackground(String... fileNames) {
            boolean result = false;
            String fileName = fileNames[0];
            mFileName = fileName;

            File file = new File(fileName);

            if (file.exists()) {
                result = file.delete();
            }

            try {
                Thread.sleep(1 * 1000);
            } catch (Exception e) {}

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        mJobPosition++;

        if (result) {
            sendStateBroadcast(JOB_TYPE_FILE_DELETE, mFileName, SUCCESS, true);
        } else {
            sendStateBroadcast(JOB_TYPE_FILE_DELETE, mFileName, FAIL, true);
        }

        if (result) {
            doJobSchedule(mJobPosition);
        }
    }
    }
    /*
     * END AsyncFileDelete
     ************************************************************************************************/

    /***********************************************************************************************
     * START AsyncInstall
     */
    private class AsyncInstall extends AsyncTask<String, Void, Boolean> {

        /**
         * Field of AsyncInstall, which installs the APK at the given path with or without the
         * uninstall block. mApkFileName is the part after the last "/" and is used as the report
         * summary.
         */
        private String mApkFileName;
        private boolean mUninstallBlock = false;

        public AsyncInstall(boolean uninstallBlock) {
            mUninstallBlock = uninstallBlock;
        }

        @Override
        protected Boolean doInBackground(String... filePath) {
            String apkFilePath = filePath[0];
            mApkFileName = apkFilePath.substring(apkFilePath.lastIndexOf('/') + 1,
                    apkFilePath.length());

            boolean ret = false;

            if ((apkFilePath != null) && !apkFilePath.isEmpty()) {

                // API level P and above installs through installPackageAsManager; older levels use
                // installPackageAsProcess.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ret = mUtil.installPackageAsManager(getApplicationContext(), apkFilePath, mUninstallBlock);
                } else {
                    ret = mUtil.installPackageAsProcess(getApplicationContext(), apkFilePath, mUninstallBlock);
                }
                try {
                    Thread.sleep(1 * 1000);
                } catch (Exception e) {}
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            mJobPosition++;

            if (result) {
                sendStateBroadcast(JOB_TYPE_APP_INSTALL, mApkFileName, SUCCESS, true);
            } else {
                sendStateBroadcast(JOB_TYPE_APP_INSTALL, mApkFileName, FAIL, true);
            }

            if (result) {
                doJobSchedule(mJobPosition);
            }
        }
    }
    /*
     * END AsyncInstall
     ************************************************************************************************/

    /***********************************************************************************************
     * START AsyncAppRemove
     */
    private class AsyncAppRemove extends AsyncTask<String, Void, Boolean> {

        /**
         * AsyncAppRemove uninstalls each listed package with a one-second pause between them. The
         * result is true in every case, since uninstallPackage's outcome is not read, so the list
         * continues.
         */
        public AsyncAppRemove() {}

        @Override
        protected Boolean doInBackground(String... array) {
            Boolean result = true;

            List<String> list = new ArrayList<String>(Arrays.asList(array));

            for (String pkName : list) {
                mUtil.uninstallPackage(getApplicationContext(), pkName);

                try {
                    Thread.sleep(1 * 1000);
                } catch (Exception e) {}

            }

            try {
                Thread.sleep(1 * 1000);
            } catch (Exception e) {}

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            mJobPosition++;

            if (result) {
                sendStateBroadcast(JOB_TYPE_APP_REMOVE, " ", SUCCESS, true);
            } else {
                sendStateBroadcast(JOB_TYPE_APP_REMOVE, " ", FAIL, true);
            }

            if (result) {
                doJobSchedule(mJobPosition);
            }
        }
    }
    /*
     * END AsyncAppRemove
     ************************************************************************************************/

    /***********************************************************************************************
     *
     * Job
     *  - Flag
     *  - ExtraStr
     *  - ExtraLong
     *  - ExtraFloat
     *  - ExtraInteger
     *  - ExtraBoolean
     */
    private void addFlags(Intent intent, JobEntity entity) {

        // Adds the flags named in the job, matched case-insensitively; unknown names are skipped.
        // The caller has already set FLAG_ACTIVITY_NEW_TASK.
        if (entity.getFlags() != null && entity.getFlags().size() > 0) {
            List<String> flags = entity.getFlags();

            for (String flagValue : flags) {

                if (flagValue.equalsIgnoreCase("FLAG_ACTIVITY_CLEAR_TOP")) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                } else if (flagValue.equalsIgnoreCase("FLAG_ACTIVITY_MULTIPLE_TASK")) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                } else if (flagValue.equalsIgnoreCase("FLAG_ACTIVITY_CLEAR_TASK")) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else if (flagValue.equalsIgnoreCase("FLAG_ACTIVITY_SINGLE_TOP")) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                } else if (flagValue.equalsIgnoreCase("FLAG_ACTIVITY_REORDER_TO_FRONT")) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } else if (flagValue.equalsIgnoreCase("FLAG_ACTIVITY_NO_HISTORY")) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                } else if (flagValue.equalsIgnoreCase("FLAG_ACTIVITY_MULTIPLE_TASK")) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                } else if (flagValue.equalsIgnoreCase("FLAG_ACTIVITY_BROUGHT_TO_FRONT")) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                }
            }
        }
    }

    /**
     * Entries are "key=value", so "mode=fast" adds the string "fast" under "mode". Entries under
     * two characters are skipped. Text after a second "=" is dropped, and an entry with no "="
     * throws out of this method, since there is no catch here.
     */
    private void addStringExtra(Intent intent, JobEntity entity) {

        ArrayList<String> extraStr = entity.getExtraStr();

        if (extraStr != null && extraStr.size() > 0) {
            for (String str : extraStr) {

                if (str.length() < 2) {
                    continue;
                }

                String[] key = str.split("=");
                intent.putExtra(key[0], key[1]);
            }
        }
    }

    /**
     * Same "key=value" form parsed as an int, so "count=5" adds 5. A malformed entry is skipped
     * without a report.
     */
    private void addIntExtra(Intent intent, JobEntity entity) {
        ArrayList<String> extraInt = entity.getExtraInt();

        if (extraInt != null && extraInt.size() > 0) {
            for (String str : extraInt) {

                if (str.length() < 2) {
                    continue;
                }
                try {
                    String[] key = str.split("=");
                    int value = Integer.parseInt(key[1]);
                    intent.putExtra(key[0], value);
                } catch (Exception e) {}

            }
        }
    }

    /**
     * Boolean.parseBoolean does not throw: only "true", in any case, gives true, and any other
     * value gives false.
     */
    private void addBooleanExtra(Intent intent, JobEntity entity) {
        ArrayList<String> extraBoolean = entity.getExtraBoolean();

        if (extraBoolean != null && extraBoolean.size() > 0) {
            for (String str : extraBoolean) {

                if (str.length() < 2) {
                    continue;
                }
                try {
                    String[] key = str.split("=");
                    boolean value = Boolean.parseBoolean(key[1]);
                    intent.putExtra(key[0], value);
                } catch (Exception e) {}

            }
        }
    }

    /**
     * Long variant: "id=9000000000" adds a long. Malformed entries are skipped.
     */
    private void addLongExtra(Intent intent, JobEntity entity) {

        ArrayList<String> extraLongs = entity.getExtraLong();

        if (extraLongs != null && extraLongs.size() > 0) {
            for (String str : extraLongs) {

                if (str.length() < 2) {
                    continue;
                }
                try {
                    String[] key = str.split("=");
                    long value = Long.parseLong(key[1]);
                    intent.putExtra(key[0], value);
                } catch (Exception e) {}

            }
        }
    }

    /**
     * Float variant: "scale=1.5" adds 1.5f. Malformed entries are skipped.
     */
    private void addFloatExtra(Intent intent, JobEntity entity) {

        ArrayList<String> extraFloat = entity.getExtraFloat();

        if (extraFloat != null && extraFloat.size() > 0) {
            for (String str : extraFloat) {

                if (str.length() < 2) {
                    continue;
                }

                try {
                    String[] key = str.split("=");
                    float value = Float.parseFloat(key[1]);
                    intent.putExtra(key[0], value);
                } catch (Exception e) {}

            }
        }
    }


    /**
     * Array values are separated by "|", escaped because split takes a regex, so "ids=a|b|c" adds
     * ["a","b","c"].
     */
    private void addStringArrExtra(Intent intent, JobEntity entity) {
        ArrayList<String> arr = entity.getExtraStrArr();

        if (arr != null && arr.size() > 0) {

            for (String value : arr) {

                if (value.length() < 2) {
                    continue;
                }

                String[] key = value.split("=");
                String[] arrValue = key[1].split("\\|");
                intent.putExtra(key[0], arrValue);
            }
        }
    }

    /**
     * A bad element drops the whole extra: "n=1|x|3" adds nothing, while "n=1|2|3" adds [1,2,3].
     */
    private void addIntArrExtra(Intent intent, JobEntity entity) {
        ArrayList<String> arr = entity.getExtraIntArr();

        if (arr != null && arr.size() > 0) {

            for (String value : arr) {
                if (value.length() < 2) {
                    continue;
                }
                try {
                    String[] key = value.split("=");
                    String[] arrValue = key[1].split("\\|");
                    int[] intArr = new int[arrValue.length];

                    for (int i = 0; i < arrValue.length; i++) {
                        intArr[i] = Integer.parseInt(arrValue[i]);
                    }
                    intent.putExtra(key[0], intArr);
                } catch (Exception e) {}
            }
        }
    }
    /**
     * Each element goes through parseBoolean, so "f=true|no" adds [true,false] and cannot fail on
     * element text.
     */
    private void addBooleanArrExtra(Intent intent, JobEntity entity) {
        ArrayList<String> arr = entity.getExtraBooleanArr();

        if (arr != null && arr.size() > 0) {

            for (String value : arr) {
                if (value.length() < 2) {
                    continue;
                }
                try {
                    String[] key = value.split("=");
                    String[] arrValue = key[1].split("\\|");
                    boolean[] boolArr = new boolean[arrValue.length];

                    for (int i = 0; i < arrValue.length; i++) {
                        boolArr[i] = Boolean.parseBoolean(arrValue[i]);
                    }
                    intent.putExtra(key[0], boolArr);
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Long array variant. One bad element discards the entry.
     */
    private void addLongArrExtra(Intent intent, JobEntity entity) {
        ArrayList<String> arr = entity.getExtraLongArr();

        if (arr != null && arr.size() > 0) {

            for (String value : arr) {
                if (value.length() < 2) {
                    continue;
                }

                try {
                    String[] key = value.split("=");
                    String[] arrValue = key[1].split("\\|");
                    long[] longArr = new long[arrValue.length];

                    for (int i = 0; i < arrValue.length; i++) {
                        longArr[i] = Long.parseLong(arrValue[i]);
                    }
                    intent.putExtra(key[0], longArr);
                } catch (Exception e) {}
            }
        }
    }
    /**
     * Float array variant. One bad element discards the entry.
     */
    private void addFloatArrExtra(Intent intent, JobEntity entity) {
        ArrayList<String> arr = entity.getExtraFloatArr();

        if (arr != null && arr.size() > 0) {

            for (String value : arr) {
                if (value.length() < 2) {
                    continue;
                }
                try {
                    String[] key = value.split("=");
                    String[] arrValue = key[1].split("\\|");
                    float[] floatArr = new float[arrValue.length];

                    for (int i = 0; i < arrValue.length; i++) {
                        floatArr[i] = Float.parseFloat(arrValue[i]);
                    }
                    intent.putExtra(key[0], floatArr);
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Every end of a run comes through here: Wi-Fi cleanup runs first, then stopSelf leads to
     * onDestroy, which unregisters the receivers.
     */
    private void finishJobSchedule() {
        removeWifiConfig();
        stopSelf();
    }

    /**
     * Removes every saved network whose SSID is not listed in the WLAN section. The SSID is
     * compared with quotes stripped and without case, so with "Office" and "Guest" saved and
     * ["office"] listed, only "Guest" is removed. A missing section, an empty list or no saved
     * networks removes nothing.
     */
    private void removeWifiConfig() {

        if (mScan2StageEntity == null || mScan2StageEntity.getWlan_config() == null) {
            return;
        }

        ArrayList<WifiEntity> wifiEntities = mScan2StageEntity.getWlan_config().getWifi_config();

        WifiManager wifiManager = (WifiManager)
                getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> netList = wifiManager.getConfiguredNetworks();

        if (netList == null || netList.size() < 1
                || wifiEntities == null || wifiEntities.size() < 1) {
            return;
        }

        for(WifiConfiguration wifiConfiguration : netList) {
            String ssid = wifiConfiguration.SSID.replaceAll("\"", "");
            boolean ret = false;

            for (WifiEntity wifiEntity : wifiEntities) {

                if (wifiEntity.getSsid().equalsIgnoreCase(ssid)) {
                    ret = true;
                    break;
                }
            }
            if (ret) {
                continue;
            }
            wifiManager.removeNetwork(wifiConfiguration.networkId);
        }
    }

    private void doMasterClear(){
        // Broadcasts the MASTER_CLEAR action with the extra set so that external storage is not
        // wiped.
        final Intent intent = new Intent("android.intent.action.MASTER_CLEAR");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("android.intent.extra.REASON", "MasterClearConfirm");
        intent.putExtra("android.intent.extra.WIPE_EXTERNAL_STORAGE", false);
        sendBroadcast(intent);
    }

    private void doScannerReset() {
    }

    /**
     * Turns off automatic sync globally, then turns off calendar sync for each account of the type
     * named in the code. Failures are thrown to the caller.
     */
    public void syncAllAccounts(Context context) throws Exception{

        ContentResolver.setMasterSyncAutomatically(false);

        AccountManager accountMgr = AccountManager.get(context);
        Account[] accounts = accountMgr.getAccountsByType("com.google");

        for(Account acc : accounts){
            ContentResolver.setSyncAutomatically(acc, "com.android.calendar", false);
        }
    }
    /*
     * END
     ************************************************************************************************/

    /***********************************************************************************************
     * START GMS Config
     */
    private void processGmsConfig() {

        // Applies the package-state section. It writes the update setting, then starts one
        // AsyncPackageConfig per entry: APP_ENABLE_LIST entries enable and all others disable.
        // These tasks do not touch mJobPosition or drive the job list.
        GmsPackageEntity gmsPackageEntity = mScan2StageEntity.getGmsPackage_config();

        if (gmsPackageEntity != null) {

            setGooglePlayUpdate(gmsPackageEntity.getGoogle_play_update());

            if (gmsPackageEntity.getGmspackage_info() != null &&
                    gmsPackageEntity.getGmspackage_info().size() > 0 ) {


                for (int i = 0; i < gmsPackageEntity.getGmspackage_info().size(); i++) {
                    JobEntity job = gmsPackageEntity.getGmspackage_info().get(i);
                    boolean isEnable = false;

                    if (job.getJobType().equalsIgnoreCase(JOB_TYPE_APP_ENABLE_LIST)) {
                        isEnable = true;
                    }

                    ArrayList<String> extra = job.getExtraStr();
                    String[] array = extra.toArray(new String[0]);

                    new AsyncPackageConfig(isEnable).execute(array);

                    // A disable entry naming GMS_CALENDAR or GMS_KEEP_NOTE also sends a state
                    // broadcast that has only percent -1 and no title or result.
                    if (!isEnable &&
                            (extra.indexOf(GMS_CALENDAR) > -1 ||
                            extra.indexOf(GMS_KEEP_NOTE) > -1) ) {
                        Intent intent = new Intent(ACTION_STAGING_WORK_STATE);
                        intent.putExtra(EXTRA_STAGING_WORK_PERCENT, -1);

                        LocalBroadcastManager.getInstance(getApplicationContext())
                                .sendBroadcast(intent);

                    }
                }
            }
        }
    }
    /*
     * END GMS Config
     ************************************************************************************************/

    /***********************************************************************************************
     * START AsyncPackageConfig
     */
    private class AsyncPackageConfig extends AsyncTask<String, Void, Boolean>{

        /**
         * Field of AsyncPackageConfig, the package-state task used by processGmsConfig. It works
         * like AsyncBlackList but does not disable GMS_CALENDAR or GMS_KEEP_NOTE, does not
         * force-stop, reports with calc false and does not continue the list.
         */
        private final boolean mEnabled;

        public AsyncPackageConfig(boolean enabled) {
            mEnabled = enabled;
        }

        @Override
        protected Boolean doInBackground(String... packageNames) {
            PackageManager pm = getApplicationContext().getPackageManager();
            // Enabling sets the DEFAULT state, so the manifest's own enabled value applies, rather
            // than forcing ENABLED.
            int newState = mEnabled ? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;


            List<String> list = new ArrayList<String>(Arrays.asList(packageNames));
            List<PackageInfo> packages = pm.getInstalledPackages(0);

            for (PackageInfo packageInfo : packages) {
                ApplicationInfo appInfo = packageInfo.applicationInfo;
                String currPackage = appInfo.packageName;

                // calendar and keep are never disabled here
                if (list.contains(currPackage)
                        && (mEnabled != true &&
                            (currPackage.equalsIgnoreCase(GMS_CALENDAR)
                            || currPackage.equalsIgnoreCase(GMS_KEEP_NOTE))) == false ) {

                    // Only packages whose current enabled flag differs from the target are
                    // changed.
                    if (appInfo.enabled != mEnabled) {

                        try {
                            // A plain package name has no "/", so unflattenFromString returns null
                            // and the app-wide setting is used.
                            ComponentName componentName = ComponentName.unflattenFromString(currPackage);
                            if (componentName == null) {
                                pm.setApplicationEnabledSetting(currPackage, newState, 0);
                                Log.i("AAAA", "Package " + currPackage + " new state: "
                                        + pm.getApplicationEnabledSetting(currPackage));
                                continue;
                            }

                            pm.setComponentEnabledSetting(componentName,
                                    newState,
                                    0);

                            Log.i("AAAA", "Component " + componentName.toShortString()
                                    + " new state: " + pm.getComponentEnabledSetting(componentName));
                        } catch (Exception e) {e.printStackTrace();}
                    }
                }
            }

            try {
                Thread.sleep(1 * 1000);
            } catch (Exception e) {}

            return true;
        }

        @Override
        protected void onPostExecute(Boolean bool) {

            super.onPostExecute(bool);
            String str = JOB_TYPE_APP_BLACK_LIST;

            if (mEnabled) {
                str = JOB_TYPE_APP_ENABLE_LIST;
            }

            if (bool) {
                sendStateBroadcast(str, " ", SUCCESS, false);
            } else {
                sendStateBroadcast(str, " ", FAIL, false);
            }
        }
    }
    /*
     * END AsyncPackageConfig
     ************************************************************************************************/

    class WorkStateReceiver extends BroadcastReceiver {

        /**
         * Reacts to DownloadService results. It records the id, reports a failure, which ends the
         * run, and on success either unpacks an archive or starts an OS update from a .pfu file.
         * Paused, cancelled and running states are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equalsIgnoreCase(DownloadService.ACTION_STAGING_DOWNLOAD_STATE)) {
                long id = intent.getLongExtra(DownloadService.EXTRA_STAGING_DOWNLOAD_ID, -1);

                if (id > 0) {
                    mDownloadID = id;
                }

                int result = intent.getIntExtra(DownloadService.EXTRA_STAGING_DOWNLOAD_STATE, -1);

                if (result == DownloadManager.STATUS_PAUSED) {
                } else if (result == DownloadService.STATUS_CANCELLED) {
                } else if (result == DownloadManager.STATUS_RUNNING) {
                } else if (result == DownloadManager.STATUS_FAILED) {
                    sendStateBroadcast(JOB_TYPE_FILE_DOWNLOAD, "", FAIL, false);
                } else if (result == DownloadManager.STATUS_SUCCESSFUL) {
                    String fileName = intent
                            .getStringExtra(DownloadService.EXTRA_STAGING_DOWNLOAD_LOCATION);
                    // "/sdcard/Download/kit.zip" gives "kit.zip", then "kit", then the extraction
                    // folder "/sdcard/Download/kit/". A name with no "." makes lastIndexOf return
                    // -1, and the substring throws.
                    String downloadedFileName = fileName.substring(fileName.lastIndexOf('/') + 1, fileName.length());
                    String archiveFileName = downloadedFileName.substring(0,downloadedFileName.lastIndexOf("."));



                    String extractFileName = fileName.substring(0, fileName
                            .lastIndexOf('/') + 1) + archiveFileName + "/";

                    // The full path is reported with calc false, since the job list is not loaded
                    // yet.
                    sendStateBroadcast(JOB_TYPE_FILE_DOWNLOAD, fileName, SUCCESS, false);

                    if (downloadedFileName.endsWith("ZIP") || downloadedFileName.endsWith("zip")) {
                        new AsyncUnzip().execute(extractFileName, fileName);
                    } else if (downloadedFileName.endsWith("PFU") || downloadedFileName.endsWith("pfu")) {
                        // Written before the upgrade activity opens so that a later start can find
                        // the pending list flag, the log name and the requested resets.
                        PreferenceUtil preferenceUtil = new PreferenceUtil(getApplicationContext());
                        preferenceUtil.putBooleanPreference(PreferenceUtil.KEY_MORE_JOB_LIST, true);
                        preferenceUtil.putStringPreference(PreferenceUtil.KEY_EMLOG_FILE_NAME, mLogFile.getName());

                        if (mNeedFactoryReset) {
                            preferenceUtil.putBooleanPreference(PreferenceUtil.KEY_DO_FACTORY_RESET, true);
                        }
                        if (mNeedScannerReset) {
                            preferenceUtil.putBooleanPreference(PreferenceUtil.KEY_DO_SCANNER_RESET, true);
                        }
                        Intent sdintent = new Intent();

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            sdintent.setAction("android.settings.SDCARD_UPGRADE_SETTINGS");
                        } else {
                            if (mUtil.isPM500()) {
                                sdintent.setAction("android.settings.SDCARD_UPGRADE_SETTINGS");
                            } else {
                                sdintent.setComponent(
                                        new ComponentName("com.android.JrdSdcardUpgrade",
                                                "com.android.JrdSdcardUpgrade.JrdSdcardUpgradeActivity"));
                            }
                        }

                        sdintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        sdintent.putExtra("path", fileName);
                        sdintent.putExtra("bypass", mUserByPass);
                        startActivity(sdintent);
                    }

                    // Set on every successful download, including ones that are neither archives
                    // nor update files.
                    WORK_BASE_DIR = extractFileName;
                }
            }
        }
    }

    /***********************************************************************************************
     * START OS Config
     */
    private boolean processOSConfig() {
        // Returns true only when the section has an OS version and mUtil.osUpdateCheck reports it
        // is not met; the download then starts from a URL picked by mUtil.getRandomUrl. The reset
        // and bypass fields are compared with "ON" in any case and must be non-null whenever
        // os_version is set.
        OSUpdateEntity osUpdateEntity = mScan2StageEntity.getOsupdate_config();

        if (osUpdateEntity != null && osUpdateEntity.getOs_version() != null) {

            if (osUpdateEntity.getFactory_reset().equalsIgnoreCase("ON")) {
                mNeedFactoryReset = true;
            }
            if (osUpdateEntity.getScanner_reset().equalsIgnoreCase("ON")) {
                mNeedScannerReset = true;
            }
            if (osUpdateEntity.getUser_bypass().equalsIgnoreCase("ON")) {
                mUserByPass = true;
            }

            boolean checkOsUpdate = mUtil.osUpdateCheck(osUpdateEntity.getOs_version());
            if (!checkOsUpdate) {
                startDownloadOs(mUtil.getRandomUrl(osUpdateEntity.getDownload_url()));
                return true;
            }
        }

        return false;
    }
    /*
     * END OS Config
     ************************************************************************************************/

    /***********************************************************************************************
     * START Schedule Config
     */
    private boolean processScheduleConfig() {

        // Handles the schedule section. A future one-time start time sets an alarm, broadcasts
        // APPLY_SCHEDULE at 100 percent and returns true so the caller stops. A past time or a
        // parse error falls through. A sync schedule sets its alarm and stores the entity, and
        // then false lets the run go on.
        ScheduleEntity scheduleEntity = mScan2StageEntity.getSchedule_config();

        if (mUtil.checkEnable(scheduleEntity.getApplySchedule())) {
            try {

                String dateTime = scheduleEntity.getScheduleTime()
                        + " " + scheduleEntity.getScheduleTime_value();
                // Parsed in the device's default time zone. scheduleTime supplies the "yyyy-MM-dd"
                // part and scheduleTime_value the "HH:mm" part.
                long milli = new SimpleDateFormat("yyyy-MM-dd HH:mm")
                        .parse(dateTime).getTime();

                if (milli > 0 && configAlarmSet(milli)) {

                    Intent intent = new Intent(ACTION_STAGING_WORK_STATE);
                    intent.putExtra(EXTRA_STAGING_WORK_TITLE, JOB_TYPE_APPLY_SCHEDULE);
                    intent.putExtra(EXTRA_STAGING_WORK_SUMMARY, "");
                    intent.putExtra(EXTRA_STAGING_WORK_STATE, SUCCESS);
                    intent.putExtra(EXTRA_STAGING_WORK_REBOOT, isNeedReboot());
                    intent.putExtra(EXTRA_STAGING_WORK_PERCENT, 100);

                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (mUtil.checkEnable(scheduleEntity.getApplySyncSchedule())) {
            PreferenceUtil preferenceUtil = new PreferenceUtil(getApplicationContext());
            // The alarm must be set before the entity is stored, because cancelAlarm inside
            // setScheduleAlarmSet removes KEY_SCHEDULE_ENTITY.
            setScheduleAlarmSet(scheduleEntity);
            preferenceUtil.putStringPreference(PreferenceUtil.KEY_SCHEDULE_ENTITY, mGson.toJson(scheduleEntity));
        }

        return false;
    }
    /*
     * END Schedule Config
     ************************************************************************************************/

    /***********************************************************************************************
     * START processJobSchedule
     */
    private void processJobSchedule() {
        // Runs a config that arrived by download or unpacking. It follows the same order as a
        // fresh local start (schedule, package state, OS), then always starts the list at 0.
        if (mScan2StageEntity.getSchedule_config() != null &&
                processScheduleConfig()) {
            return;
        }

        if (mScan2StageEntity.getGmsPackage_config() != null) {
            processGmsConfig();
        }

        if (processOSConfig()) {
            return;
        }

        JobListEntity jobEntity = mScan2StageEntity.getEminstall_config();

        if (jobEntity != null) {
            mArrJobList = jobEntity.getJobList();
        }

        mJobPosition = 0;
        doJobSchedule(mJobPosition);
    }
    /*
     * END processJobSchedule
     ************************************************************************************************/

    /***********************************************************************************************
     * START AsyncBlackList
     */
    private class AsyncBlackList extends AsyncTask<String, Void, Boolean>{

        /**
         * Field of AsyncBlackList, the job-list version of the package-state task. It disables or
         * enables the listed installed packages and force-stops the ones it disables. It returns
         * true in every case, so the list continues.
         */
        private final boolean mEnabled;

        public AsyncBlackList(boolean enabled) {
            mEnabled = enabled;
        }

        @Override
        protected Boolean doInBackground(String... packageNames) {

            PackageManager pm = getApplicationContext().getPackageManager();
            ActivityManager activityManager = (ActivityManager) getApplicationContext()
                    .getSystemService(Context.ACTIVITY_SERVICE);

            int newState = mEnabled ? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

            List<String> list = new ArrayList<String>(Arrays.asList(packageNames));
            List<PackageInfo> packages = pm.getInstalledPackages(0);

            for (PackageInfo packageInfo : packages) {
                ApplicationInfo appInfo = packageInfo.applicationInfo;
                String currPackage = appInfo.packageName;

                if (list.contains(currPackage) && appInfo.enabled != mEnabled) {

                    try {
                        ComponentName componentName = ComponentName.unflattenFromString(currPackage);
                        if (componentName == null) {
                            pm.setApplicationEnabledSetting(currPackage, newState, 0);
                            Log.i("AAAA", "Package " + currPackage + " new state: "
                                    + pm.getApplicationEnabledSetting(currPackage));
                        } else {
                            pm.setComponentEnabledSetting(componentName,
                                    newState,
                                    0);

                            Log.i("AAAA", "Component " + componentName.toShortString()
                                    + " new state: " + pm.getComponentEnabledSetting(componentName));
                        }

                        if (!mEnabled) {
                            // Packages are force-stopped only when being disabled, so processes
                            // already running end as well.
                            activityManager.forceStopPackage(currPackage);
                        }

                    } catch (Exception e) {e.printStackTrace();}

                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean bool) {
            super.onPostExecute(bool);

            mJobPosition++;

            String str = JOB_TYPE_APP_BLACK_LIST;

            if (mEnabled) {
                str = JOB_TYPE_APP_ENABLE_LIST;
            }

            if (bool) {
                sendStateBroadcast(str, " ", SUCCESS, true);
            } else {
                sendStateBroadcast(str, " ", FAIL, true);
            }

            if (bool) {
                doJobSchedule(mJobPosition);
            }
        }
    }
    /*
     * END AsyncBlackList
     ************************************************************************************************/

    private boolean[] getSelWeek(ArrayList<String> weekList) {
        // The array has eight slots, indexed by Calendar's day constants: SUNDAY is 1 and SATURDAY
        // is 7, and slot 0 is unused. ["Mon","fri"] sets slots 2 and 6; unknown names are ignored.
        boolean[] selWeek = new boolean[]{false, false, false, false, false, false, false, false};

        for (String sync : weekList) {
            if (sync.equalsIgnoreCase("Sun")) {
                selWeek[Calendar.SUNDAY] = true;
            } else if (sync.equalsIgnoreCase("Mon")) {
                selWeek[Calendar.MONDAY] = true;
            } else if (sync.equalsIgnoreCase("Tue")) {
                selWeek[Calendar.TUESDAY] = true;
            } else if (sync.equalsIgnoreCase("Wed")) {
                selWeek[Calendar.WEDNESDAY] = true;
            } else if (sync.equalsIgnoreCase("Thu")) {
                selWeek[Calendar.THURSDAY] = true;
            } else if (sync.equalsIgnoreCase("Fri")) {
                selWeek[Calendar.FRIDAY] = true;
            } else if (sync.equalsIgnoreCase("Sat")) {
                selWeek[Calendar.SATURDAY] = true;
            }
        }

        return selWeek;
    }

    /**
     * Replaces the sync alarm. syncTime must be "HH:mm" with a two-digit hour, so "07:45" gives 7
     * and 45. The alarm is set for today at that time, or 24 hours later if the time has passed:
     * at 08:00 a 07:45 sync fires tomorrow at 07:45. Weekdays and the random delay are only passed
     * on to the receiver. Any exception returns false.
     */
    private boolean setScheduleAlarmSet(ScheduleEntity scheduleEntity) {

        Log.d("AAAA", "--------- setScheduleAlarmSet -------- ");
        try {
            Context context = getApplicationContext();
            AlarmManager alarmManager = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);

            PendingIntent pending = null;


            cancelAlarm(alarmManager);

            boolean[] selWeek = getSelWeek(scheduleEntity.getSyncWeekday());
            String hourTime = scheduleEntity.getSyncTime().substring(0,2);
            String minTime = scheduleEntity.getSyncTime().substring(3,5);
            int randomTime = Integer.parseInt(scheduleEntity.getSyncRandomValue());

            long curSec = System.currentTimeMillis();

            // set time
            Calendar alarmCal = Calendar.getInstance();
            alarmCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hourTime));
            alarmCal.set(Calendar.MINUTE, Integer.parseInt(minTime));
            alarmCal.set(Calendar.SECOND, 0);
            alarmCal.set(Calendar.MILLISECOND, 0);

            long alarmSec = alarmCal.getTimeInMillis();

            if (curSec > alarmSec) {
                alarmSec += (24 * 60 * 60 * 1000); // time already passed today, move to next day
            }

            Intent intent = new Intent(context, ScheduleAlarmReceiver.class);

            intent.putExtra("delay_time", randomTime);
            intent.putExtra("day_of_week", selWeek);
            intent.putExtra("config_url", scheduleEntity.getSyncFileUrl());

            pending = getPendingIntent(intent);

            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(alarmSec, pending), pending);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Cancel matching ignores extras, so an intent with only the receiver class and request code 0
     * cancels the pending broadcast built with extras in setScheduleAlarmSet.
     */
    private void cancelAlarm(AlarmManager alarmManager) {
        PreferenceUtil preferenceUtil = new PreferenceUtil(getApplicationContext());
        preferenceUtil.removePreference(PreferenceUtil.KEY_SCHEDULE_ENTITY);

        Intent intent = new Intent(WorkingService.this, ScheduleAlarmReceiver.class);
        alarmManager.cancel(getPendingIntent(intent));
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT keeps one pending intent per target, and newer
     * extras overwrite older ones.
     */
    private PendingIntent getPendingIntent(Intent intent) {
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    /**
     * AsyncDelay sleeps for the job's millisecond value on a worker thread. A non-numeric or null
     * value gives false, which reports FAIL and ends the run.
     */
    private class AsyncDelay extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... strings) {

            try {
                Thread.sleep(Long.parseLong(strings[0]));
            } catch (Exception e) {
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            mJobPosition++;

            if (result) {
                sendStateBroadcast(JOB_TYPE_DELAY_TIME, " ", SUCCESS, true);
            } else {
                sendStateBroadcast(JOB_TYPE_DELAY_TIME, " ", FAIL, true);
            }

            if (result) {
                doJobSchedule(mJobPosition);
            }
        }
    }

    /**
     * Sets the one-time start alarm and stores KEY_APPLY_SCHEDULE and KEY_SCHEDULE_TIME. A time
     * already past returns false without scheduling. API level M and above uses setAlarmClock,
     * KitKat uses setExact, and older levels use set.
     */
    private boolean configAlarmSet(long milli) {

        if (milli < System.currentTimeMillis()) {
            return false;
        }

        Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
        PendingIntent pending = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) this
                .getSystemService(Context.ALARM_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(milli, pending), pending);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, milli, pending);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, milli, pending);
        }

        PreferenceUtil preferenceUtil = new PreferenceUtil(getApplicationContext());
        preferenceUtil.putBooleanPreference(PreferenceUtil.KEY_APPLY_SCHEDULE, true);
        preferenceUtil.putLongPreference(PreferenceUtil.KEY_SCHEDULE_TIME, milli);

        return true;
    }

}
