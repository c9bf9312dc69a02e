/*
 * Tests for the Util checks that the jobs rely on: unzipping a package into a target folder, and
 * the URL, "Enable" and random-URL rules. Each test builds its own inputs, zips in a temp folder
 * or parsed URIs, and calls Util directly.
 */
package ex.dev.tool.eminstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import ex.dev.tool.eminstaller.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the jobs rest on: unzipping a package, the URL and "Enable" checks. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    private final Util util = new Util();

    /**
     * Each entry's content is its own name, so an extracted file can be checked against its path.
     * The archive is always dir/pack.zip, so each call replaces the last one.
     */
    private static File zip(File dir, String... entries) throws Exception {
        File zip = new File(dir, "pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(entry.getBytes());
            }
        }
        return zip;
    }

    @Test
    public void unzipCreatesFoldersAndRefusesEntriesOutsideTheTarget() throws Exception {
        File dir = Files.createTempDirectory("unzip").toFile();
        File target = new File(dir, "pack");

        // unzipexam creates the nested cfg folder inside the target before it writes the entry.
        assertTrue(util.unzipexam(target.getPath(), zip(dir, "cfg/inner.json").getPath()));
        assertEquals("cfg/inner.json", new String(Files.readAllBytes(new File(target, "cfg/inner.json").toPath())));
        // unzip takes a target path ending in a slash and also keeps the entry's folders.
        assertTrue(util.unzip(dir + "/flat/", zip(dir, "cfg/inner.json").getPath()));
        assertTrue(new File(dir, "flat/cfg/inner.json").exists());

        // An entry whose "../" path leads out of the target makes unzipexam return false, and
        // nothing is written beside the target.
        assertFalse(util.unzipexam(target.getPath(), zip(dir, "../evil.txt").getPath()));
        assertFalse(new File(dir, "evil.txt").exists());
    }

    @Test
    public void onlyHttpUrlsAndTheWordEnableCount() {
        // The scheme check ignores case. ftp and a plain path with no scheme both fail.
        assertTrue(util.isValidUri(Uri.parse("HTTPS://host/a.apk")));
        assertFalse(util.isValidUri(Uri.parse("ftp://host/a.apk")));
        assertFalse(util.isValidUri(Uri.parse("/sdcard/a.apk")));
        // "Enable" is matched as a whole word in any case: "Enabled" fails, and null gives false
        // rather than throwing.
        assertTrue(util.checkEnable("ENABLE"));
        assertFalse(util.checkEnable("Enabled"));
        assertFalse(util.checkEnable(null));
        // An empty URL list yields null.
        assertNull(util.getRandomUrl(new ArrayList<>()));
    }
}
