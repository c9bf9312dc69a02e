/*
 * Replaces Robolectric's shadow for PackageInstaller sessions so installs can be checked. Bytes
 * written through openWrite collect in one in-memory buffer. On commit, the buffer is written to a
 * temporary file and parsed as a package archive. A parsed package is registered with the shadow
 * package manager, and a status intent goes to the receiver given to commit.
 */
package ex.dev.tool.eminstaller;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * The host's part of a PackageInstaller session, as Android's installer does it: the written
 * package is parsed and installed, and the session's IntentSender gets the status, its message
 * and the package name.
 */
@Implements(PackageInstaller.Session.class)
public class HostSession extends ShadowPackageInstaller.ShadowSession {
    /**
     * Collects every write made through this session's streams, ignoring name and offset, so two
     * openWrite calls append their bytes one after the other.
     */
    private final ByteArrayOutputStream apk = new ByteArrayOutputStream();

    @Implementation
    @Override
    protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) throws IOException {
        // The shadow's own stream is still opened, but only its close is passed on; all bytes go
        // to the buffer.
        OutputStream session = super.openWrite(name, offsetBytes, lengthBytes);
        return new OutputStream() {
            @Override public void write(int b) { apk.write(b); }
            @Override public void write(byte[] b, int off, int len) { apk.write(b, off, len); }
            @Override public void close() throws IOException { session.close(); }
        };
    }

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        super.commit(statusReceiver);
        Intent result = new Intent();
        try {
            File file = File.createTempFile("session", ".apk");
            Files.write(file.toPath(), apk.toByteArray());
            PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
            // getPackageArchiveInfo returns null for bytes it cannot parse, which is reported as
            // an invalid package.
            PackageInfo info = pm.getPackageArchiveInfo(file.getPath(), 0);
            if (info == null) {
                result.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_INVALID);
                result.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_INVALID_APK");
            } else {
                // Registering the package lets later package-manager queries in the test find it.
                shadowOf(pm).installPackage(info);
                result.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
                result.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_SUCCEEDED");
                result.putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, info.packageName);
            }
            // Sends the result as the fill-in intent with code 0, as the installer reports a
            // session's status.
            statusReceiver.getTarget().send(0, result, null, null, null, null, null);
        } catch (Exception e) {
            // Any error fails the test instead of becoming a failure status.
            throw new RuntimeException(e);
        }
    }
}
