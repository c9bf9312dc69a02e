/*
 * Robolectric tests for the file and app job types. Each stages a job list through
 * StagingTest.stage and asserts the screen rows, given as "title | summary | state | color", and
 * then the effect on disk or on the shadow package manager. APKs are built with the aapt tool, so
 * it must be on the PATH. Shadow installs register a package without a file.
 */
package ex.dev.tool.eminstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FILE_DOWNLOAD, FILE_DELETE, APP_INSTALL, APP_REMOVE, APP_BLACK_LIST and APP_ENABLE_LIST. */
@RunWith(RobolectricTestRunner.class)
public class FileAndAppJobsTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own Host.
     */
    private final Host host = new Host();

    private EmInstallerActivity stage(String... jobs) throws Exception {
        return StagingTest.stage(host, jobs);
    }

    /** An APK that aapt makes from a two-line manifest. */
    static String apk(String packageName) throws Exception {
        // The manifest goes in a fresh temp dir, and the APK is written to external storage as
        // "<package>.apk", where jobs can find it by FileName.
        File dir = Files.createTempDirectory("apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\"\n"
                + "    package=\"" + packageName + "\" />\n").getBytes());
        File apk = new File(Environment.getExternalStorageDirectory(), packageName + ".apk");
        // Needs the framework resources at that fixed path; -f overwrites an APK left by an
        // earlier run.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        // A non-zero exit fails the test here rather than later with a missing file.
        assertEquals(0, aapt.waitFor());
        return apk.getPath();
    }

    /**
     * Registers the package, enabled, with Robolectric's shadow package manager, so remove,
     * disable and enable jobs have a target without any APK.
     */
    static void install(Host host, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = true;
        shadowOf(host.app.getPackageManager()).installPackage(info);
    }

    @Test
    public void fileDownloadThenNextJob() throws Exception {
        // Serves "payload" at <base>/data.bin.
        String base = Host.serve(Collections.singletonMap("/data.bin", "payload".getBytes()));
        String target = Environment.getExternalStorageDirectory() + "/out/";

        // The copy job's source is where the download job puts data.bin, so the copy only works if
        // the download runs first.
        EmInstallerActivity screen = stage("{\"JobType\":\"FILE_DOWNLOAD\",\"DownloadUrl\":\"" + base + "/data.bin\"}",
                StagingTest.copyJob("/storage/emulated/0/Download/data.bin", target));

        // After the last job, a "Job List Empty" row with an empty summary is added too.
        assertEquals(Arrays.asList("FILE_DOWNLOAD | /storage/emulated/0/Download/data.bin | Success | green",
                "FILE_COPY | /storage/emulated/0/Download/data.bin | Success | green", "Job List Empty |  | Success | green"),
                Host.rows(screen));
        assertEquals("payload", new String(Files.readAllBytes(new File(target, "data.bin").toPath())));
    }

    @Test
    public void fileDelete() throws Exception {
        String victim = Host.write("dir/victim.txt", "x");

        // FilePath ends in "/", so FilePath + FileName is the written file's path, shown as the
        // row's summary.
        EmInstallerActivity screen = stage("{\"JobType\":\"FILE_DELETE\",\"FilePath\":\""
                + Environment.getExternalStorageDirectory() + "/dir/\",\"FileName\":\"victim.txt\"}");

        assertEquals("FILE_DELETE | " + victim + " | Success | green", Host.rows(screen).get(0));
        assertFalse(new File(victim).exists());
    }

    @Test
    public void appInstall() throws Exception {
        String path = apk("com.example.two");
        // Built only so that the second job's file exists.
        apk("com.example.three");
        String dir = Environment.getExternalStorageDirectory() + "/";

        // The first job passes ExtraStr ["true"], the second an empty list; both must succeed.
        EmInstallerActivity screen = stage("{\"JobType\":\"APP_INSTALL\",\"FilePath\":\""
                + dir + "\",\"FileName\":\"com.example.two.apk\",\"ExtraStr\":[\"true\"]}",
                "{\"JobType\":\"APP_INSTALL\",\"FilePath\":\"" + dir + "\",\"FileName\":\"com.example.three.apk\",\"ExtraStr\":[]}");

        assertEquals(Arrays.asList("APP_INSTALL | com.example.two.apk | Success | green",
                "APP_INSTALL | com.example.three.apk | Success | green", "Job List Empty |  | Success | green"), Host.rows(screen));
        assertEquals("com.example.two", host.app.getPackageManager().getPackageInfo("com.example.two", 0).packageName);
        // The APK of the "true" job is still on disk after installing.
        assertTrue(new File(path).exists());
    }

    @Test
    public void appRemove() throws Exception {
        install(host, "com.example.gone");
        install(host, "com.example.gone2");

        EmInstallerActivity screen = stage("{\"JobType\":\"APP_REMOVE\",\"ExtraStr\":[\"com.example.gone\",\"com.example.gone2\"]}");

        // The summary here is one space, "|   |", while the closing row's is empty, "|  |"; the
        // strings must match exactly.
        assertEquals("APP_REMOVE |   | Success | green", Host.rows(screen).get(0));
        // Each removed name must now throw NameNotFoundException; reaching the AssertionError
        // means it survived.
        for (String name : new String[] {"com.example.gone", "com.example.gone2"}) {
            try {
                host.app.getPackageManager().getPackageInfo(name, 0);
                throw new AssertionError(name + " is still installed");
            } catch (PackageManager.NameNotFoundException expected) {
            }
        }
    }

    @Test
    public void blackListDisablesAndEnableListEnables() throws Exception {
        PackageManager pm = host.app.getPackageManager();
        install(host, "com.example.black");
        install(host, "com.example.white");
        // Disabled first, so the enable list has a change to make.
        pm.setApplicationEnabledSetting("com.example.white", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);

        EmInstallerActivity screen = stage("{\"JobType\":\"APP_BLACK_LIST\",\"ExtraStr\":[\"com.example.black\"]}",
                "{\"JobType\":\"APP_ENABLE_LIST\",\"ExtraStr\":[\"com.example.white\"]}");

        assertEquals(Arrays.asList("APP_BLACK_LIST |   | Success | green", "APP_ENABLE_LIST |   | Success | green",
                "Job List Empty |  | Success | green"), Host.rows(screen));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getApplicationEnabledSetting("com.example.black"));
        // The enable list sets the state back to DEFAULT rather than ENABLED.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getApplicationEnabledSetting("com.example.white"));
    }
}
