/*
 * Catches the package installer's result: getIntentSender wraps a local binder stub, and passing
 * it to a session commit makes the installer call send. send queues the Intent, and getResult
 * blocks until one is queued. Each result is taken once, in arrival order.
 */
package ex.dev.tool.eminstaller.util;

import android.content.IIntentReceiver;
import android.content.IIntentSender;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Receives the result Intent that the package installer sends to a committed session.
 */
public class LocalIntentReceiver
{
    private final LinkedBlockingQueue<Intent> mResult = new LinkedBlockingQueue<>();

    private final IIntentSender.Stub mLocalSender = new IIntentSender.Stub()
    {
        @Override
        public void send(int code, Intent intent, String resolvedType, IBinder whitelistToken,
                         IIntentReceiver finishedReceiver, String requiredPermission, Bundle options)
        {
            // The queue has no bound, so offer always succeeds and never blocks the binder thread.
            mResult.offer(intent);
        }
    };

    public IntentSender getIntentSender()
    {
        return new IntentSender((IIntentSender) mLocalSender);
    }

    /**
     * Blocks until the installer has sent its result.
     */
    public Intent getResult()
    {
        try
        {
            // Waits with no timeout; if no result is ever sent, the caller stays blocked.
            return mResult.take();
        }
        catch (InterruptedException e)
        {
            // An interrupt while waiting comes out unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
