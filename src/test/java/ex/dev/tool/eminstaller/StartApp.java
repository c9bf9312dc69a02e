package ex.dev.tool.eminstaller;

import android.content.Intent;

import ex.dev.tool.eminstaller.service.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): opens the start screen with -Dconfig (a path or an http URL) and,
 * with -Dzip, the zip package that holds that config; Robolectric is the device.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // Without -Dconfig this extra is null.
        intent.putExtra(EmInstallerActivity.EXTRA_LOCAL_FILE, System.getProperty("config"));
        // -Dzip is optional, and when it is given the config names a file inside that package.
        if (System.getProperty("zip") != null) {
            intent.putExtra(DownloadService.DOWNLOAD_URL, System.getProperty("zip"));
        }
        Host host = new Host();
        host.open(intent);
        // The screen's result goes to standard output.
        host.print(System.out);
    }
}
