/*
 * Runs the pending work flagged in preferences after a boot. The order is fixed. A pending factory
 * reset is broadcast first and ends the handler. Otherwise it resets the barcode decoder to
 * defaults if that was requested. Next, it resumes an unfinished job list in EmInstallerActivity.
 * Last, it reads the stored JSON schedule, arms the next sync alarm and starts a catch-up sync if
 * a scheduled day was missed. A "TestAction" broadcast runs only the schedule step. The decoder
 * helpers share the ScanManager and a power-state field that a callback updates.
 */
package ex.dev.tool.eminstaller;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;

import device.common.DecodeStateCallback;
import device.sdk.ScanManager;

import ex.dev.tool.eminstaller.entity.ScheduleEntity;
import ex.dev.tool.eminstaller.util.PreferenceUtil;

import java.util.Calendar;

public class BootReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            int positionOfJob;
            PreferenceUtil preferenceUtil = new PreferenceUtil(context);

            // The flag is cleared before the reset broadcast so the next boot does not request it
            // again. The return skips every later step.
            if(preferenceUtil.getBooleanPreference(PreferenceUtil.KEY_DO_FACTORY_RESET, false)){
                preferenceUtil.putBooleanPreference(PreferenceUtil.KEY_DO_FACTORY_RESET, false);
                doMasterClear(context);
                return;
            }

            if(preferenceUtil.getBooleanPreference(PreferenceUtil.KEY_DO_SCANNER_RESET, false)){
                // When the decoder reads 0 (disabled), it is enabled and the code waits before
                // applying defaults. Afterwards it is set back to 0 and the code waits again, so
                // the enable state the user had is kept.
                int state = getScanManager().aDecodeGetDecodeEnable();
                if (state == 0) {
                    getScanManager().aDecodeSetDecodeEnable(1);
                    waitForTurnOnOff(true);
                }
                getScanManager().aDecodeSetDefaultAll();
                if (state == 0) {
                    getScanManager().aDecodeSetDecodeEnable(0);
                    waitForTurnOnOff(false);
                }
            }
            // Cleared whether or not a scanner reset was requested, so it applies to one boot
            // only.
            preferenceUtil.putBooleanPreference(PreferenceUtil.KEY_DO_SCANNER_RESET, false);


            boolean haveMoreJob = preferenceUtil.getBooleanPreference(PreferenceUtil.KEY_MORE_JOB_LIST);
            String cfgFile = preferenceUtil.getStringPreference(PreferenceUtil.KEY_CONFIG_FILE_PATH);
            String logfileName = preferenceUtil.getStringPreference(PreferenceUtil.KEY_EMLOG_FILE_NAME);

            positionOfJob = preferenceUtil.getIntPreference(PreferenceUtil.KEY_JOB_POSITION);
            Log.d("AAAA", "haveMoreJob : " + haveMoreJob);
            Log.d("AAAA", "cfgfile : " + cfgFile);
            Log.d("AAAA", "jobPos : " + positionOfJob);

            // Both branches reset the flag and set the position to 0. The resume launch therefore
            // happens at most once, even if the job list does not finish.
            if (haveMoreJob) {
                Intent intentPop = new Intent();
                intentPop.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentPop.setClass(context, EmInstallerActivity.class);
                intentPop.putExtra(EmInstallerActivity.EXTRA_LOCAL_FILE, cfgFile);
                intentPop.putExtra(EmInstallerActivity.EXTRA_JOB_POSITION, positionOfJob);
                intentPop.putExtra(EmInstallerActivity.EXTRA_LOGFILE_NAME, logfileName);
                context.startActivity(intentPop);

                preferenceUtil.putBooleanPreference(PreferenceUtil.KEY_MORE_JOB_LIST, false);
                preferenceUtil.putIntPreference(PreferenceUtil.KEY_JOB_POSITION, 0);
            } else {
                preferenceUtil.putBooleanPreference(PreferenceUtil.KEY_MORE_JOB_LIST, false);
                preferenceUtil.putIntPreference(PreferenceUtil.KEY_JOB_POSITION, 0);
            }

            // The schedule is stored as Gson JSON. A null or empty string means no schedule, and
            // both steps below are skipped.
            String scheduleEntity = preferenceUtil.getStringPreference(PreferenceUtil.KEY_SCHEDULE_ENTITY);
            if(null != scheduleEntity && scheduleEntity.length() > 0){
                Gson gson = new Gson();
                ScheduleEntity scheEntity = gson.fromJson(scheduleEntity, ScheduleEntity.class);
                setScheduleAlarmSet(context, scheEntity);

                checkLastSync(context, scheEntity);
            }

        } else if (intent.getAction().equals("TestAction")) {
            // Test entry point that runs only the schedule step, without the boot-time resets or
            // job resume.
            PreferenceUtil preferenceUtil = new PreferenceUtil(context);

            String scheduleEntity = preferenceUtil.getStringPreference(PreferenceUtil.KEY_SCHEDULE_ENTITY);
            if(null != scheduleEntity && scheduleEntity.length() > 0){
                Gson gson = new Gson();
                ScheduleEntity scheEntity = gson.fromJson(scheduleEntity, ScheduleEntity.class);
                setScheduleAlarmSet(context, scheEntity);

                checkLastSync(context, scheEntity);
            }

        }
    }

    /**
     * O and above send FACTORY_RESET addressed to the "android" package. Older versions send
     * MASTER_CLEAR and keep external storage. Either way, the wipe depends on the system acting on
     * the broadcast.
     */
    private void doMasterClear(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent restoreFactoryIntent = new Intent("android.intent.action.FACTORY_RESET");
            restoreFactoryIntent.setPackage("android");
            restoreFactoryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            restoreFactoryIntent.putExtra("android.intent.extra.REASON", "OS Update");
            context.sendBroadcast(restoreFactoryIntent);
        } else {
            Intent wipeIntent = new Intent("android.intent.action.MASTER_CLEAR");
            wipeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            wipeIntent.putExtra("android.intent.extra.REASON", "MasterClearConfirm");
            wipeIntent.putExtra("android.intent.extra.WIPE_EXTERNAL_STORAGE", false);
            context.sendBroadcast(wipeIntent);
        }
    }

    /**
     * Created on first use by getScanManager and reused for every decoder call in this receiver
     * instance.
     */
    private ScanManager mScanManager = null;
    /**
     * Timeout in milliseconds; waitForTurnOnOff reaches it after 30 sleeps of 100 ms.
     */
    private final int  MAX_TIME_OF_WAIT_FOR_TURN_ON = 3000;     // 3s
    /**
     * Written by mStateCallback and read by the polling loop. The loop treats 2 as complete when
     * turning on and 4 when turning off.
     */
    private int mScannerPowerState = 4;

    private DecodeStateCallback mStateCallback = new DecodeStateCallback() {
        @Override
        public void onChangedState(int state) {
            mScannerPowerState = state;
        }
    };

    private ScanManager getScanManager() {
        if (mScanManager == null) {
            mScanManager = new ScanManager();
        }

        return mScanManager;
    }

    // Polls every 100ms until the decoder reports the expected state or the timeout passes
    private void waitForTurnOnOff(boolean bOn) {
        // The state is first set to the value that does not mean completion, so a stale reading
        // cannot end the wait early. The counter grows by 100 per sleep. An interrupted sleep
        // still counts, so the loop gives up after about 3 s.
        int nWaitTimer = 0;
        if (bOn) {
            mScannerPowerState = 4;
        } else {
            mScannerPowerState = 2;
        }

        // Registered before polling and unregistered after the loop, on both success and timeout.
        getScanManager().aRegisterDecodeStateCallback(mStateCallback);
        while (true) {
            boolean bComplete = false;
            if (bOn) {
                bComplete = (mScannerPowerState == 2);
            } else {
                bComplete = (mScannerPowerState == 4);
            }
            if (!bComplete) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                nWaitTimer += 100;
                if (nWaitTimer >= MAX_TIME_OF_WAIT_FOR_TURN_ON) {
                    break;
                }
            } else {
                break;
            }
        }

        getScanManager().aUnregisterDecodeStateCallback(mStateCallback);
    }

    /**
     * Arms a single alarm for the next occurrence of the sync time, delivered to
     * ScheduleAlarmReceiver with the weekday mask, random delay and config URL. Any exception,
     * such as a short time string or a non-numeric random value, is caught and returns false.
     */
    private boolean setScheduleAlarmSet(Context context, ScheduleEntity entity){
        boolean isSuccess = false;
        Log.d("AAAA", "---------- bootreceiver : setScheduleAlarmSet " );
        Log.d("AAAA", "---------- bootreceiver : setScheduleAlarmSet " );
        try {

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // Eight slots so Calendar's day constants (SUNDAY=1 to SATURDAY=7) index it directly.
            // Slot 0 stays unused, and unknown names are ignored.
            boolean[] bDayOfWeek = new boolean[]{false,false,false,false,false,false,false,false};

            for (String weekday : entity.getSyncWeekday()) {
                if (weekday.equalsIgnoreCase("Sun")) {
                    bDayOfWeek[Calendar.SUNDAY] = true;
                } else if (weekday.equalsIgnoreCase("Mon")) {
                    bDayOfWeek[Calendar.MONDAY] = true;
                } else if (weekday.equalsIgnoreCase("Tue")) {
                    bDayOfWeek[Calendar.TUESDAY] = true;
                } else if (weekday.equalsIgnoreCase("Wed")) {
                    bDayOfWeek[Calendar.WEDNESDAY] = true;
                } else if (weekday.equalsIgnoreCase("Thu")) {
                    bDayOfWeek[Calendar.THURSDAY] = true;
                } else if (weekday.equalsIgnoreCase("Fri")) {
                    bDayOfWeek[Calendar.FRIDAY] = true;
                } else if (weekday.equalsIgnoreCase("Sat")) {
                    bDayOfWeek[Calendar.SATURDAY] = true;
                }
            }

            // Expects "HH:mm": for "07:30", hour is 7 and minute is 30, and the character at index
            // 2 is skipped.
            String syncTimeHour = entity.getSyncTime().substring(0, 2);
            String syncTimeMinute = entity.getSyncTime().substring(3, 5);
            int syncRandom = Integer.parseInt(entity.getSyncRandomValue());

            long tTargetTime = System.currentTimeMillis();
            long tNextTime;
            Calendar targetCal = Calendar.getInstance();
            targetCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(syncTimeHour));
            targetCal.set(Calendar.MINUTE, Integer.parseInt(syncTimeMinute));
            targetCal.set(Calendar.SECOND, 0);
            targetCal.set(Calendar.MILLISECOND, 0);
            tNextTime = targetCal.getTimeInMillis();

            // A time earlier today moves to tomorrow. For example, at 09:00 with a 07:30 target,
            // 86,400,000 ms is added. Weekdays are not checked here; the mask travels in the
            // extras instead.
            if(tTargetTime > tNextTime) {
                tNextTime += (60*60*24*1000);
            }

            // Make the alarm intent
            Intent alarm_intent = new Intent(context, ScheduleAlarmReceiver.class);
            alarm_intent.putExtra("delay_time", syncRandom);
            alarm_intent.putExtra("day_of_week", bDayOfWeek);
            alarm_intent.putExtra("config_url", entity.getSyncFileUrl());
            // FLAG_UPDATE_CURRENT with request code 0 replaces the extras of an existing matching
            // PendingIntent. Re-arming therefore updates one alarm instead of adding another.
            PendingIntent displayIntent = PendingIntent.getBroadcast(context, 0, alarm_intent, PendingIntent.FLAG_UPDATE_CURRENT);

            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(tNextTime, displayIntent), displayIntent);
            isSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
            isSuccess = false;
        }

        return isSuccess;
    }

    /**
     * Starts a sync now if the last recorded sync is older than the most recent scheduled weekday
     * before today.
     */
    private void checkLastSync(Context context, ScheduleEntity entity) {
        PreferenceUtil preferenceUtil = new PreferenceUtil(context);

        long lastTime = preferenceUtil.getLongPreference(PreferenceUtil.KEY_LAST_SYNC_DATE);
        // A stored value below 1 means no sync time has been recorded, so no catch-up runs.
        if (lastTime < 1) {
            return;
        }
        Calendar lastCal = Calendar.getInstance();
        lastCal.setTimeInMillis(lastTime);

        boolean[] bDayOfWeek = new boolean[]{false,false,false,false,false,false,false,false};

        for (String weekday : entity.getSyncWeekday()) {
            if (weekday.equalsIgnoreCase("Sun")) {
                bDayOfWeek[Calendar.SUNDAY] = true;
            } else if (weekday.equalsIgnoreCase("Mon")) {
                bDayOfWeek[Calendar.MONDAY] = true;
            } else if (weekday.equalsIgnoreCase("Tue")) {
                bDayOfWeek[Calendar.TUESDAY] = true;
            } else if (weekday.equalsIgnoreCase("Wed")) {
                bDayOfWeek[Calendar.WEDNESDAY] = true;
            } else if (weekday.equalsIgnoreCase("Thu")) {
                bDayOfWeek[Calendar.THURSDAY] = true;
            } else if (weekday.equalsIgnoreCase("Fri")) {
                bDayOfWeek[Calendar.FRIDAY] = true;
            } else if (weekday.equalsIgnoreCase("Sat")) {
                bDayOfWeek[Calendar.SATURDAY] = true;
            }
        }

        // Find the most recent scheduled day before today
        int targetDay = -1;
        int targetYear = -1;
        Calendar targetCal = Calendar.getInstance();
        // Steps back one day at a time, from yesterday up to 7 days. If today is Wednesday and
        // only Monday is scheduled, Tuesday fails and Monday matches at i=2. A schedule on today's
        // weekday alone matches 7 days back. An empty mask leaves targetDay at -1.
        for (int i = 1; i < 8; i++) {
            targetCal.add(Calendar.DAY_OF_YEAR, -1);
            if (bDayOfWeek[targetCal.get(Calendar.DAY_OF_WEEK)]) {
                targetDay = targetCal.get(Calendar.DAY_OF_YEAR);
                targetYear = targetCal.get(Calendar.YEAR);
                break;
            }
        }

        // The year is compared before the day of the year, so a sync on Dec 30 is still older than
        // a target of Jan 2 in the next year.
        if (targetDay != -1 && (lastCal.get(Calendar.YEAR) < targetYear
                || (lastCal.get(Calendar.YEAR) == targetYear && lastCal.get(Calendar.DAY_OF_YEAR) < targetDay))) {
            Intent intent = new Intent();
            intent.setClass(context, EmInstallerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The sync file URL goes in as the local file extra, with no job position.
            intent.putExtra(EmInstallerActivity.EXTRA_LOCAL_FILE, entity.getSyncFileUrl());
            context.startActivity(intent);

            // Storing the current time prevents a second boot on the same day from launching the
            // catch-up again.
            preferenceUtil.putLongPreference(PreferenceUtil.KEY_LAST_SYNC_DATE, Calendar.getInstance().getTimeInMillis());

        }

    }


}
