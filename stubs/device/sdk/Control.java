/*
 * Stand-in for the vendor device SDK's device control (a device's library, not served by any
 * registry): only the members this app calls. It holds the packages whose uninstall is blocked.
 */
package device.sdk;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class Control
{
    private static final Control sInstance = new Control();

    public static final Set<String> sUninstallBlocked = new CopyOnWriteArraySet<>();

    public static Control getInstance()
    {
        return sInstance;
    }

    public void setUninstallBlocked(String packageName, boolean blocked)
    {
        if (blocked) sUninstallBlocked.add(packageName);
        else sUninstallBlocked.remove(packageName);
    }
}
