/*
 * Installs or updates a launcher-lock app, then starts it with a lock-enabled or lock-disabled
 * action. runPmApp picks the route. An empty path starts the app directly. An http(s) URL is
 * downloaded through DownloadManager, and a DownloadReceiver installs the file when the matching
 * download completes. An existing local file is installed directly by AsyncInstall. Before it
 * starts the app, runPowerLauncher marks an unprovisioned device as set up and hides the setup
 * wizard. mDownloadReceiver doubles as the flag that the download listeners are registered, and
 * mCurrentDownloadID picks which completion to act on.
 */
package ex.dev.tool.eminstaller.util;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import ex.dev.tool.eminstaller.entity.PowerLauncherEntity;
import ex.dev.tool.eminstaller.entity.Scan2StageEntity;
import ex.dev.tool.eminstaller.service.DownloadService;
import ex.dev.tool.eminstaller.service.WorkingService;

import java.io.File;

public class RunPowerLauncherUtil extends RunPMAppUtil {

    /**
     * Stamped on every download request so DownloadObserver can tell these downloads apart from
     * others in the shared downloads provider.
     */
    public static final String POWERLAUNCHER_MIME_TYPE = "PowerLauncher/FileDownload";
	public DownloadManager mDownloadManager;

	private Toast mDownloadToast;

	/**
	 * Non-null exactly while the receiver and observer are registered; startDownloadTask registers
	 * them only when this is null.
	 */
	private DownloadReceiver mDownloadReceiver = null;
	private DownloadObserver mObserver = null;
	/**
	 * Id of the most recent successful enqueue; stays -1 until one succeeds.
	 */
	private long mCurrentDownloadID = -1;

    /**
     * Chooses the ENABLED or DISABLED action on every launch, including the launch that follows a
     * successful install.
     */
    private boolean mIsEnable = true;

    /**
     * Used only inside killSetupWizard to hold the outcome of the DEVICE_PROVISIONED check.
     */
    private final int DEVICE_PROVISIONED_NO = 1;
    private final int DEVICE_PROVISIONED_YES = 2;

    private final String APP_INFO_SETUPWIZARD = "com.google.android.setupwizard";
    private final String KEY_USER_SETUP_COMPLETE = "user_setup_complete";

    public RunPowerLauncherUtil(WorkingService service, Scan2StageEntity scan2StageEntity) {
        mOwnerService = service;
        mScan2StageEntity = scan2StageEntity;
    }

    @Override
    public void runPmApp(String filePath) {
        // A null or empty path skips installation and only starts the already installed app.
        if (filePath != null && filePath.length() > 0) {
            updatePowerLauncher(filePath);
        } else {
            runPowerLauncher(mIsEnable);
        }
    }

    public boolean isIsEnable() {
        return mIsEnable;
    }

    public void setIsEnable(boolean enable) {
        mIsEnable = enable;
    }

    private void updatePowerLauncher(String file) {
        if (file != null && !file.isEmpty()) {
            // The "http" prefix also matches "https"; any other string is treated as a local file
            // path.
            if (file.startsWith("http")) {
                startDownloadTask(file);
            } else {
                File downloadFile = new File(file);
                if (downloadFile.exists()) {
                    AsyncInstall installPowerLauncher = new AsyncInstall();
                    installPowerLauncher.execute(file);
                } else {
                    // When the local file is missing, the app is still started without an install.
                    runPowerLauncher(mIsEnable);
                }
            }
        } else {
            runPowerLauncher(mIsEnable);
        }
    }

    private void killSetupWizard() {
        Context context = mOwnerService.getApplicationContext();
        int provisionedState;

        // A missing setting reads as the default 0, so it counts as not provisioned.
        if (Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0) != 0) {
            provisionedState = DEVICE_PROVISIONED_YES;
        } else {
            provisionedState = DEVICE_PROVISIONED_NO;
        }

        if (provisionedState != DEVICE_PROVISIONED_YES) {
            ApplicationInfo appInfo = null;

            try {
                // If the wizard package is not installed, the exception leaves appInfo null and no
                // setting is changed.
                appInfo = context.getPackageManager().getApplicationInfo(APP_INFO_SETUPWIZARD, 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if (appInfo != null) {
                // Marks both the global provisioned flag and the secure user-setup flag before
                // hiding the wizard package for the current user.
                Settings.Global.putInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
                Settings.Secure.putInt(context.getContentResolver(), KEY_USER_SETUP_COMPLETE, 1);

                context.getPackageManager().setApplicationHiddenSettingAsUser(APP_INFO_SETUPWIZARD,
                        true, android.os.Process.myUserHandle());
            }
        }
    }

    private void runPowerLauncher(boolean enable) {
        final String START_OK = "Success";
        final String START_FAIL = "Fail";
        String startResult;

        // Runs first so the device is already marked provisioned when the launcher activity
        // starts.
        killSetupWizard();

        if (mDownloadReceiver != null) {
            // Removes a still-registered download receiver; the field itself is not cleared here.
            mOwnerService.unregisterReceiver(mDownloadReceiver);
        }

        Intent intent = new Intent();
        if (enable) {
            intent.setAction("ex.dev.apps.launcherlock.LAUNCHER_LOCK_ENABLED");
        } else {
            intent.setAction("ex.dev.apps.launcherlock.LAUNCHER_LOCK_DISABLED");
        }

        PowerLauncherEntity config = mScan2StageEntity.getPowerlauncher_config();
        // The config entity is serialized to JSON with the inherited Gson and travels as the
        // config_launcher_lock string extra.
        String msg = mGson.toJson(config);
        intent.putExtra("config_launcher_lock", msg);

        // Needed because the activity is started from a Service context rather than from an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            mOwnerService.startActivity(intent);

            startResult = START_OK;
        } catch (Exception e) {
            e.printStackTrace();
            startResult = START_FAIL;
        }

        updateRunResult("APPLY_EMKIOSK", startResult);
    }

    /**
     * Installs off the main thread. onPostExecute then continues on the main thread, either
     * starting the launcher or reporting failure.
     */
    private class AsyncInstall extends AsyncTask<String, Void, Boolean> {
        public AsyncInstall() {

        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean ret = false;

            if (params[0] != null && !params[0].isEmpty()) {
                String localPath = params[0];

                Util util = new Util();

                // From API 28 onward installPackageAsManager is used; on earlier versions
                // installPackageAsProcess is used. Both get the same context, path and flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ret = util.installPackageAsManager(mOwnerService.getApplicationContext(), localPath, true);
                } else {
                    ret = util.installPackageAsProcess(mOwnerService.getApplicationContext(), localPath, true);
                }

                try {
                    // Waits one second after the install attempt before deleting the file; an
                    // interrupt only ends the wait early.
                    Thread.sleep(1000);
                } catch (Exception e) {

                }

                // Remove the installed package file
                if (ret) {
                    // The file is deleted only after a successful install, so a failed package
                    // stays on disk.
                    File file = new File(localPath);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result) {
                runPowerLauncher(mIsEnable);
            } else {
                updateRunResult("APPLY_EMKIOSK", "Fail");
            }
        }
    }

	/**
	 * Starts the download for the given Url
	 *
	 * @param urlString
	 *            The URL to to be used in the download request
	 */
	private void startDownloadTask(final String urlString) {
		// Listeners are registered once. A second call during a pending download reuses them and
		// overwrites mCurrentDownloadID, so only the latest download's completion is handled.
		if (mDownloadReceiver == null) {
			mDownloadManager = (DownloadManager) mOwnerService.getSystemService(Context.DOWNLOAD_SERVICE);

			mDownloadReceiver = new DownloadReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
			intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
			mOwnerService.registerReceiver(mDownloadReceiver, intentFilter);

			mObserver = new DownloadObserver(new Handler());
			// notifyForDescendants is true so that per-download URIs such as .../my_downloads/42
			// reach the observer.
			mOwnerService.getContentResolver().registerContentObserver(Uri.parse("content://downloads/my_downloads/"), true, mObserver);
		}

		Uri myDownloads = Uri.parse(urlString);

		// The "none" MIME argument is ignored by enqueueDownload.
		long downloadReference = enqueueDownload(mOwnerService.getApplicationContext(), myDownloads, "none");

		if (downloadReference > -1) {
			mCurrentDownloadID = downloadReference;
		} else {
			// On a failed enqueue the listeners are removed and the field is reset, so the next
			// call registers fresh listeners.
			mOwnerService.unregisterReceiver(mDownloadReceiver);
			mOwnerService.getContentResolver().unregisterContentObserver(mObserver);
			mDownloadReceiver = null;
			updateRunResult("APPLY_EMKIOSK", "Fail");
		}
	}

	/**
	 * Creates a request for the DownloadManager to download
	 *
	 * @param context
	 *            Context of the application
	 * @param fileUri
	 *            URI to the file to download
	 * @param mimeType
	 *            Unused; the request always uses POWERLAUNCHER_MIME_TYPE
	 * @return DownloadManager's reference number for the download
	 */
	public long enqueueDownload(final Context context, final Uri fileUri, final String mimeType) {
		Util urlUtil = new Util();
		// A rejected URI shows a toast and returns -1 without contacting DownloadManager.
		if (!urlUtil.isValidUri(fileUri)) {
			Toast.makeText(mOwnerService, "The address is not http or https.", Toast.LENGTH_SHORT).show();
			return -1;
		}

		try {
			final DownloadManager.Request request = new DownloadManager.Request(fileUri);

			String fileName = fileUri.getLastPathSegment();
			Uri destination = Uri.parse(DownloadService.TARGET_DOWNLOAD_LOCATION + fileName);

			request.setAllowedOverRoaming(true).setTitle(fileUri.getLastPathSegment()).setVisibleInDownloadsUi(true)
					.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
					.setMimeType(POWERLAUNCHER_MIME_TYPE)
					.setDestinationUri(destination);

			// Relies on mDownloadManager having been set by startDownloadTask first.
			return mDownloadManager.enqueue(request);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Processes the DownloadManager.ACTION_DOWNLOAD_COMPLETE intent from the
	 * DownloadManager and installs the downloaded file.
	 */
	private class DownloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Notification clicks are also delivered here but fall through and are ignored.
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
				// Get download id from intent
				long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

				// Completions of other downloads are skipped, and the listeners stay registered
				// for the awaited one.
				if (downloadId != mCurrentDownloadID) {
					return;
				}

				Cursor c = null;
				try {
					// Search download DB with download id
					c = mDownloadManager.query(new DownloadManager.Query().setFilterById(mCurrentDownloadID));
					if (c.moveToFirst()) {
						int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
						// A null local URI makes the parse throw; the catch below then reports
						// Fail.
						Uri uri = Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
						String filePath = uri.getPath();

						// The complete broadcast also arrives for failed downloads, so any status
						// other than successful reports Fail without installing.
						if (status == DownloadManager.STATUS_SUCCESSFUL) {
							AsyncInstall installPowerLauncher = new AsyncInstall();
							installPowerLauncher.execute(filePath);

						} else {
							updateRunResult("APPLY_EMKIOSK", "Fail");
						}
					} else {
						updateRunResult("APPLY_EMKIOSK", "Fail");
					}
				} catch (Exception e) {
					updateRunResult("APPLY_EMKIOSK", "Fail");
				} finally {
					if (c != null) {
						c.close();
					}
					mOwnerService.unregisterReceiver(this);
					mOwnerService.getContentResolver().unregisterContentObserver(mObserver);
					mDownloadReceiver = null;
				}
			}
		}
	}

	/**
	 * Gets the download percent and sends it to a toast
	 */
	private class DownloadObserver extends ContentObserver {
		public DownloadObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(final boolean selfChange, final Uri uri) {
			final String uriLastPath = uri.getLastPathSegment();
			long id;
			try {
				// Notifications for the collection URI itself carry no download id and are
				// skipped.
				if (uriLastPath.equalsIgnoreCase("my_downloads")) {
					return;
				}
				id = Long.valueOf(uriLastPath);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return;
			}

			if (id == -1) {
				return;
			}

			final String mimeType = mDownloadManager.getMimeTypeForDownloadedFile(id);
			if ((mimeType == null) || (!mimeType.equalsIgnoreCase(POWERLAUNCHER_MIME_TYPE))) {
				return;
			}

			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(id);
			Cursor c = mDownloadManager.query(query);

			String output = "";

			if (!c.moveToFirst()) {
				c.close();
				return;
			}

			do {
				long total = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
				long soFar = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

				// For example, total 2,000,000 and soFar 500,000 give 25. An unknown total (not
				// positive) shows 0 rather than dividing by zero.
				final long percent = total > 0 ? (100 * soFar) / total : 0;

				output = "Download : " + percent;

				// Cancels the previous toast so that progress toasts replace each other instead of
				// queueing.
				if (mDownloadToast != null) {
					mDownloadToast.cancel();
				}

				mDownloadToast = Toast.makeText(mOwnerService.getApplicationContext(), output, Toast.LENGTH_SHORT);
				mDownloadToast.show();
			} while (c.moveToNext());

			c.close();
		}
	}
}
