/*
 * Collects the helpers used to apply device settings and install packages: string keys for
 * settings, plain file read, write and append, two zip extractors, package install and uninstall,
 * and small checks for URLs, downloads, OS builds and the device model. Both zip extractors send
 * every entry through requireInside, which throws when an entry would land outside the target
 * folder, so extraction stops and returns false. installPackageAsProcess and uninstallPackage call
 * PackageManager methods by name through invokeInternal and pass an observer. They must call reset
 * before the call and waitForCompletion after it, and only then read the observer's result fields.
 * installPackageAsManager uses the public PackageInstaller session API instead and reads its
 * result from an Intent.
 */
package ex.dev.tool.eminstaller.util;

import android.app.PackageInstallObserver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IDeviceIdleController;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.text.TextUtils;
import android.util.Log;

import device.sdk.Control;
import device.sdk.Information;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Holds no instance state, only static constants, so one instance can serve every caller. The
 * inner observer classes are non-static, so they can only be created through an instance.
 */
public class Util {

    // Hidden Airplane Menu
    public static final String KEY_HIDE_AIRPLANE_MENU = "hide_airplane_menu";
    // Disable onscreen screenshot
    public static final String KEY_DISABLE_SCREENSHOT = "disable_screenshot";
    // Disable Swipe to hide navigation bar
    public static final String KEY_HIDE_NAVIGATION_BAR = "hideNavigationBar";
    // Disable Swipe down to open quick settings
    public static final String KEY_HIDE_QUICK_SETTINGS = "hide_quick_settings";
    // Restrict Safe Boot
    public static final String KEY_RESTRICT_SAFE_BOOT = "restrict_safe_boot";
    // Restrict Camera
    public static final String KEY_RESTRICT_CAMERA = "restrict_camera";
    // Disable USB Debugging
    public static final String KEY_DISABLE_USB_DEBUGGING = "disable_usb_debugging";
    // Restrict AccessSDCard
    public static final String KEY_RESTRICT_ACCESS_SDCARD = "restrict_AccessSDCard";
    // Restrict Factory Reset
    public static final String KEY_RESTRICT_FACTORY_RESET = "restrict_factory_reset";
    // Restrict Install Apps
    public static final String KEY_RESTRICT_INSTALL_APPS = "restrict_install_apps";
    // Restrict Uninstall Apps
    public static final String KEY_RESTRICT_UNINSTALL_APPS = "restrict_uninstall_apps";
    // Restrict MTP connection
    public static final String KEY_RESTRICT_MTP_CONNECTION = "restrict_mtp_connection";

    // Reboot Device
    public static final String KEY_REBOOT = "reboot";
    // Set Screen Off Timer
    public static final String KEY_SET_SLEEP_TIMEOUT = "set_sleep_timeout";
    // Set Screen brightness
    public static final String KEY_SET_SCREEN_BRIGHTNESS = "set_screen_brightness";
    // Disable auto-rotation screen
    public static final String KEY_SET_AUTO_ROTATE_SCREEN = "set_auto_rotate_screen";
    // Set Touch Panel Sensitivity
    public static final String KEY_SET_TOUCH_SENSITIVITY = "set_touch_sensitivity";
    // Set WIFI Power Save Mode
    public static final String KEY_WIFI_POWER_SAVE_MODE = "set_wifi_power_save";
    // Set WIFI Background Scan Triggers
    public static final String KEY_WIFI_BACKGROUND_SCAN_TRIGGERS = "set_wifi_scan_trigger";


    // Set WIFI Roaming Trigger
    public static final String KEY_WIFI_ROAMING_TRIGGER = "set_wifi_roaming_trigger";
    // Set WIFI Country Code
    public static final String KEY_SET_COUNTRY_CODE = "set_country_code";
    // Set WIFI 2.4GHz Channel List
    public static final String KEY_SET_24GHZ_CHANNEL = "set_24Ghz_channel_list";
    // Set WIFI 5GHz Channel List
    public static final String KEY_SET_5GHZ_CHANNEL = "set_5Ghz_channel_list";
    // Set Band frequency
    public static final String KEY_SET_BAND_FREQUENCY = "set_band_frequency";
    // Set Interface SubnetRoaming
    public static final String KEY_SET_INTER_SUBNET_ROAMING ="set_interSubnetRoaming";
    // Set All Rotation
    public static final String KEY_ALL_ROTATION ="all_Rotations_State";

    // Set Sound Settings
    // Set 'Sound'
    public static final String KEY_SET_ENABLED_OTHER_SOUNDS = "set_enabled_other_sounds";
    /**
     * Sub-keys under the 'Sound' group: one switch for all other sounds, then one per sound type.
     */
    public static final String KEY_SET_ENABLED_OTHER_SOUNDS_ALL = "set_enabled_other_sounds_all";
    public static final String KEY_SET_ENABLED_OTHER_SOUNDS_DIALPAD = "set_enabled_other_sounds_dialpad";
    public static final String KEY_SET_ENABLED_OTHER_SOUNDS_TOUCH = "set_enabled_other_sounds_touch";
    public static final String KEY_SET_ENABLED_OTHER_SOUNDS_SCREEN_LOCKING = "set_enabled_other_sounds_screen_locking";
    public static final String KEY_SET_ENABLED_OTHER_SOUNDS_CHARGING_SOUNDS = "set_enabled_other_sounds_charging_sounds";
    public static final String KEY_SET_ENABLED_OTHER_SOUNDS_VIBRATE_ON_TOUCH = "set_enabled_other_sounds_vibrate_on_touch";
    // Set Sound volume
    public static final String KEY_SET_VOLUME = "set_volume";
    // Set Sound volume for music
    public static final String KEY_SET_VOLUME_MUSIC = "set_volume_music";
    // Set Sound volume for notification
    public static final String KEY_SET_VOLUME_NOTIFICATION = "set_volume_notification";
    // Set Sound volume for alarm
    public static final String KEY_SET_VOLUME_ALARM = "set_volume_alarm";
    // Set Sound volume for ring
    public static final String KEY_SET_VOLUME_RING = "set_volume_ring";

    // Set Language
    public static final String KEY_SET_LANGUAGE = "set_language";
    // Set NTP Server
    public static final String KEY_SET_NTP_SERVER = "set_ntp_server";

    // Set WIFI Setting
    // Set WIFI WHITELIST
    public static final String KEY_SET_WIFI_WHITELIST = "set_wifi_whitelist";
    // Set WIFI IEEE802.11d
    public static final String KEY_WIFI_802 = "set_wifi_802_11d";
    // Set WIFI P2AU
    public static final String KEY_WIFI_P2AU = "pa2au";

    // Set WIFI AUTO JOIN
    public static final String KEY_WIFI_AUTO_JOIN = "set_wifi_auto_join";
    // Set WIFI_DHCP_NTP_SERVER
    public static final String KEY_WIFI_DHCP_NTP = "dhcp_ntp";
    // Set ProxySetting
    public static final String KEY_PROXY_SETTING = "set_proxy_setting";
    // Set ProxySettingType
    public static final String KEY_PROXY_SETTING_TYPE = "set_proxy_setting_type";
    // Set ProxyAddress
    public static final String KEY_PROXY_SETTING_ADDRESS = "set_proxy_setting_address";
    // Set ProxyBypass
    public static final String KEY_PROXY_SETTING_BYPASS = "set_proxy_setting_bypass";
    // Set CA Certificate
    public static final String KEY_CA_CERTIFICATE = "ca_cer";
    // SET User Certificate
    public static final String KEY_WIFI_USER_CERT = "user_cer";
    // Set WiFi Config
    public static final String KEY_WIFI_WIFI_CONFIG = "wifi_config";

    /**
     * Field names inside one Wi-Fi configuration entry. They are short words, unlike the prefixed
     * setting keys above.
     */
    public static final String KEY_WIFI_SSID = "ssid";
    public static final String KEY_WIFI_SECURITY = "security";
    public static final String KEY_WIFI_HIDE = "hide";
    public static final String KEY_WIFI_PASSWORD = "password";
    public static final String KEY_WIFI_IDENTITY = "identity";
    public static final String KEY_WIFI_EAP = "eap";
    public static final String KEY_WIFI_WHITE_LIST = "whitelist";

    // Set HOTSPOT Setting
    public static final String KEY_HOTSPOT_AP_BAND = "ap_band";
    /**
     * KEY_HOTSPOT_SECURITY holds the same "security" string as KEY_WIFI_SECURITY, so the two can
     * only be told apart by the section they are read from.
     */
    public static final String KEY_HOTSPOT_ENABLE = "hotspot_enable";
    public static final String KEY_HOTSPOT_NAME = "hotspot_name";
    public static final String KEY_HOTSPOT_PASSWORD = "hotspot_password";
    public static final String KEY_HOTSPOT_SECURITY = "security";

    // Set Certificate Setting
    public static final String KEY_CER_PASS = "cer_pass";
    /**
     * Path, password, type and install switch for one certificate.
     */
    public static final String KEY_CER_PATH = "cer_path";
    public static final String KEY_CER_TYPE = "cer_type";
    public static final String KEY_CER_CER_INSTALL = "cer_install";

    // Set Restore From File Setting
    public static final String KEY_RESTORE_FROM_FILE = "restore_from_file";
    /**
     * Path and password of the file a restore reads.
     */
    public static final String KEY_RESTORE_FROM_FILE_PATH="restore_from_file_path";
    public static final String KEY_RESTORE_FROM_FILE_PASSWORD="restore_from_file_password";

    // Set OS Image Upgrade Setting
    public static final String KEY_OS_IMAGE_UPGRADE = "os_image_upgrade";
    /**
     * Upgrade type and image file name used with the OS image upgrade key.
     */
    public static final String KEY_OS_IMAGE_UPGRADE_TYPE = "os_image_upgrade_type";
    public static final String KEY_OS_IMAGE_UPGRADE_FILE_NAME = "os_image_upgrade_file_name";


    public boolean isValidUri(Uri uri) {
        if(uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        if(scheme == null) {
            return false;
        }
        String http = "http";
        String https = "https";
        return http.equalsIgnoreCase(scheme) || https.equalsIgnoreCase(scheme);
    }

    /**
     * Overwrites the file. Errors are only printed.
     */
    public void writeFile(String fileName, String data)
    {
        // Opened without the append flag, so any existing content is truncated. A missing file is
        // created when its folder exists.
        FileWriter fw = null;
        try {

            File file = new File(fileName);
            fw = new FileWriter(file);
            fw.write(data);
            fw.close();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Covers the path where write throws before close. After a normal close, the second
            // close does nothing.
            IOUtils.closeQuietly(fw);
        }
    }

    /**
     * The true flag makes FileWriter append to the end, and it creates the file when it is
     * missing.
     */
    public void appendFile(String fileName, String data)
    {
        FileWriter fw = null;
        try {

            File file = new File(fileName);
            fw = new FileWriter(file, true);

            fw.append(data);
            fw.close();

        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            IOUtils.closeQuietly(fw);
        }
    }

    /**
     * Same as the String overload, but takes the File directly.
     */
    public void appendFile(File file, String data)
    {
        FileWriter fw = null;
        try {

            fw = new FileWriter(file, true);

            fw.append(data);
            fw.close();

        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            IOUtils.closeQuietly(fw);
        }
    }

    public String readFile(File file)
    {
        StringBuilder fileContent = new StringBuilder();
        BufferedReader br = null;
        try {
            // The buffer is sized in bytes, but the reader decodes characters, so multi-byte text
            // fills fewer slots than allocated. A 6-byte file holding two 3-byte UTF-8 characters
            // fills 2 slots and leaves 4 as '\0'.
            char[] cbuf = new char[(int) file.length()];
            br = new BufferedReader(new FileReader(file));
            // A single read call. The result is whatever it filled.
            br.read(cbuf);
            fileContent.append(cbuf);
            br.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            IOUtils.closeQuietly(br);
        }
        // Removes the unfilled '\0' slots described above, together with any NUL characters in the
        // file itself. On an exception, whatever was appended so far is returned, which may be an
        // empty string.
        return fileContent.toString().replace("\0","");
    }

    /**
     * Entry names are joined to path by plain string concatenation, so path should end with a
     * separator. "/sdcard/out/" plus "a/b.txt" gives "/sdcard/out/a/b.txt", while "/sdcard/out"
     * gives "/sdcard/outa/b.txt". Returns false on the first exception, and files already written
     * stay on disk.
     */
    public boolean unzip(String path, String zipfile) {

        final int BUFFER = 1024;
        BufferedOutputStream dest = null;
        ZipInputStream zis = null;
        try {
            File decompressFile = new File(path);
            if (decompressFile.isDirectory() == false)
            {
                decompressFile.mkdirs();
            }
            // Not closed on its own. Closing zis in the finally block also closes this stream.
            FileInputStream fis = new FileInputStream(zipfile);
            zis = new ZipInputStream(fis);
            ZipEntry entry;

            // When path has no trailing separator, the base widens to its parent so the
            // concatenated names above still pass the containment check.
            File baseDir = concatBaseDir(path);

            while ((entry = zis.getNextEntry()) != null) {
                Log.v("Decompress", "Unzipping "+entry.getName());

                // An entry such as "../x" resolves outside baseDir. requireInside then throws, the
                // catch below turns that into false, and no further entries are read.
                File outFile = requireInside(baseDir, new File(path + entry.getName()));

                if(entry.isDirectory()) {
                    dirChecker(path,entry.getName());
                } else {
                    int count;
                    byte data[] = new byte[BUFFER];
                    outFile.getParentFile().mkdirs();
                    FileOutputStream fos = new FileOutputStream(outFile);
                    // ZipInputStream returns -1 at the end of the current entry, so this loop
                    // copies exactly one entry even through the extra buffer.
                    BufferedInputStream src = new BufferedInputStream(zis);
                    dest = new BufferedOutputStream(fos);
                    while ((count = src.read(data,0,BUFFER))>=0) {
                        dest.write(data, 0, count);
                    }
                    zis.closeEntry();
                    // Flushed before fos is closed so that bytes still held in dest reach the
                    // file. dest itself is only closed in finally, for the last entry.
                    dest.flush();
                    fos.flush();
                    fos.close();
                }
            }
            zis.close();
            return true;
        } catch (Exception e) {
            Log.e("Decompress", "unzip", e);
            return false;
        } finally {
            // Quiet closes, so a stream that was never opened or already closed does not raise a
            // new error.
            IOUtils.closeQuietly(dest);
            IOUtils.closeQuietly(zis);
        }
    }

    /**
     * Examples: "/data/out" gives base "/data", and "/data/out/" keeps "/data/out". An empty path
     * resolves to the working directory and is kept as is.
     */
    private static File concatBaseDir(String path) {
        File base = new File(path).getAbsoluteFile();
        if (!path.isEmpty() && !path.endsWith(File.separator) && base.getParentFile() != null) {
            base = base.getParentFile();
        }
        return base;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. The trailing
     * separator in prefix stops "/data/outer/x" from matching base "/data/out". The base itself is
     * accepted. The target is returned as given, not in canonical form.
     */
    private static File requireInside(File baseDir, File target) throws IOException {
        String base = baseDir.getCanonicalPath();
        String dest = target.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!dest.equals(base) && !dest.startsWith(prefix)) {
            throw new IOException("Entry is outside of the target dir: " + target);
        }
        return target;
    }

    /**
     * Builds the folder for a directory entry. The mkdirs result is ignored, so a folder that
     * cannot be created shows up later as a failure to write a file inside it.
     */
    private void dirChecker(String path, String name) {
        File decompressFile = new File(path+name);
        if(decompressFile.isDirectory() == false) {
            decompressFile.mkdirs();
        }
    }

    /**
     * Uses random-access ZipFile and closes it through try-with-resources. Any exception from any
     * entry, including the RuntimeException from createDir, stops the loop and returns false, and
     * entries already written remain.
     */
    public boolean unzipexam(String destination, String archive) {
        File archiveFile = new File(archive);
        try (ZipFile zipfile = new ZipFile(archiveFile)) {
            for (Enumeration e = zipfile.entries(); e.hasMoreElements();) {
                unzipEntry(zipfile, (ZipEntry) e.nextElement(), destination);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private void unzipEntry(ZipFile zipfile, ZipEntry entry,
                            String outputDir) throws IOException {

        // An empty child resolves to outputDir itself. Entries are joined with File(parent,
        // child), so, unlike unzip, a trailing separator is not needed.
        File baseDir = new File(outputDir, "");

        if (entry.isDirectory()) {
            createDir(requireInside(baseDir, new File(outputDir, entry.getName())));
            return;
        }

        File outputFile = requireInside(baseDir, new File(outputDir, entry.getName()));
        // Zip files may list a file before its folder, or leave out folder entries, so the parent
        // is created on demand.
        if (!outputFile.getParentFile().exists()) {
            createDir(outputFile.getParentFile());
        }

        BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
        BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
        try{
            // The output is closed first so its buffer is flushed, then the entry's input stream
            // is closed.
            IOUtils.copy(inputStream, outputStream);
        } finally{
            outputStream.close();
            inputStream.close();
        }

    }

    /**
     * An existing folder returns early because mkdirs would return false for it. Any other mkdirs
     * failure becomes an unchecked exception.
     */
    private void createDir(File dir) {
        if(dir.exists()) {
            return;

        }
        if(!dir.mkdirs()) {
            throw new RuntimeException("Can not create dir " + dir);
        }
    }

    /**
     * Scans public methods, including inherited ones, and invokes the first one whose name and
     * parameter count match. Parameter types are not compared, so among overloads with the same
     * count, the one called is whichever getMethods lists first. Returns null when nothing matches
     * or the method returns void. Exceptions thrown by the target arrive wrapped in
     * InvocationTargetException, and a null obj throws NullPointerException.
     */
    public Object invokeInternal(Object obj, String method, Object params[]) throws Exception {

        Object retVal=null;
        Class cls = obj.getClass();
        Method[] m = cls.getMethods();
        for (int i = 0; i < m.length; ++i) {
            if (m[i].getName().equals(method) && ((m[i].getGenericParameterTypes().length) == params.length)) {
                retVal= (m[i].invoke(obj, params));
                break;
            }
        }
        return retVal;
    }


    /**
     * A one-shot latch around the install callback. reset clears the flag. onPackageInstalled
     * stores the results, sets the flag and wakes the waiters. waitForCompletion blocks with no
     * timeout until the flag is set.
     */
    public class InstallObserver extends PackageInstallObserver {
        private final AtomicBoolean mDone = new AtomicBoolean();
        int mResult;
        String mMessage;
        String mPackageName;
        void reset() {
            synchronized (mDone) {
                mDone.set(false);
            }
        }
        void waitForCompletion() {
            synchronized (mDone) {
                // Interrupts are swallowed and the loop waits again, so it returns only after the
                // callback.
                while (mDone.get() == false) {
                    try {
                        mDone.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        @Override
        public void onPackageInstalled(String packageName, int result, String msg,
                                       Bundle extras) {
            // The result fields are written under the same lock that waitForCompletion holds while
            // checking the flag, so the waiting thread sees them once it returns.
            synchronized (mDone) {
                mPackageName = packageName;
                mResult = result;
                mMessage = msg;
                mDone.set(true);
                mDone.notifyAll();
            }
        }
    }

    /**
     * The same latch pattern as InstallObserver, as a binder stub, so packageDeleted runs on a
     * binder thread while the caller waits.
     */
    private class DeleteObserver extends IPackageDeleteObserver.Stub {
        private final AtomicBoolean mDone = new AtomicBoolean();
        public int mResult;
        public String mPackageName;
        public void reset() {
            synchronized (mDone) {
                mDone.set(false);
            }
        }
        public void waitForCompletion() {
            synchronized (mDone) {
                while (mDone.get() == false) {
                    try {
                        mDone.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        @Override public void packageDeleted(String packageName, int returnCode) throws RemoteException {
            synchronized (mDone) {
                mPackageName = packageName;
                mResult = returnCode;
                mDone.set(true);
                mDone.notifyAll();
            }
        }
    }

    /**
     * Installs through PackageManager.installPackage reached by reflection, then blocks until the
     * observer reports. Returns true only on INSTALL_SUCCEEDED, and a failure is logged with the
     * installer's message.
     */
    public boolean installPackageAsProcess(Context ctx, String path, boolean flag) {
        if (TextUtils.isEmpty(path)) return false;
        Uri packageUri = Uri.fromFile(new File(path));

        PackageManager pm = ctx.getPackageManager();
        InstallObserver obs = new InstallObserver();
        obs.reset();

        // Passed unchanged as the install-flags argument of installPackage.
        int installFlags = 1442;
        try {
            Object[] params = new Object[] {
                    packageUri, obs, installFlags, ctx.getPackageName()
            };
            // Matched only by the name and the count of four arguments. The int flag is boxed here
            // and unboxed again by invoke.
            invokeInternal(pm, "installPackage", params);
            obs.waitForCompletion();
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        if (obs.mResult != PackageManager.INSTALL_SUCCEEDED) {
            // On PM500 an installed package that blocks this install is removed first, then the install is retried
            if (obs.mResult == PackageManager.INSTALL_FAILED_VERSION_DOWNGRADE && isPM500()) {
                // The package name is read from the APK file itself. The retry recurses, so it
                // repeats only for as long as each uninstall succeeds.
                PackageInfo info = pm.getPackageArchiveInfo(path, 0);
                boolean result = uninstallPackage(ctx, info.packageName);
                if (result == true)
                    return installPackageAsProcess(ctx, path, true);
            }
            else Log.d("AAAA", "fail : " + obs.mMessage);
        }
        else {
            if (obs.mPackageName.equalsIgnoreCase("dev.ex.tool.empush")) {
                try {
                    int version = pm.getPackageInfo(obs.mPackageName, 0).versionCode;
                } catch (Exception e) {

                }
            }
            // After a successful install, asks the device SDK Control to mark the installed
            // package as not blocked from uninstalling.
            Control.getInstance().setUninstallBlocked(obs.mPackageName,false);
            return true;
        }
        return false;
    }

    /**
     * Installs through a PackageInstaller session: copies the APK into the session, commits it
     * with LocalIntentReceiver's IntentSender, then reads the result Intent. IOExceptions give
     * false, and other exceptions reach the caller after the session is abandoned.
     */
    public boolean installPackageAsManager(Context ctx, String path, boolean flag) {
        if (path == null || path.isEmpty())
            return false;

        FileInputStream in = null;

        boolean success;

        try {
            File file = new File(path);
            // The file length sets both the size declared to the session and the number of bytes
            // the loop copies.
            final long sizeBytes = file.length();
            in = new FileInputStream(file);

            LocalIntentReceiver localIntentReceiver = new LocalIntentReceiver();
            PackageInstaller packageInstaller = ctx.getPackageManager().getPackageInstaller();

            // Prepare parameters.
            PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            sessionParams.setInstallerPackageName(ctx.getPackageName());
            // These flags grant all requested permissions, allow replacing an installed package,
            // and allow a lower version to replace a higher one.
            sessionParams.installFlags |= PackageManager.INSTALL_GRANT_ALL_REQUESTED_PERMISSIONS;
            sessionParams.installFlags |= PackageManager.INSTALL_REPLACE_EXISTING; // Flags to allow replace existing applications
            sessionParams.installFlags |= PackageManager.INSTALL_REQUEST_DOWNGRADE;
            sessionParams.installFlags |= PackageManager.INSTALL_ALLOW_DOWNGRADE;

            int sessionId = packageInstaller.createSession(sessionParams);
            try (PackageInstaller.Session session = packageInstaller.openSession(sessionId)) {
                // Copy the package file into the session.
                try (OutputStream out = session.openWrite("PackageInstaller", 0, sizeBytes)) {
                    byte[] buffer = new byte[32768];
                    int c;
                    long filesize = sizeBytes;
                    while (filesize > 0) {
                        // Reads at most one buffer, or only what remains. A 70000-byte file is
                        // copied as 32768, 32768 and then 4464 bytes.
                        int readSize = (int) ((buffer.length < filesize) ? buffer.length : filesize);
                        c = in.read(buffer, 0, readSize);
                        out.write(buffer, 0, c);
                        filesize -= c;
                    }
                }

                session.commit(localIntentReceiver.getIntentSender());
            } catch (Exception e) {
                // Abandons the session so a failed copy or commit does not leave it open, then
                // rethrows the error.
                packageInstaller.abandonSession(sessionId);
                throw e;
            }

            Intent i = localIntentReceiver.getResult();
            String status = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            // Success is judged by the status message text, not by the EXTRA_STATUS code.
            success = status.equals("INSTALL_SUCCEEDED");

            String pkgName = i.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
            // Runs whether or not the install succeeded, using the package name reported in the
            // result Intent.
            Control.getInstance().setUninstallBlocked(pkgName,false);

        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }

        return success;
    }

    /**
     * Deletes through PackageManager.deletePackage reached by reflection, with flags 0, and blocks
     * until the observer reports. Returns true only for DELETE_SUCCEEDED.
     */
    public boolean uninstallPackage(Context ctx, String packageName) {
        if (packageName == null || packageName.isEmpty())
            return false;

        DeleteObserver obs = new DeleteObserver();
        obs.reset();

        PackageManager pm = ctx.getPackageManager();
        int deleteFlags = 0;
        try {
            Object[] param = new Object[] {
                    packageName, obs, deleteFlags
            };
            invokeInternal(pm, "deletePackage", param);
            obs.waitForCompletion();
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // The flag is already set, so this second wait returns at once.
        obs.waitForCompletion();
        Log.i("AAAA", "Uninstall Result : " + obs.mPackageName + " (" + obs.mResult + ")");
        if (obs.mResult == PackageManager.DELETE_SUCCEEDED)
            return true;
        return false;
    }

    /**
     * Returns true when the given display string equals the device's build display id, ignoring
     * case.
     */
    public boolean osUpdateCheck(String updatePkgDisplay){
        boolean result;

        String deviceVer;
        deviceVer = Build.DISPLAY;

        // On this model from Android O up, the id comes from the ro.build.real.display.id system
        // property, with an empty default. If reading it throws, Build.DISPLAY is used instead.
        if(isPM500() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            try {
                deviceVer = device.internal.Control.getInstance().getSystemProperty("ro.build.real.display.id", "");
            } catch (Exception e) {
                deviceVer = Build.DISPLAY;
            }
        }

        if(updatePkgDisplay.equalsIgnoreCase(deviceVer)){
            result = true;
        }else {
            result = false;
        }
        return result;
    }

    /**
     * Picks one entry uniformly at random. For a list of 3, nextInt returns an index from 0 to 2.
     * A null or empty list gives null.
     */
    public String getRandomUrl(ArrayList<String> meta){
        Random random;
        int size;
        int curPos;
        String result=null;
        if(meta == null || meta.size() < 1)
            return null;

        random = new Random();
        size = meta.size();
        curPos = random.nextInt(size);
        Log.d("AAAA", "URL Pos : " + curPos);
        result = meta.get(curPos);
        return result;
    }

    public String getFileNameFromURL(String url){
        String result=null;
        try {
            result = FilenameUtils.getName((new URL(url)).getPath());
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    public boolean isDownloadFileExists(String filePath){
        // filePath is relative to the Download folder of primary external storage, so "fw.zip"
        // becomes "<external>/Download/fw.zip".
        String fullPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Download/"+filePath;
        File fPath = new File(fullPath);
        return fPath.exists();
    }

    public boolean deleteDownloadFile(String filePath){
        String fullPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Download/"+filePath;
        File fPath = new File(fullPath);
        // Returns false when the file is missing or cannot be deleted.
        return fPath.delete();
    }

    public boolean isPM500(){
        boolean result=false;
        try{
            // True only when the device SDK reports major number 50. Any exception, such as the
            // SDK being unavailable, leaves the result false.
            int majorNumber = Information.getInstance().getMajorNumber();
            if (majorNumber == 50)
                result = true;
        }catch (Exception e){

        }
        return result;
    }

    public boolean checkEnable(String value) {
        if (value == null) return false;

        // Only the exact word "Enable", in any letter case, counts. "Enabled", "true" and null all
        // give false.
        if (value.equalsIgnoreCase("Enable")) return true;
        return false;
    }

    @SuppressWarnings("deprecation")
    public void addAppToWhiteList(Context context) {
        PowerManager pm =
                (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        String name = context.getPackageName();
        // isIgnoringBatteryOptimizations exists only from Android M, so below M the check is
        // skipped and the app is always added. From M up, it is added only when it is not already
        // exempt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !pm.isIgnoringBatteryOptimizations(name)) {
            // Reaches the device idle controller through ServiceManager and IDeviceIdleController,
            // because PowerManager offers no way to add to the whitelist. A failed remote call is
            // only logged.
            IDeviceIdleController ic = IDeviceIdleController.Stub.asInterface(
                    ServiceManager.getService(Context.DEVICE_IDLE_CONTROLLER));
            try {
                ic.addPowerSaveWhitelistApp(name);
            } catch (RemoteException e) {
                Log.w("AAAA","Unable to reach IDeviceIdleController", e);
            }
        }
    }

}
