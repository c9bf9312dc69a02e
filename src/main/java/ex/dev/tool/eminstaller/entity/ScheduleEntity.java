/*
 * Holds the schedule section. Every value, times and the random value included, is kept as the
 * string from the config. Parsing is left to the caller, and an absent key stays null. The apply*
 * fields switch the one-time schedule and the daily sync schedule; their related fields follow
 * each one.
 */
package ex.dev.tool.eminstaller.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Gson model for "schedule_config": the one-time schedule, the daily sync schedule and the reboot option.
 */
public class ScheduleEntity
{
    @SerializedName("applySchedule")
    @Expose
    private String applySchedule;

    @SerializedName("scheduleTime")
    @Expose
    private String scheduleTime;

    /**
     * Kept apart from scheduleTime; both are plain strings and neither is checked here.
     */
    @SerializedName("scheduleTime_value")
    @Expose
    private String scheduleTime_value;

    @SerializedName("applySyncSchedule")
    @Expose
    private String applySyncSchedule;

    /**
     * One string per weekday entry, in config order; null when absent, not empty.
     */
    @SerializedName("syncWeekday")
    @Expose
    private ArrayList<String> syncWeekday;

    @SerializedName("syncTime")
    @Expose
    private String syncTime;

    @SerializedName("syncRandomValue")
    @Expose
    private String syncRandomValue;

    /**
     * Plain string; it is not checked to be a URL here.
     */
    @SerializedName("syncFileUrl")
    @Expose
    private String syncFileUrl;

    /**
     * Plain string option, read only through getReboot_option.
     */
    @SerializedName("reboot_option")
    @Expose
    private String reboot_option;

    public String getApplySchedule()
    {
        return applySchedule;
    }

    public String getScheduleTime()
    {
        return scheduleTime;
    }

    public String getScheduleTime_value()
    {
        return scheduleTime_value;
    }

    public String getApplySyncSchedule()
    {
        return applySyncSchedule;
    }

    public ArrayList<String> getSyncWeekday()
    {
        return syncWeekday;
    }

    public String getSyncTime()
    {
        return syncTime;
    }

    public String getSyncRandomValue()
    {
        return syncRandomValue;
    }

    public String getSyncFileUrl()
    {
        return syncFileUrl;
    }

    public String getReboot_option()
    {
        return reboot_option;
    }
}
