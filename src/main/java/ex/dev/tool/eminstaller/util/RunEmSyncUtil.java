/*
 * Starts the EmSync activity with the stored EmSync configuration, optionally after installing an
 * APK given as a local path or an http URL. runPmApp sends an empty path straight to runEmSync and
 * any other path to updateEmSync. updateEmSync downloads URLs through DownloadManager or installs
 * an existing local file with AsyncInstall, and a missing local file skips the install. A
 * successful install continues to runEmSync, while failed downloads or installs report "Fail"
 * under "APPLY_EMSYNC". Downloads are tracked by a receiver and an observer that are registered
 * per download, together with the recorded download ID.
 */
package ex.dev.tool.eminstaller.util;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import ex.dev.tool.eminstaller.entity.EmSyncEntity;
import ex.dev.tool.eminstaller.entity.Scan2StageEntity;
import ex.dev.tool.eminstaller.service.DownloadService;
import ex.dev.tool.eminstaller.service.WorkingService;

import java.io.File;

public class RunEmSyncUtil extends RunPMAppUtil
{
	public DownloadManager mDownloadManager;
	private DownloadReceiver mDownloadReceiver = null;
	private DownloadObserver mObserver = null;
	private long mCurrentDownloadID = -1;
	private Toast mDownloadToast;

	/**
	 * Set as the MIME type on this class's download requests so that its observer ignores the
	 * progress of other downloads.
	 */
	public static final String EMSYNC_MIME_TYPE = "EmSync/FileDownload";

	private static String EXTRA_REGIST_ACCOUNT_ID = "dev.ex.extra.REGIST_ACCOUNT_ID";
	private static String EXTRA_REGIST_DEVICE_ID = "dev.ex.extra.REGIST_DEVICE_ID";
	private static String EXTRA_REGIST_ALIAS = "dev.ex.extra.REGIST_ALIAS";
	private static String EXTRA_REGIST_GROUP_ID = "dev.ex.extra.REGIST_GROUP_ID";
	private static String EXTRA_REGIST_GROUP_NAME = "dev.ex.extra.REGIST_GROUP_NAME";

	public RunEmSyncUtil(WorkingService serv, Scan2StageEntity scan)
	{
		mOwnerService = serv;
		mScan2StageEntity = scan;
	}

	@Override
	public void runPmApp(String path)
	{
		if (path == null || path.length() < 1)
		{
			runEmSync();
		}
		else
		{
			updateEmSync(path);
		}

	}

	private void updateEmSync(String path)
	{
		// Repeats runPmApp's empty check, so a direct call with an empty path also falls back to
		// launching EmSync without an install.
		if (path == null || path.length() < 1)
		{
			runEmSync();
		}
		else
		{
			if (path.startsWith("http"))
			{
				startDownloadTask(path);
			}
			else
			{
				File file = new File(path);
				if (file.exists())
				{
					new AsyncInstall().execute(path);
				}
				else
				{
					runEmSync();
				}
			}
		}

	}

	private void runEmSync()
	{		
		// A receiver still registered from a download is unregistered before the launch.
		if(mDownloadReceiver != null)
		{
			mOwnerService.unregisterReceiver(mDownloadReceiver);
		}
		
		// Without an EmSync config the intent is never sent, and the result stays "Fail".
		EmSyncEntity entity = mScan2StageEntity.getEmsync_config();
		String runResult = "Fail";
		if (entity != null)
		{
			try
			{
				String accountId = entity.getAccountId();
				if (accountId == null && accountId.length() < 1)
				{
					return;
				}
				// The activity is resolved by the implicit action. The whole config entity goes as
				// one JSON string built with mGson, alongside the START_STATE_REGIST extra set to
				// true.
				Intent i = new Intent();
				i.setAction("ex.dev.apps.EMSYNC");
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("EmSync Config Value", mGson.toJson(entity));
				i.putExtra("dev.ex.extra.START_STATE_REGIST", true);
				mOwnerService.startActivity(i);
				// Reached only if startActivity did not throw; a missing handler for the action
				// throws and leaves "Fail".
				runResult = "Success";
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		updateRunResult("APPLY_EMSYNC",
				runResult);
	}

	private void startDownloadTask(String url)
	{
		// Listeners are registered only when none is active; the receiver nulls mDownloadReceiver
		// on completion, so a later download registers them afresh.
		if(mDownloadReceiver == null)
		{
			mDownloadManager = (DownloadManager)mOwnerService.getSystemService(
					Context.DOWNLOAD_SERVICE);
			
			mDownloadReceiver = new DownloadReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
			intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
			mOwnerService.registerReceiver(mDownloadReceiver, intentFilter);
			mObserver = new DownloadObserver(new Handler());
			mOwnerService.getContentResolver().registerContentObserver(Uri.parse("content://downloads/my_downloads/"),
					true, mObserver);
		}
		Uri downloadUri = Uri.parse(url);
		long id = enqueueDownload(mOwnerService.getApplicationContext(), downloadUri, "none");
		// -1 from enqueueDownload means nothing was queued, so the listeners are removed and the
		// run fails without launching EmSync.
		if(id > -1)
		{
			mCurrentDownloadID = id;
		}
		else
		{
			mOwnerService.unregisterReceiver(mDownloadReceiver);
			mOwnerService.getContentResolver().unregisterContentObserver(mObserver);
			mDownloadReceiver = null;
			updateRunResult("APPLY_EMSYNC", "Fail");
		}
	}
	
	public long enqueueDownload(Context context, Uri uri, String fileName)
	{
		if(!new Util().isValidUri(uri))
		{
			Toast.makeText(mOwnerService, "The address is not http or https.", Toast.LENGTH_SHORT).show();
            return -1;
		};
		try
		{
			DownloadManager.Request request = new DownloadManager.Request(uri);
			// Saved as TARGET_DOWNLOAD_LOCATION plus the URL's last path segment; for example, a
			// URL ending in app.apk lands at that location followed by app.apk.
			Uri destinationUri = Uri.parse(DownloadService.TARGET_DOWNLOAD_LOCATION  
					+ uri.getLastPathSegment());
			request
		    .setAllowedOverRoaming(true)        
		    .setTitle(uri.getLastPathSegment()) 
		    .setVisibleInDownloadsUi(true)      
		    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
		    .setMimeType(EMSYNC_MIME_TYPE)
		    .setDestinationUri(destinationUri);
			return mDownloadManager.enqueue(request);
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			return -1;
		}
	}
	
	private class DownloadReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action))
			{
				long downloadedPackageId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

				// Only the recorded download is handled; completions for other IDs return early
				// and keep the listeners registered.
				if(downloadedPackageId != mCurrentDownloadID)
					return;
			
				Cursor c = null;
				try 
				{
					c = mDownloadManager.query(new DownloadManager.Query().setFilterById(mCurrentDownloadID));
					if (c.moveToFirst())
					{
						int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
						int status = c.getInt(columnIndex);
						Uri uri = Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
						String path = uri.getPath();
						
						if (status == DownloadManager.STATUS_SUCCESSFUL)
						{
							// On success the downloaded file's path goes to AsyncInstall, and its
							// result decides whether EmSync is launched.
							new AsyncInstall().execute(path);
						}
						else
						{
							updateRunResult("APPLY_EMSYNC", "Fail");
						}
					}
					else
					{
						updateRunResult("APPLY_EMSYNC", "Fail");
					}

				}
				catch (Exception e)
				{
					updateRunResult("APPLY_EMSYNC", "Fail");
				}
				finally
				{
					if (c != null)
					{
						c.close();
					}
					mOwnerService.unregisterReceiver(this);
					mOwnerService.getContentResolver().unregisterContentObserver(mObserver);
					mDownloadReceiver = null;
				}
			}
		}
	}
	
	private class DownloadObserver extends ContentObserver
	{

		public DownloadObserver(Handler handler)
		{
			super(handler);
		}
		@Override
		public void onChange(boolean selfChange, Uri uri)
		{

			String uriLastPathSegment = uri.getLastPathSegment();
			long downloadId;

			try
			{
				// The collection URI itself ends in "my_downloads" and carries no ID, so it is
				// skipped before parsing.
				if (uriLastPathSegment.equalsIgnoreCase("my_downloads"))
				{
					return;
				}
				downloadId = Long.valueOf(uriLastPathSegment);
			} catch (NumberFormatException e)
			{
				e.printStackTrace();
				return;
			}

			if (downloadId == -1)
			{
				return;
			}
			String mimeType = mDownloadManager.getMimeTypeForDownloadedFile(downloadId);
			if(mimeType == null || !mimeType.equalsIgnoreCase(EMSYNC_MIME_TYPE))
				return;
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downloadId);
			Cursor cursor = mDownloadManager.query(query);

			if (!cursor.moveToFirst())
			{
				cursor.close();
				return;
			}

			do
			{
				String result = "";

				long total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
				long bytesDownloadSoFar = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
			
				// Whole-number percent: 750 of 1000 bytes gives (750*100)/1000 = 75, and a total
				// of 0 or less prints 0.
				result += "Download : " + (total > 0 ? (bytesDownloadSoFar * 100) / total : 0);
				// Cancelling the old toast keeps only the latest progress value on screen.
				if(mDownloadToast != null)
				{
					mDownloadToast.cancel();
					mDownloadToast = null;
				}

				mDownloadToast = Toast.makeText(mOwnerService.getApplicationContext(), result, Toast.LENGTH_SHORT);
				mDownloadToast.show();

			} while (cursor.moveToNext());

			cursor.close();

			return;
		}
	}
	
	private class AsyncInstall extends AsyncTask<String, Void, Boolean>
	{

		public AsyncInstall()
		{

		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			String apkFilePath = params[0];
			if (apkFilePath == null || apkFilePath.isEmpty())
			{
				return false;
			}

			Util u = new Util();
			boolean res;
			// Android P and later install through installPackageAsManager, while older versions
			// use installPackageAsProcess; both get the app context and the file path.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
				res = u.installPackageAsManager(mOwnerService.getApplicationContext(),
						apkFilePath, true);
			else
				res = u.installPackageAsProcess(mOwnerService.getApplicationContext(),
						apkFilePath, true);
			try
			{
				// Waits one second after the install call before touching the file; any exception
				// from the sleep is ignored.
				Thread.sleep(1000);
			} catch (Exception e)
			{

			};

			// The APK is deleted only after a successful install, so a failed install leaves the
			// file in place.
			if (res)
			{
				File downloadedApkFile = new File(apkFilePath);
				if (downloadedApkFile.exists())
					downloadedApkFile.delete();
			}
			return res;

		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			if (result)
			{
				runEmSync();
			}
			else
			{
				updateRunResult("APPLY_EMSYNC", "Fail");
			}
		}

	}

}
