/*
 * Restores a direct clone backup by launching an external activity with a backup file path, taken
 * either from a local file or from an http URL fetched through DownloadManager. runPmApp picks the
 * route. The download route registers a broadcast receiver and a content observer and records the
 * enqueued ID. The receiver later passes the downloaded file's path to runDirectClone and
 * unregisters both listeners, while the observer only shows progress toasts. Each outcome is
 * reported through updateRunResult under "RESTORE_DIRECT_CLONE".
 */
package ex.dev.tool.eminstaller.util;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import ex.dev.tool.eminstaller.entity.Scan2StageEntity;
import ex.dev.tool.eminstaller.service.DownloadService;
import ex.dev.tool.eminstaller.service.WorkingService;

import java.io.File;

public class RunDirectCloneUtil extends RunPMAppUtil
{
	
	/**
	 * Set as the MIME type on every request this class enqueues; the observer uses it to pick this
	 * class's downloads out of all changes under the downloads provider.
	 */
	public static final String DIRECTCLONE_MIME_TYPE = "DirectClone/FileDownload";
	private DownloadReceiver mDownloadReceiver = null;
	private DownloadObserver mObserver = null;
	/**
	 * ID of the download the receiver waits for; it stays -1 until enqueueDownload succeeds.
	 */
	private long mCurrentDownloadID = -1;
	public DownloadManager mDownloadManager;
	private Toast mDownloadToast;
	
	private String PKG_NAME = "device.apps.pmbackup";
	private String CLS_NAME = "device.apps.pmbackup.direct.HideDirectCloneActivity";
	
	public RunDirectCloneUtil(WorkingService serv, Scan2StageEntity scan)
	{
		mOwnerService = serv;
		mScan2StageEntity = scan;
	}

	@Override
	public void runPmApp(String path)
	{
		if(path == null || path.length() < 1)
		{
			updateRunResult("RESTORE_DIRECT_CLONE", "Fail");
		}
		else
		{
			if(path.startsWith("http"))
			{
				startDownloadTask(path);
			}
			else
			{
				File file = new File(path);
				if(file.exists())
				{
					runDirectClone(path);
				}
				else
				{
					updateRunResult("RESTORE_DIRECT_CLONE", "Fail");
				}
			}
		}
	}
	
	private void runDirectClone(String path)
	{
		// Stays "Fail" unless startActivity returns without throwing, so success means only that
		// the launch call went through, not that the restore finished.
		String runResult = "Fail";
		Intent i = new Intent(Intent.ACTION_MAIN);
		// NEW_TASK is required because the activity is started from a service context rather than
		// from an activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setComponent(new ComponentName(PKG_NAME, CLS_NAME));
		i.putExtra("mode", 1);
		i.putExtra("path", path);
		// A missing backup password is sent as an empty string, so the extra is always present.
		if(mScan2StageEntity.getDirectCloneConfig().getDc_backup_password() != null)
		{
			i.putExtra("password", mScan2StageEntity.getDirectCloneConfig().getDc_backup_password());
		}
		else
		{
			i.putExtra("password", "");
		}
		
		try 
		{
			mOwnerService.startActivity(i);
			runResult = "Success";
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		updateRunResult("RESTORE_DIRECT_CLONE", runResult, true);
	}

	private void startDownloadTask(String url)
	{
		// The receiver and observer are registered only when none is active; the receiver clears
		// mDownloadReceiver when it finishes, so the next download registers them again.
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
		// enqueueDownload returns -1 when nothing was queued; the listeners are then removed and
		// the run is reported as failed.
		if(id > -1)
		{
			mCurrentDownloadID = id;
		}
		else
		{
			mOwnerService.unregisterReceiver(mDownloadReceiver);
			mOwnerService.getContentResolver().unregisterContentObserver(mObserver);
			mDownloadReceiver = null;
			updateRunResult("RESTORE_DIRECT_CLONE", "Fail");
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

				// Completion broadcasts arrive for every download; any ID other than the recorded
				// one is ignored, and the listeners stay registered.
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
						// The local URI is reduced to its path before being handed to the restore
						// activity.
						Uri uri = Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
						String path = uri.getPath();
						
						if (status == DownloadManager.STATUS_SUCCESSFUL)
						{
							runDirectClone(path);
						}
						else
						{
							updateRunResult("RESTORE_DIRECT_CLONE", "Fail", false);
						}
					}
					else
					{
						updateRunResult("RESTORE_DIRECT_CLONE", "Fail", false);
					}

				}
				catch (Exception e)
				{
					updateRunResult("RESTORE_DIRECT_CLONE", "Fail", false);
				}
				finally
				{
					// Runs on every outcome, including exceptions, so a completion for the
					// recorded ID always ends the listening; notification-click broadcasts never
					// get this far.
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

			// Change notifications carry the download ID as the last path segment; for example, a
			// change on .../my_downloads/42 yields ID 42.
			String uriLastPathSegment = uri.getLastPathSegment();
			long downloadId;

			try
			{
				downloadId = Long.valueOf(uriLastPathSegment);
			} catch (NumberFormatException e)
			{
				// There is a "my_downloads" data that ends at Uri
				e.printStackTrace();
				return;
			}

			if (downloadId == -1)
			{
				return;
			}
			String mimeType = mDownloadManager.getMimeTypeForDownloadedFile(downloadId);
			if(mimeType == null || !mimeType.equalsIgnoreCase(DIRECTCLONE_MIME_TYPE))
			{
				return;
			}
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
			
				// Whole-number percent: 500 of 2000 bytes gives (500*100)/2000 = 25, so the toast
				// reads "Download : 25"; a total of 0 or less shows 0.
				result += "Download : " + (total > 0 ? (bytesDownloadSoFar * 100) / total : 0);
				
				// The previous toast is cancelled first so that quick successive updates replace
				// one another instead of queuing up.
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
	
	public long enqueueDownload(Context context, Uri uri, String fileName)
	{
		// A URI that isValidUri rejects shows a toast and returns -1 without enqueuing anything.
		if(!new Util().isValidUri(uri))
		{
			Toast.makeText(mOwnerService, "The address is not http or https.", Toast.LENGTH_SHORT).show();
            return -1;
		};
		try
		{
			DownloadManager.Request request = new DownloadManager.Request(uri);
			// The file goes to TARGET_DOWNLOAD_LOCATION plus the URL's last path segment; for
			// example, a URL ending in /backup.zip is saved as that location followed by
			// backup.zip.
			Uri destinationUri = Uri.parse(DownloadService.TARGET_DOWNLOAD_LOCATION  
					+ uri.getLastPathSegment());
			request
		    .setAllowedOverRoaming(true)        
		    .setTitle(uri.getLastPathSegment()) 
		    .setVisibleInDownloadsUi(true)      
		    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
		    .setMimeType(DIRECTCLONE_MIME_TYPE)
		    .setDestinationUri(destinationUri);
			return mDownloadManager.enqueue(request);
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			return -1;
		}
	}
	
}
