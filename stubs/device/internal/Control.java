/*
 * Stand-in for the vendor device SDK's internal control (a device's library, not served by any
 * registry): only the members this app calls. System properties come from the JVM's properties.
 */
package device.internal;

public class Control
{
    private static final Control sInstance = new Control();

    public static Control getInstance()
    {
        return sInstance;
    }

    public String getSystemProperty(String key, String defaultValue)
    {
        return System.getProperty(key, defaultValue);
    }
}
