/*
 * Starts EmInstallerActivity for a stored job when either a scheduled alarm fires or the device
 * boots after the stored schedule time has already passed. All state lives in PreferenceUtil: the
 * apply-schedule flag, the schedule time, the config file path and the job position. Each launch
 * path clears the flag and sets the time to -1 first, so a later boot finds nothing pending. On a
 * boot before the schedule time, the alarm is armed again and the same values are written back.
 */
package ex.dev.tool.eminstaller;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import ex.dev.tool.eminstaller.util.PreferenceUtil;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        PreferenceUtil preferenceUtil = new PreferenceUtil(context);

        // Any action other than a boot, including a null action, is handled as the alarm firing.
        if (null != action && action.equals("android.intent.action.BOOT_COMPLETED")) {     //부팅했을 때 이벤트를 받은 경우.
            boolean applySchedule = preferenceUtil.getBooleanPreference(PreferenceUtil.KEY_APPLY_SCHEDULE, false);
            long scheduleTime = preferenceUtil.getLongPreference(PreferenceUtil.KEY_SCHEDULE_TIME);        //다음 설정 시간

            if (applySchedule) {
                // The schedule time passed while the device was off, so the job runs right away
                // instead of waiting for an alarm.
                if (scheduleTime < System.currentTimeMillis()) {    //이벤트를 받았을 때 스케줄시간이 지났을 때
                    String cfgFile;
                    int positionOfJob;

                    cfgFile = preferenceUtil.getStringPreference(PreferenceUtil.KEY_CONFIG_FILE_PATH);
                    positionOfJob = preferenceUtil.getIntPreference(PreferenceUtil.KEY_JOB_POSITION);
                    preferenceUtil.putBooleanPreference(PreferenceUtil.KEY_APPLY_SCHEDULE, false);
                    preferenceUtil.putLongPreference(PreferenceUtil.KEY_SCHEDULE_TIME, -1L);

                    Intent intentPop = new Intent();
                    intentPop.setClass(context, EmInstallerActivity.class);
                    intentPop.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intentPop.putExtra(EmInstallerActivity.EXTRA_LOCAL_FILE, cfgFile);
                    intentPop.putExtra(EmInstallerActivity.EXTRA_JOB_POSITION, positionOfJob);
                    context.startActivity(intentPop);
                } else {//새로운 알람 설정 (기기가 다시 시작된 경우)
                    // Alarms set with AlarmManager do not survive a reboot, so the pending
                    // schedule is armed again for the stored time with this receiver as the
                    // target.
                    Intent alarm_intent = new Intent(context, AlarmReceiver.class);
                    PendingIntent sender = PendingIntent.getBroadcast(context, 0, alarm_intent, 0);
                    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                    // On M and above, setAlarmClock is used. On KitKat and above, setExact is
                    // used, because set() is inexact there. Older versions use plain set().
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(scheduleTime, sender), sender);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, scheduleTime, sender);
                    } else {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, scheduleTime, sender);
                    }

                    preferenceUtil.putBooleanPreference(PreferenceUtil.KEY_APPLY_SCHEDULE, true);
                    preferenceUtil.putLongPreference(PreferenceUtil.KEY_SCHEDULE_TIME, scheduleTime);
                }
            }

        }else {     // 알람으로 호출된 경우
            // Alarm path: same steps as the overdue boot case, run without checking the schedule
            // time.
            Log.d("AAAA", "--- AlarmReceiver --- ");
            int positionOfJob;
            String cfgFile = preferenceUtil.getStringPreference(PreferenceUtil.KEY_CONFIG_FILE_PATH);
            positionOfJob = preferenceUtil.getIntPreference(PreferenceUtil.KEY_JOB_POSITION);
            preferenceUtil.putBooleanPreference(PreferenceUtil.KEY_APPLY_SCHEDULE, false);
            preferenceUtil.putLongPreference(PreferenceUtil.KEY_SCHEDULE_TIME, -1L);

            Intent intentPop = new Intent();
            intentPop.setClass(context, EmInstallerActivity.class);
            intentPop.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentPop.putExtra(EmInstallerActivity.EXTRA_LOCAL_FILE, cfgFile);
            intentPop.putExtra(EmInstallerActivity.EXTRA_JOB_POSITION, positionOfJob);
            context.startActivity(intentPop);
        }
    }
}
