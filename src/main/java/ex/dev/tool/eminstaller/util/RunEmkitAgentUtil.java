/*
 * Brings the on-device settings agent (PKG_NAME) up to date and then launches it with the scanned
 * configuration. The agent's main activity receives every configuration section of
 * mScan2StageEntity as a JSON intent extra. runPmApp chooses the route. An update request, or a
 * missing package, goes through updateEmkitagent, which either enqueues an http download, installs
 * a local file with AsyncInstall, or goes straight to launching. A download is tracked by a
 * DownloadReceiver and a DownloadObserver that startDownloadTask registers together; the receiver
 * starts AsyncInstall on success and unregisters both. A successful install chains into
 * runEmkitAgent, and the chain ends in updateRunResult reporting APPLY_SETTING as Success or Fail.
 */
package ex.dev.tool.eminstaller.util;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import ex.dev.tool.eminstaller.entity.DateTimeEntity;
import ex.dev.tool.eminstaller.entity.EthernetEntity;
import ex.dev.tool.eminstaller.entity.KeypadEntity;
import ex.dev.tool.eminstaller.entity.OthersEntity;
import ex.dev.tool.eminstaller.entity.PhoneEntity;
import ex.dev.tool.eminstaller.entity.Scan2StageEntity;
import ex.dev.tool.eminstaller.entity.ScannerEntity;
import ex.dev.tool.eminstaller.entity.ScreenLockEntity;
import ex.dev.tool.eminstaller.entity.SystemEntity;
import ex.dev.tool.eminstaller.entity.WLanEntity;
import ex.dev.tool.eminstaller.entity.WirelessEntity;
import ex.dev.tool.eminstaller.service.DownloadService;
import ex.dev.tool.eminstaller.service.WorkingService;

import java.io.File;

public class RunEmkitAgentUtil extends RunPMAppUtil {
    /**
     * Intent extra keys the agent reads; each section key carries one entity serialized with
     * mGson.
     */
    private String EXTRA_WIRELESS_VALUE = "EmkitAgent_Wireless_Value";
    private String EXTRA_WLAN_VALUE = "EmkitAgent_Wlan_Value";
    private String EXTRA_ETHERNET_VALUE = "EmkitAgent_Ethernet_Value";
    private String EXTRA_PHONE_VALUE = "EmkitAgent_Phone_Value";
    private String EXTRA_SYSTEM_VALUE = "EmkitAgent_System_Value";
    private String EXTRA_DATETIME_VALUE = "EmkitAgent_DateTime_Value";
    private String EXTRA_OTHER_VALUE = "EmkitAgent_Other_Value";
    private String EXTRA_SCANNER_VALUE = "EmkitAgent_Scanner_Value";
    private String EXTRA_BUTTON_VALUE = "EmkitAgent_Button_Value";
    private String EXTRA_SCREENLOCK_VALUE = "EmkitAgent_ScreenLock_Value";
    private String EXTRA_NEED_REBOOT = "EmkitAgent_NeedReboot";
    private String EXTRA_RUN_ON_BACKGROUND = "RunOnBackground";
    private String EXTRA_REMOVE_WIFI_CONFIG = "ex.dev.EXTRA_REMOVE_WIFI_CONFIG";

    /**
     * Used both for the installed check and as the component of the launch intent.
     */
    private String PKG_NAME = "device.apps.emkitagent";
    private String CLS_NAME = "device.apps.emkitagent.MainActivity";

    private DownloadReceiver mDownloadReceiver = null;
    private DownloadObserver mObserver = null;
    public DownloadManager mDownloadManager;
    private Toast mDownloadToast;
    /**
     * Fetched only when no update was requested and the agent package is not installed.
     */
    private final String DEFAULT_DOWNLOAD_URL = "https://www.vendor.example/Em/EmkitAgent.apk";
    /**
     * Id of the download this instance is waiting for, or -1 if none; DownloadReceiver ignores
     * completions with any other id.
     */
    private long mCurrentDownloadID = -1;

    private boolean mUpdateEmkit = false;
    private boolean mApplyScannerSet = false;
    private boolean mRunOnBackground = false;

    public static final String EMKIT_MIME_TYPE = "EmkitAgent/FileDownload";

    /**
     * mUpdateEmkit stays false here, so runPmApp checks installation and ignores its path
     * argument.
     */
    public RunEmkitAgentUtil(WorkingService context, Scan2StageEntity scanObj) {
        mOwnerService = context;
        mScan2StageEntity = scanObj;
    }

    /**
     * UpdateEmkit 변수를 이용하여 EMKitAgent의 업데이트 명령이 있다는 것을 알리고 설치 여부 확인을 건너뜀
     *
     * @param context
     * @param scanObj
     * @param UpdateEmkit   업데이트 옵션 설정값
     */
    public RunEmkitAgentUtil(WorkingService context, Scan2StageEntity scanObj, boolean UpdateEmkit) {
        this(context, scanObj);
        mUpdateEmkit = UpdateEmkit;
    }

    /**
     * Read when AsyncRunEmkit builds the launch intent, so it must be set before runPmApp.
     */
    public void setApplyScannerSet(boolean setting) {
        this.mApplyScannerSet = setting;
    }

    /**
     * Forwarded unchanged as the RunOnBackground extra of the launch intent.
     */
    public void setRunOnBackground(boolean value) {
        mRunOnBackground = value;
    }

    @Override
    public void runPmApp(String path) {
        /**
         * UpdateEmkit가 설정되어 있다면 업데이트 시작
         */
        if (mUpdateEmkit) {
            // The path may be a URL or a local APK path; updateEmkitagent decides which.
            updateEmkitagent(path);
        } else {
            /**
             * EmkitAgent가 설치된 상태가 아닐 경우 무조건 설치 할 수 없으므로 설치 해줌
             */
            if (emkitAgentCheck()) {
                runEmkitAgent();
            } else {
                // The agent must be installed before it can be launched, so the default package is
                // downloaded, installed and then launched.
                updateEmkitagent(DEFAULT_DOWNLOAD_URL);
            }
        }
    }

    private void updateEmkitagent(String path) {
        // Routing: a null or empty path launches the current agent. A path starting with "http"
        // (which also covers "https") is downloaded. An existing local file is installed. A
        // missing file falls back to launching without any update.
        if (path != null && path.length() > 0) {
            if (path.startsWith("http")) {
                startDownloadTask(path);
            } else {
                File file = new File(path);
                if (file.exists()) {
                    new AsyncInstall().execute(path);
                } else {
                    runEmkitAgent();
                }
            }
        } else {
            runEmkitAgent();
        }
    }

    private void runEmkitAgent() {
        // Non-null only while a download started here is still registered.
        if (mDownloadReceiver != null) {
            mOwnerService.unregisterReceiver(mDownloadReceiver);
        }
        new AsyncRunEmkit().execute();
    }

    /**
     * Returns false only when the package manager throws NameNotFoundException for PKG_NAME.
     */
    private boolean emkitAgentCheck() {
        boolean isInstall = true;
        PackageManager pm = mOwnerService.getPackageManager();
        try {
            pm.getApplicationInfo(PKG_NAME, 0);
            Log.d(getClass().getName(), this.toString() + " *******************");
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(getClass().getName(), this.toString() + " *********************");
            isInstall = false;
        }
        return isInstall;
    }

    private void startDownloadTask(String downUrl) {
        // Registration happens once per pending download; a second call while the receiver is set
        // reuses it and only re-points mCurrentDownloadID at the new request.
        if (mDownloadReceiver == null) {
            mDownloadManager = (DownloadManager) mOwnerService.getSystemService(Context.DOWNLOAD_SERVICE);
            mDownloadReceiver = new DownloadReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
            mOwnerService.registerReceiver(mDownloadReceiver, intentFilter);

            // Descendant notifications are enabled so each per-download URI under my_downloads
            // reaches onChange for progress toasts.
            mObserver = new DownloadObserver(new Handler());
            mOwnerService.getContentResolver().registerContentObserver(
                    Uri.parse("content://downloads/my_downloads/"), true, mObserver);
        }

        Uri uri = Uri.parse(downUrl);
        long downloadRef = enqueueDownload(mOwnerService.getApplicationContext(),
                uri, "none");

        if (downloadRef > -1) {
            mCurrentDownloadID = downloadRef;
        } else {
            // Both registrations are removed and the receiver field is cleared so a later call
            // registers afresh, and the job is reported failed.
            mOwnerService.unregisterReceiver(mDownloadReceiver);
            mOwnerService.getContentResolver().unregisterContentObserver(mObserver);
            mDownloadReceiver = null;
            updateRunResult("APPLY_SETTING", "Fail");
        }
    }

    /**
     * Returns the DownloadManager id of the queued request, or -1 when the URI is not http/https
     * or the request is rejected.
     */
    public long enqueueDownload(Context context, Uri contentUri, String mimeType) {
        Util util = new Util();
        if (!util.isValidUri(contentUri)) {
            Toast.makeText(mOwnerService, "The address is not http or https.",
                    Toast.LENGTH_SHORT).show();
            return -1;
        }

        try {
            DownloadManager.Request request = new DownloadManager.Request(contentUri);
            // The destination file takes the URL's last path segment; for example, a URL ending in
            // "/agent.apk" is saved as TARGET_DOWNLOAD_LOCATION + "agent.apk".
            Uri localUri = Uri.parse(DownloadService.TARGET_DOWNLOAD_LOCATION
                    + contentUri.getLastPathSegment());

            // the download is always tagged with EMKIT_MIME_TYPE so the observer can recognise it
            request.setAllowedOverRoaming(true)
                    .setTitle(contentUri.getLastPathSegment())
                    .setVisibleInDownloadsUi(true)
                    .setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE)
                    .setMimeType(EMKIT_MIME_TYPE).setDestinationUri(localUri);

            return mDownloadManager.enqueue(request);
        } catch (IllegalArgumentException ie) {
            // An IllegalArgumentException from building or enqueuing the request falls through to
            // the -1 result.
            ie.printStackTrace();
        }

        return -1;
    }

    /**
     * Builds and fires the agent launch intent off the main thread, then reports the outcome from
     * onPostExecute.
     */
    private class AsyncRunEmkit extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            String applyStatus = "";
            Intent it = new Intent(Intent.ACTION_MAIN);
            // NEW_TASK is required because the activity is started from a Service context, not an
            // activity.
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            it.setComponent(new ComponentName(PKG_NAME, CLS_NAME));

            WirelessEntity wiress_config = mScan2StageEntity
                    .getWiress_config();
            WLanEntity wlan_config = mScan2StageEntity.getWlan_config();
            EthernetEntity ethernet_config = mScan2StageEntity
                    .getEthernet_config();
            PhoneEntity phone_config = mScan2StageEntity.getPhone_config();

            SystemEntity system_config = mScan2StageEntity
                    .getSystem_config();
            DateTimeEntity datetime_config = mScan2StageEntity
                    .getDatetime_config();
            OthersEntity other_config = mScan2StageEntity.getOther_config();

            ScannerEntity scanner_config = mScan2StageEntity
                    .getScanner_config();
            KeypadEntity button_config = mScan2StageEntity.getButton_config();
            ScreenLockEntity screenlock_config = mScan2StageEntity
                    .getScreenlock_config();

            it.putExtra(EXTRA_WIRELESS_VALUE, mGson.toJson(wiress_config));
            it.putExtra(EXTRA_WLAN_VALUE, mGson.toJson(wlan_config));
            it.putExtra(EXTRA_ETHERNET_VALUE, mGson.toJson(ethernet_config));
            it.putExtra(EXTRA_PHONE_VALUE, mGson.toJson(phone_config));

            it.putExtra(EXTRA_SYSTEM_VALUE, mGson.toJson(system_config));
            it.putExtra(EXTRA_DATETIME_VALUE, mGson.toJson(datetime_config));
            it.putExtra(EXTRA_OTHER_VALUE, mGson.toJson(other_config));

            // Without the flag the scanner extra is absent from the intent, not sent as an empty
            // value.
            if (mApplyScannerSet) {
                it.putExtra(EXTRA_SCANNER_VALUE, mGson.toJson(scanner_config));
            }

            it.putExtra(EXTRA_BUTTON_VALUE, mGson.toJson(button_config));
            it.putExtra(EXTRA_SCREENLOCK_VALUE,
                    mGson.toJson(screenlock_config));
            // The reboot request and the Wi-Fi removal request are always sent as false.
            it.putExtra(EXTRA_NEED_REBOOT, false);
            it.putExtra(EXTRA_RUN_ON_BACKGROUND, mRunOnBackground);
            it.putExtra(EXTRA_REMOVE_WIFI_CONFIG, false);
            try {
                mOwnerService.startActivity(it);
                // Success only means startActivity did not throw and 7000 ms have passed; the
                // agent's own result is not observed here.
                Thread.sleep(7000);
                applyStatus = "Success";
            } catch (Exception e) {
                e.printStackTrace();
                applyStatus = "Fail";
            }
            return applyStatus;
        }

        @Override
        protected void onPostExecute(String applyStatus) {
            // Runs on the main thread and reports the result, which advances the service's job
            // position.
            updateRunResult("APPLY_SETTING", applyStatus);
            super.onPostExecute(applyStatus);
        }
    }

    /**
     * Installs a downloaded or local APK in the background; on success it launches the agent,
     * otherwise it reports Fail.
     */
    private class AsyncInstall extends AsyncTask<String, Void, Boolean> {
        public AsyncInstall() {
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            String filePath = arg0[0];
            boolean result = false;

            // A null or empty path yields false, which onPostExecute reports as Fail.
            if (filePath == null || filePath.isEmpty()) {
                return result;
            }

            Util util = new Util();

            // Android P and later install through the package manager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                result = util.installPackageAsManager(mOwnerService.getApplicationContext(), filePath, true);
            } else {
                result = util.installPackageAsProcess(mOwnerService.getApplicationContext(), filePath, true);
            }
            /*
             * 설치 후 1초쯤 기다려줌
             * */
            try {
                Thread.sleep(1000);
            } catch (Exception exc) {

            }

            // The installer file is deleted only after a successful install; a failed install
            // leaves it in place.
            if (result) {
                File targetFile = new File(filePath);
                if (targetFile.exists()) {
                    targetFile.delete();
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // The update route therefore also applies the settings once the new package is in
                // place.
                runEmkitAgent();
            } else {
                updateRunResult("APPLY_SETTING", "Fail");
            }
        }
    }

    /**
     * Shows a percentage toast each time the download provider reports a change to one of this
     * tool's downloads.
     */
    private class DownloadObserver extends ContentObserver {
        /**
         * Creates a content observer.
         *
         * @param handler The handler to run @link #onChange on, or null if none.
         */
        public DownloadObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            String id = uri.getLastPathSegment();

            long downID = -1;
            try {
                // The notification for the tree root ends in "my_downloads" and carries no
                // download id, so it is skipped.
                if (id.equalsIgnoreCase("my_downloads")) {
                    return;
                } else {
                    downID = Long.valueOf(id);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return;
            }

            if (downID == -1) {
                return;
            }

            String downedFileType = mDownloadManager
                    .getMimeTypeForDownloadedFile(downID);

            // Only downloads tagged with EMKIT_MIME_TYPE produce toasts; other entries in the same
            // provider are ignored.
            if (downedFileType != null
                    && downedFileType.equalsIgnoreCase(EMKIT_MIME_TYPE)) {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downID);

                Cursor cursor = mDownloadManager.query(query);
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    return;
                }

                String downloadRate = "";

                do {
                    int totalSizeIDX = cursor
                            .getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);

                    int downloadedIDX = cursor
                            .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);

                    long totalBytes = cursor.getLong(totalSizeIDX);
                    long downloadedBytes = cursor.getLong(downloadedIDX);

                    // Integer percentage: 3,000,000 of 12,000,000 bytes gives 100 * 3,000,000 /
                    // 12,000,000 = 25; an unknown total (0 or negative) shows 0.
                    long rate = totalBytes > 0 ? 100 * downloadedBytes / totalBytes : 0;

                    downloadRate = "Download : " + rate;

                    // Cancelling the previous toast makes rapid updates replace each other instead
                    // of queuing up.
                    if (mDownloadToast != null) {
                        mDownloadToast.cancel();
                    }
                    mDownloadToast = Toast.makeText(mOwnerService.getApplicationContext(),
                            downloadRate, Toast.LENGTH_SHORT);
                    mDownloadToast.show();
                } while (cursor.moveToNext());

                cursor.close();
            }
        }

    }

    /**
     * Handles the completion broadcast for mCurrentDownloadID and hands a successful file to
     * AsyncInstall.
     */
    private class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                long downloadID = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Completions of other downloads return early and leave the receiver registered;
                // NOTIFICATION_CLICKED fails the action check and does nothing.
                if (downloadID != mCurrentDownloadID) {
                    return;
                }

                DownloadManager.Query query = null;
                Cursor cursor = null;

                try {

                    query = new DownloadManager.Query();
                    query.setFilterById(mCurrentDownloadID);

                    cursor = mDownloadManager.query(query);

                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor
                                .getColumnIndex(DownloadManager.COLUMN_STATUS);

                        int status = cursor.getInt(columnIndex);

                        columnIndex = cursor
                                .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);

                        Uri downloadedFileUri = Uri.parse(cursor
                                .getString(columnIndex));

                        String path = downloadedFileUri.getPath();

                        // Only STATUS_SUCCESSFUL installs; failed, paused or any other status is
                        // reported as Fail.
                        switch (status) {
                            case DownloadManager.STATUS_SUCCESSFUL:
                                new AsyncInstall().execute(path);
                                break;
                            default:
                                updateRunResult("APPLY_SETTING", "Fail");
                                break;
                        }
                    } else {
                        updateRunResult("APPLY_SETTING", "Fail");
                    }
                } catch (Exception exc) {
                    // Any exception while querying or reading the columns is reported as Fail
                    // rather than propagated.
                    updateRunResult("APPLY_SETTING", "Fail");
                } finally {
                    // Teardown runs whatever the outcome. Clearing mDownloadReceiver lets the next
                    // startDownloadTask register again and stops runEmkitAgent from unregistering
                    // the same receiver a second time.
                    if (cursor != null) {
                        cursor.close();
                    }
                    mOwnerService.unregisterReceiver(this);
                    mOwnerService.getContentResolver().unregisterContentObserver(mObserver);
                    mDownloadReceiver = null;
                }
            }
        }
    }
}
