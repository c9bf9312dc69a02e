/*
 * Starts a staging run and shows its progress: onCreate binds the row list to the adapter,
 * registers mStateReceiver for local broadcasts, then starts WorkingService with the config path
 * and the resume extras. The receiver and the service talk only through those broadcasts. A
 * work-state broadcast may add a row, moves the percent bar and, at 100 with the reboot flag,
 * reboots the device. A download broadcast rewrites the download line. Views and adapter are
 * assigned before registration because onReceive uses all three, and onDestroy undoes the
 * registration.
 */
package ex.dev.tool.eminstaller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ex.dev.tool.eminstaller.adapter.WorkStateAdapter;
import ex.dev.tool.eminstaller.adapter.item.WorkStateItem;
import ex.dev.tool.eminstaller.service.DownloadService;
import ex.dev.tool.eminstaller.service.WorkingService;

import java.util.ArrayList;

/**
 * The start screen: stages a config through WorkingService and shows a row per step, the overall
 * percent and the download progress.
 */
public class EmInstallerActivity extends Activity
{
    /**
     * Extras read from the launching Intent: a config path that replaces the default, the job
     * index to resume from, and a log file name; the last two go on to WorkingService unchanged.
     */
    public static final String EXTRA_LOCAL_FILE = "ex.dev.tool.eminstaller.EXTRA_LOCAL_FILE";
    public static final String EXTRA_JOB_POSITION = "ex.dev.tool.eminstaller.EXTRA_JOB_POSITION";
    public static final String EXTRA_LOGFILE_NAME = "ex.dev.tool.eminstaller.EXTRA_LOGFILE_NAME";

    /**
     * Handed to the adapter in onCreate; the receiver only appends to it and then calls
     * notifyDataSetChanged so the list redraws.
     */
    private ArrayList<WorkStateItem> mWorkItems = new ArrayList<>();
    private WorkStateAdapter mAdapter;
    private ProgressBar mProgress;
    private TextView mTextDownload;

    private BroadcastReceiver mStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (WorkingService.ACTION_STAGING_WORK_STATE.equals(intent.getAction()))
            {
                String title = intent.getStringExtra(WorkingService.EXTRA_STAGING_WORK_TITLE);
                // A broadcast without a title only moves the progress bar; no row is added for it.
                if (title != null)
                {
                    mWorkItems.add(new WorkStateItem(title,
                            intent.getStringExtra(WorkingService.EXTRA_STAGING_WORK_SUMMARY),
                            intent.getStringExtra(WorkingService.EXTRA_STAGING_WORK_STATE)));
                    mAdapter.notifyDataSetChanged();
                }

                // An absent percent reads as 0 and empties the bar again.
                int percent = intent.getIntExtra(WorkingService.EXTRA_STAGING_WORK_PERCENT, 0);
                mProgress.setProgress(percent);
                // Reboots only when the percent is exactly 100 and the reboot flag is true; an
                // absent flag counts as false.
                if (percent == 100 && intent.getBooleanExtra(WorkingService.EXTRA_STAGING_WORK_REBOOT, false))
                {
                    ((PowerManager) getSystemService(POWER_SERVICE)).reboot(null);
                }
            }
            else
            {
                // The filter holds just two actions, so this branch handles the download one; an
                // absent name prints "null" and an absent progress prints 0, as in "null : 0%".
                mTextDownload.setText(intent.getStringExtra(DownloadService.EXTRA_STAGING_DOWNLOAD_FILENAME) + " : "
                        + intent.getLongExtra(DownloadService.EXTRA_STAGING_DOWNLOAD_PROGRESS, 0) + "%");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_em_installer);

        // Must run before registerReceiver below, since a broadcast arriving earlier would
        // dereference null fields.
        mAdapter = new WorkStateAdapter(this, mWorkItems);
        ((ListView) findViewById(R.id.list_work_state)).setAdapter(mAdapter);
        mProgress = findViewById(R.id.progress_work);
        mTextDownload = findViewById(R.id.text_download);

        IntentFilter filter = new IntentFilter(WorkingService.ACTION_STAGING_WORK_STATE);
        filter.addAction(DownloadService.ACTION_STAGING_FILE_DOWNLOAD);
        LocalBroadcastManager.getInstance(this).registerReceiver(mStateReceiver, filter);

        Intent intent = getIntent();
        String configFile = intent.getStringExtra(EXTRA_LOCAL_FILE);
        if (configFile == null)
        {
            // Without an explicit path, the config is read from the root of external storage under
            // WorkingService's file name.
            configFile = Environment.getExternalStorageDirectory() + "/" + WorkingService.EMINSTALLER_CONFIG_FILENAME;
        }

        Intent work = new Intent(this, WorkingService.class);
        work.putExtra(DownloadService.JOB_LIST_FILE, configFile);
        // Absent position means job 0, the start of the list; an absent log name is forwarded as
        // null.
        work.putExtra(EXTRA_JOB_POSITION, intent.getIntExtra(EXTRA_JOB_POSITION, 0));
        work.putExtra(EXTRA_LOGFILE_NAME, intent.getStringExtra(EXTRA_LOGFILE_NAME));
        // Copied only when present, so the service sees no extra at all rather than a null URL.
        if (intent.hasExtra(DownloadService.DOWNLOAD_URL))
        {
            work.putExtra(DownloadService.DOWNLOAD_URL, intent.getStringExtra(DownloadService.DOWNLOAD_URL));
        }
        startService(work);
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mStateReceiver);
        super.onDestroy();
    }
}
