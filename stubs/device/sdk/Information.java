/*
 * Stand-in for the vendor device SDK's device information (a device's library, not served by any
 * registry): only the members this app calls. This stand-in device is not a PM500 (major 50).
 */
package device.sdk;

public class Information
{
    private static final Information sInstance = new Information();

    public static Information getInstance()
    {
        return sInstance;
    }

    public int getMajorNumber()
    {
        return 0;
    }
}
