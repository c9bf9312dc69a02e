/*
 * Downloads files through the system DownloadManager and tags every request with a private MIME
 * type; lookup, cleanup and the observer use that type to pick out these rows. Each start command
 * first removes every existing row of that type, then enqueues the URL from the intent unless a
 * row for it is still listed. A ContentObserver on the downloads provider turns row changes into
 * progress broadcasts. A receiver for DOWNLOAD_COMPLETE reports success with the local path, or
 * failure, through LocalBroadcastManager. Both listeners are registered in onCreate and
 * unregistered in onDestroy, and clients can also bind through LocalBinder.
 */
package ex.dev.tool.eminstaller.service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ex.dev.tool.eminstaller.util.Util;

public class DownloadService extends Service
{
    private static final String TAG = "DownloadService";

    /**
     * These keys and actions are used by the local broadcasts; listeners must use the same
     * strings.
     */
    public static final String EXTRA_STAGING_DOWNLOAD_PROGRESS      = "ex.dev.tool.eminstaller.EXTRA_DOWNLOAD_PROGRESS";
    public static final String EXTRA_STAGING_DOWNLOAD_ID            = "ex.dev.tool.eminstaller.EXTRA_DOWNLOAD_ID";
    public static final String EXTRA_STAGING_DOWNLOAD_STATE         = "ex.dev.tool.eminstaller.EXTRA_DOWNLOAD_STATE";
    public static final String EXTRA_STAGING_DOWNLOAD_FILENAME      = "ex.dev.tool.eminstaller.EXTRA_DOWNLOAD_FILENAME";
    public static final String EXTRA_STAGING_DOWNLOAD_LOCATION      = "ex.dev.tool.eminstaller.EXTRA_DOWNLOAD_LOCATION";
    public static final String ACTION_STAGING_FILE_DOWNLOAD         = "ex.dev.tool.eminstaller.ACTION_FILE_DOWNLOAD";
    public static final String ACTION_STAGING_DOWNLOAD_STATE        = "ex.dev.tool.eminstaller.ACTION_DOWNLOAD_STATE";
    public static final String EXTRA_DOWNLOAD_TYPE                  = "Download_TYPE";
    /**
     * getDownloadStatus returns this when the id has no row; it lies outside DownloadManager's
     * status values 1, 2, 4, 8 and 16.
     */
    public static final int STATUS_CANCELLED = 64;
    public static final String DOWNLOAD_URL = "Download_URL";
    public static final String JOB_LIST_FILE = "Working_Job_File";

    /**
     * Destination folders given as file URIs; the file name from the download URL is appended to
     * one of them.
     */
    public static String TARGET_DOWNLOAD_LOCATION = "file:///storage/emulated/0/Download/";
    public static String OS_DOWNLOAD_LOCATION = "file:///storage/emulated/0/";

    /**
     * Lookup, removal and progress reports match rows on this type.
     */
    private static final String MIME_TYPE = "application/installer";
    public  DownloadManager     mDownloadManager;

    private final IBinder       mBinder                 = new LocalBinder();

    /**
     * Id of the download that startDownload last enqueued; it stays -1 until one succeeds.
     */
    private long                mDownloadID             = -1;
    private DownloadObserver    mObserver               = null;
    private DownloadReceiver    mDownloadReceiver       = null;
    /**
     * Observed together with its descendants, so changes arrive with URIs that end in a download
     * id.
     */
    private Uri                 mDownloadsContentUri    = Uri.parse("content://downloads/my_downloads/");
    private String              mDownloadUrl;
    private String              mDownloadType;
    private Util                mUtil;
    private NotificationCompat.Builder  mBuilder;

    /**
     * Lets in-process clients that bind get this instance and call its public methods directly.
     */
    public class LocalBinder extends Binder
    {
        public DownloadService getService()
        {
            return DownloadService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        initDownloadManager();
        mUtil = new Util();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs before the intent is read, even for a null intent. Earlier rows of the private type
        // are removed, including one for the same URL.
        cancelAllDownloads(getApplicationContext());
        if(intent != null)
        {
            mDownloadUrl = intent.getStringExtra(DOWNLOAD_URL);
            // Read before startDownload, since enqueueDownload picks the destination from it.
            mDownloadType = intent.getStringExtra(EXTRA_DOWNLOAD_TYPE);
            if(mDownloadUrl != null) { startDownload(mDownloadUrl); }
        }
        // Intent fields are kept on the instance, so a later start command replaces the URL and
        // type used by enqueueDownload.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Undoes both registrations made in initDownloadManager.
        unregisterReceiver(mDownloadReceiver);
        getContentResolver().unregisterContentObserver(mObserver);
    }

    private void initDownloadManager()
    {
        // Initialize Download Manager
        mDownloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        mDownloadReceiver = new DownloadReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        // Registered on the service itself, so it keeps receiving until onDestroy unregisters it.
        registerReceiver(mDownloadReceiver, filter);

        mObserver = new DownloadObserver(new Handler());
        getContentResolver().registerContentObserver(mDownloadsContentUri, true, mObserver);
    }

    private void startDownload(String url)
    {
        // If a row for the URL is already listed, nothing new is queued and mDownloadID keeps its
        // value.
        long downloadId = getIdByUrl(url);
        if(downloadId == -1)
        {
            Uri uri = Uri.parse(url);
            long id = enqueueDownload(getApplicationContext(), uri, "none");
            // enqueueDownload returns -1 for every rejected or failed request.
            if (id == -1)
            {
                Log.e(TAG, "onDialogPositiveClick() failed to start download.");
            }
            else
            {
                mDownloadID = id;
            }
        }
    }

    public long enqueueDownload(Context context, Uri uri, String version)
    {
        long downloadId = -1;

        if (uri == null) return downloadId;
        if (!mUtil.isValidUri(uri))
        {
            Toast.makeText(this, "The address is not http or https.", Toast.LENGTH_SHORT).show();
            return downloadId;
        }

        String fileName = uri.getLastPathSegment();
        if (fileName != null)
        {
            fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
            if (fileName.isEmpty() || ".".equals(fileName) || "..".equals(fileName))
            {
                Log.e(TAG, "enqueueDownload() invalid file name in url: " + uri);
                return downloadId;
            }
        }

        try
        {
            // Create a new download request.
            DownloadManager.Request request = new DownloadManager.Request(uri);

            // download location
            Uri baseUri = Uri.parse(TARGET_DOWNLOAD_LOCATION + fileName);
            // Type "OS" writes to the storage root only below API 29. On newer systems, and for
            // any other or missing type, the file goes to the Download folder.
            if(mDownloadType != null)
            {
                // api level 29 부터 다운로드 가능한 경로 변경
                if ((mDownloadType.equalsIgnoreCase("OS")) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q))
                {
                    baseUri = Uri.parse(OS_DOWNLOAD_LOCATION + fileName);
                }
            }

            // The title and notification show the file name, and the MIME type marks the row as
            // belonging to this service.
            request.setAllowedOverRoaming(true).setTitle(fileName).setVisibleInDownloadsUi(true)
                   .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                   .setMimeType(MIME_TYPE).setDestinationUri(baseUri);

            // Start download
            downloadId = mDownloadManager.enqueue(request);
            Log.d(TAG, "downloadId=" + downloadId + ", download url=" + uri);
        }
        catch (IllegalArgumentException i)
        {
            i.printStackTrace();
        }

        return downloadId;
    }

    /**
     * Scans every listed download and returns the id of the first row whose type is the private
     * MIME type and whose URI string equals url exactly. It returns -1 for an empty url, for a
     * missing manager, or when no row matches.
     */
    public long getIdByUrl(String url)
    {
        if (url == null || url.length() == 0)
        {
            return -1;
        }

        if (mDownloadManager == null)
        {
            return -1;
        }

        Cursor c = null;

        try
        {
            c = mDownloadManager.query(new DownloadManager.Query());

            if (c.moveToFirst())
            {
                do
                {
                    long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
                    String mime = c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                    String downloadUrl = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
                    if (MIME_TYPE.equals(mime) && url.equals(downloadUrl))
                    {
                        return id;
                    }
                }
                while (c.moveToNext());
            }
        }
        finally
        {
            // The finally block also runs on the early return from inside the loop, so the cursor
            // is closed on every path.
            if (c != null)
            {
                c.close();
            }
        }

        return -1;
    }

    /**
     * Reads COLUMN_STATUS for one id; an id without a row, such as -1 or a removed download,
     * yields STATUS_CANCELLED.
     */
    public int getDownloadStatus(long id)
    {
        Log.d(TAG, "Checking download status for id: " + id);

        int status = STATUS_CANCELLED;

        Cursor c = null;
        try
        {
            c = mDownloadManager.query(new DownloadManager.Query().setFilterById(id));
            if (!c.moveToFirst())
            {
                return status;
            }

            status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }

        return status;
    }

    private String getMimeType(long downloadId)
    {
        // The observer compares this value with MIME_TYPE to ignore other downloads.
        return mDownloadManager.getMimeTypeForDownloadedFile(downloadId);
    }

    // 다운로드 목록에서 installer MIME 타입 항목을 모두 삭제한다.
    public static void cancelAllDownloads(Context context)
    {
        Log.d(TAG, "cancelAllDownloads()");

        // Static, so it works from any context without a running service. It removes every listed
        // row of the private type, whatever its URL or state.
        Cursor cursor = null;
        try
        {
            // Initialize Download Manager
            DownloadManager downloadManager = (DownloadManager) context.getSystemService( Context.DOWNLOAD_SERVICE );
            cursor = downloadManager.query(new DownloadManager.Query());

            if (cursor.moveToFirst())
            {
                do
                {
                    long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                    String mime = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                    String localUri = null;
                    // A row with no local file yet has a null local URI, and parsing that throws.
                    // The catch leaves localUri null, which only affects the log line.
                    try
                    {
                        String uriStr = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        Uri uri = Uri.parse(uriStr);
                        localUri = uri.getPath();
                    }
                    catch (NullPointerException e)
                    {
                    }

                    if (MIME_TYPE.equals(mime))
                    {
                        Log.d(TAG, "Remove from download list:" + localUri);
                        // remove stops a running download and deletes any partial or finished file
                        // along with the row.
                        downloadManager.remove(id); // Cancel
                    }
                }
                while (cursor.moveToNext());
            }
            else
            {
                Log.e(TAG, "cancelAllDownloads() No item");
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * Turns each change of a download row into a progress broadcast, for rows of the private type
     * only.
     */
    private class DownloadObserver extends ContentObserver
    {
        public DownloadObserver(Handler handler)
        {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri)
        {
            String lastPathSegment = uri.getLastPathSegment();
            Log.d(TAG, "------ onChange() uri=" + uri);
            long downloadId = -1;
            try
            {
                // The id is the last URI segment, so .../my_downloads/42 gives 42. A change on the
                // folder URI itself, or a null segment, fails parsing and is ignored.
                downloadId = Long.valueOf(lastPathSegment);
            }
            catch (NumberFormatException e)
            {
                Log.e(TAG, "NumberFormatException:" + e.getMessage());
                return;
            }

            if (downloadId == -1)
            {
                Log.e(TAG, "There is an error when parsing the uri : " + uri);
                return;
            }

            String mime = getMimeType(downloadId);
            if (MIME_TYPE.equals(mime))
            {
                updateProgress(downloadId);
            }
        }
    }

    private class DownloadReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction()))
            {
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Status is read before the id check; for -1 it comes back as STATUS_CANCELLED,
                // since no row has that id.
                int status = getDownloadStatus(downloadId);

                Log.d("AAAA", "---- status : " + status);

                if (downloadId == -1)
                {
                    String msg = "Invalid downloaded id:" + downloadId;
                    Log.e(TAG, msg);
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Only the two final states are handled. A completion for a row that is pending,
                // running, paused or already removed does nothing.
                if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED)
                {
                    Bundle extras = intent.getExtras();
                    DownloadManager.Query query = new DownloadManager.Query();
                    // Queries the same id again from the extras, so the status and the local URI
                    // are read from one row.
                    query.setFilterById(extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID));
                    Cursor c = mDownloadManager.query(query);
                    if (c.moveToFirst()) {
                        int rowStatus = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        if (rowStatus == DownloadManager.STATUS_SUCCESSFUL) {
                            // 파일 다운로드 성공
                            String uriStr = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            Uri downloadedUri = Uri.parse(uriStr);
                            // Listeners receive the local file path, not the URI.
                            String uriString = downloadedUri.getPath();
                            Intent downloadIntent = new Intent(ACTION_STAGING_DOWNLOAD_STATE);
                            downloadIntent.putExtra(EXTRA_STAGING_DOWNLOAD_ID, downloadId);
                            downloadIntent.putExtra(EXTRA_STAGING_DOWNLOAD_STATE, DownloadManager.STATUS_SUCCESSFUL);
                            downloadIntent.putExtra(EXTRA_STAGING_DOWNLOAD_LOCATION, uriString);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(downloadIntent);
                        }
                        else if(rowStatus == DownloadManager.STATUS_FAILED){
                            // 파일 다운로드 실패
                            Intent downloadIntent = new Intent(ACTION_STAGING_DOWNLOAD_STATE);
                            downloadIntent.putExtra(EXTRA_STAGING_DOWNLOAD_ID, downloadId);
                            downloadIntent.putExtra(EXTRA_STAGING_DOWNLOAD_STATE, DownloadManager.STATUS_FAILED);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(downloadIntent);
                            // The failed row is removed after the broadcast, so it no longer shows
                            // in the download list or in getIdByUrl.
                            mDownloadManager.remove(downloadId);
                        }
                    }
                    c.close();
                }
            }
            else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equalsIgnoreCase(intent.getAction()))
            {
            }
        }
    }

    /**
     * Broadcasts the progress percent and file name of one download. The id filter gives at most
     * one row, and rowId is checked again before sending.
     */
    private void updateProgress(long downloadId)
    {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor c = mDownloadManager.query(query);
        if (!c.moveToFirst())
        {
            c.close();
            return;
        }

        do
        {
            // Total size is -1 until known and 0 is possible; progress is 0 until it is known,
            // e.g. 512 of 2048 bytes gives 25.
            long total = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            long down = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            // Long arithmetic keeps down * 100 from overflowing for large files.
            long progress = total > 0 ? (down * 100) / total : 0;
            long rowId = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
            String uriString = "";
            String fileName = "";
            // The local URI is null until the destination is known. The file name stays empty
            // until then, and is taken from the path's last segment after that.
            String localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            if (localUri != null) {
                Uri uri = Uri.parse(localUri);
                uriString = uri.getPath();
                fileName = uriString.substring(uriString.lastIndexOf('/')+1, uriString.length());
            }

            if (rowId == downloadId)
            {
                Intent downloadIntent = new Intent(ACTION_STAGING_FILE_DOWNLOAD);
                downloadIntent.putExtra(EXTRA_STAGING_DOWNLOAD_ID, downloadId);
                downloadIntent.putExtra(EXTRA_STAGING_DOWNLOAD_PROGRESS, progress);
                downloadIntent.putExtra(EXTRA_STAGING_DOWNLOAD_FILENAME, fileName);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(downloadIntent);
            }
        }
        while (c.moveToNext());

        c.close();
    }
}
