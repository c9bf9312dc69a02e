/*
 * Runs from a daily exact alarm. Each delivery that carries extras re-arms the same alarm for this
 * time tomorrow and carries the day_of_week, delay_time and config_url extras forward, so the
 * chain goes on for as long as the extras arrive. On days enabled in day_of_week it then arms a
 * second alarm to SyncAlarmReceiver at a random point within delay_time minutes, posts a
 * notification and stores the current time as the last sync date. The Handler starts
 * EmInstallerActivity for message 4097, using the context that onReceive saved.
 */
package ex.dev.tool.eminstaller;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import ex.dev.tool.eminstaller.util.PreferenceUtil;

import java.util.Calendar;
import java.util.Random;

public class ScheduleAlarmReceiver extends BroadcastReceiver
{
    /**
     * Set at the start of each onReceive; the Handler needs it to have been set before a message
     * is dispatched, because it starts the activity from it.
     */
    private Context mContext;

    Handler mHandler = new Handler()
    {
        @Override
        public void dispatchMessage(Message msg)
        {
            // Message code 4097 expects a Bundle carrying config_url, which becomes the activity's
            // local-file extra; any other code only reaches the default dispatch below.
            if(msg.what == 4097)
            {
                Log.d("AAAA", "--------- dispatchMessage ScheduleAlarmReceiver ----- ");
                Log.d("AAAA", "--------- dispatchMessage ScheduleAlarmReceiver ----- ");

                Bundle bundle = msg.getData();

                Intent intent = new Intent();
                intent.setClass(mContext, EmInstallerActivity.class);
                // The receiver's context is not an Activity, so starting one from it needs a new
                // task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(EmInstallerActivity.EXTRA_LOCAL_FILE, bundle.getString("config_url"));
                mContext.startActivity(intent);
            }
            super.dispatchMessage(msg);
        }
    };

    @Override
    public void onReceive(Context context, Intent intent)
    {
        mContext = context;

        String action = intent.getAction();
        // Returns before any alarm is set, so nothing is re-armed at boot.
        if((action != null) && (action.equals(Intent.ACTION_BOOT_COMPLETED)))
        {
            /**
             *  현재는 부팅시에 예외처리
             */
            return;
        }

        Bundle extras = intent.getExtras();
        // Without extras nothing is re-armed, which ends the daily chain.
        if (extras != null)
        {
            // The array is indexed by Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to 7 for
            // Saturday, so it needs at least eight entries and index 0 is never read. delay_time
            // is in minutes and reads as 0 when absent.
            boolean[] workDays = extras.getBooleanArray("day_of_week");
            int delayTime = extras.getInt("delay_time");

            // 내일 예약하고
            // 오늘 실행한다.
            // Tomorrow's alarm keeps today's hour and minute, with seconds and millis zeroed, so
            // the schedule does not drift by the alarm's delivery lag.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            // 다음날로 설정한다.
            calendar.add(Calendar.DAY_OF_YEAR,1);

            Intent scheduleIntent = new Intent(context, ScheduleAlarmReceiver.class);
            scheduleIntent.putExtra("delay_time", delayTime);
            scheduleIntent.putExtra("day_of_week", workDays);
            scheduleIntent.putExtra("config_url", extras.getString("config_url"));

            // Request code 0 and the same receiver class match any pending intent armed earlier
            // for this receiver. FLAG_UPDATE_CURRENT therefore refreshes its extras, and
            // setAlarmClock replaces the previous alarm instead of adding a second one.
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, scheduleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // An alarm clock fires at its exact time even in idle mode; the same pending intent
            // also serves as the intent the system shows for the alarm.
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), sender), sender);

            // 특정 요일 실행중지
            Calendar cal = Calendar.getInstance();
            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
            // Tomorrow's alarm is armed before this check, so a disabled day skips only today's
            // sync. For example, on a Monday DAY_OF_WEEK is 2, and if workDays[2] is false the
            // method returns here.
            if(workDays[dayOfWeek] == false)
            {
                return;
            }

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            Random rand = new Random();
            // Minutes become milliseconds for the random bound: a delay_time of 30 gives
            // 1,800,000, so the offset is 0 to 1,799,999 ms. nextInt needs a positive bound, so
            // delay_time must be at least 1.
            int randomTime = rand.nextInt(delayTime * 60 * 1000);
            // The sync base is the start of the current minute, so the sync alarm falls within
            // delay_time minutes after it.
            calendar = Calendar.getInstance();
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            Intent syncIntent = new Intent(context, SyncAlarmReceiver.class);
            syncIntent.putExtra("config_url", extras.getString("config_url"));
            // Request code 0 again, but with a different receiver class. This pending intent stays
            // separate from the daily one, while it replaces any earlier sync alarm.
            sender = PendingIntent.getBroadcast(context, 0, syncIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            am.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis()+randomTime, sender), sender);

            makeProgressNotification(context);

            // cal holds the untruncated time at which this broadcast was handled.
            new PreferenceUtil(context).putLongPreference(PreferenceUtil.KEY_LAST_SYNC_DATE, cal.getTimeInMillis());

            Log.d("AAAA", "--------- ScheduleAlarmReceiver ----- : " + randomTime);
            Log.d("AAAA", "--------- ScheduleAlarmReceiver ----- : " + randomTime);
        }
    }

    private void setScheduleNoti()
    {
    }

    private void makeProgressNotification(Context context)
    {
        // A fixed id makes each notification replace the previous one.
        final int NOTIFY_ID = 4097;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder;
        // From Android 8.0 a notification needs a channel. The string resource serves as both the
        // channel id and its name, and creating a channel that already exists does not add a new
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new NotificationChannel(context.getString(R.string.schedule_sync),
                                                                              context.getString(R.string.schedule_sync),
                                                                              NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
            mBuilder = new NotificationCompat.Builder(context, notificationChannel.getId());
        }
        else
        {
            mBuilder = new NotificationCompat.Builder(context);
        }

        mBuilder.setContentTitle(context.getString(R.string.schedule_sync))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS);

        notificationManager.notify(NOTIFY_ID, mBuilder.build());
    }
}
