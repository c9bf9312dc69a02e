/*
 * Stand-in for the vendor device SDK (a device's library, not served by any registry): only the
 * members this app calls. Receives the decoder's power state: 2 when on, 4 when off.
 */
package device.common;

public abstract class DecodeStateCallback
{
    public abstract void onChangedState(int state);
}
