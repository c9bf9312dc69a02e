/*
 * Stand-in for the vendor device SDK's scanner manager (a device's library, not served by any
 * registry): only the members this app calls. It holds the one decoder of this device, shared by
 * every ScanManager: its enable state (1 on, 0 off) and whether its settings are at the defaults.
 * A state change is reported to the registered callbacks (2 on, 4 off), and a newly registered
 * callback is told the current state.
 */
package device.sdk;

import device.common.DecodeStateCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScanManager
{
    public static int sDecodeEnable = 1;
    public static boolean sAtDefaults = true;

    private static final List<DecodeStateCallback> sCallbacks = new CopyOnWriteArrayList<>();

    public int aDecodeGetDecodeEnable()
    {
        return sDecodeEnable;
    }

    public void aDecodeSetDecodeEnable(int enable)
    {
        sDecodeEnable = enable;
        for (DecodeStateCallback callback : sCallbacks)
        {
            callback.onChangedState(powerState());
        }
    }

    /** Restores the decoder's default settings; the decoder must be on. */
    public void aDecodeSetDefaultAll()
    {
        if (sDecodeEnable == 1)
        {
            sAtDefaults = true;
        }
    }

    public void aRegisterDecodeStateCallback(DecodeStateCallback callback)
    {
        sCallbacks.add(callback);
        callback.onChangedState(powerState());
    }

    public void aUnregisterDecodeStateCallback(DecodeStateCallback callback)
    {
        sCallbacks.remove(callback);
    }

    private static int powerState()
    {
        return sDecodeEnable == 1 ? 2 : 4;
    }
}
