/*
 * Handles the sync alarm armed by ScheduleAlarmReceiver. It turns the screen on with a wake lock,
 * starts EmInstallerActivity with the config_url extra as its local file, and then releases the
 * lock.
 */
package ex.dev.tool.eminstaller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

public class SyncAlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d("AAAA", "--------- SyncAlarmReceiver onReceive ----- ");
        Log.d("AAAA", "--------- SyncAlarmReceiver onReceive ----- ");

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP switches the screen on when the lock is taken, and
        // ON_AFTER_RELEASE keeps it lit a little longer after release.
        PowerManager.WakeLock wl = pm.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ON_AFTER_RELEASE
                | PowerManager.ACQUIRE_CAUSES_WAKEUP), getClass().getName());
        wl.acquire();

        Bundle extras = intent.getExtras();
        // Without extras the lock is still taken and released, but nothing is launched.
        if (extras != null)
        {
            Intent launchIntent = new Intent();
            launchIntent.setClass(context, EmInstallerActivity.class);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.putExtra(EmInstallerActivity.EXTRA_LOCAL_FILE, extras.getString("config_url"));
            context.startActivity(launchIntent);
        }

        wl.release();
    }
}
