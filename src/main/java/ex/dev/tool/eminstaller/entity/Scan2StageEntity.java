/*
 * Holds a whole staging config file as Gson reads it. Each field is one top-level section, and a
 * section whose key is absent stays null. Sections typed as ConfigSectionEntity keep their raw
 * JSON, so they can be handed on verbatim. The other sections are read field by field. Only the
 * getters read the fields.
 */
package ex.dev.tool.eminstaller.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for a whole staging config: the job list and one section per setting.
 */
public class Scan2StageEntity
{
    /**
     * Holds the "JobList" array, as in {"eminstall_config":{"JobList":[...]}}.
     */
    @SerializedName("eminstall_config")
    @Expose
    private JobListEntity eminstall_config;

    @SerializedName("schedule_config")
    @Expose
    private ScheduleEntity schedule_config;

    /**
     * Its gmspackage_info entries are jobs in the same format as the main job list.
     */
    @SerializedName("gmsPackage_config")
    @Expose
    private GmsPackageEntity gmsPackage_config;

    @SerializedName("osupdate_config")
    @Expose
    private OSUpdateEntity osupdate_config;

    /**
     * The key is "wiress_config" exactly, and the tests send that spelling.
     */
    @SerializedName("wiress_config")
    @Expose
    private WirelessEntity wiress_config;

    @SerializedName("wlan_config")
    @Expose
    private WLanEntity wlan_config;

    /**
     * From here on the raw-map sections, except the last; their key order and number text are kept
     * as written.
     */
    @SerializedName("ethernet_config")
    @Expose
    private EthernetEntity ethernet_config;

    @SerializedName("phone_config")
    @Expose
    private PhoneEntity phone_config;

    @SerializedName("system_config")
    @Expose
    private SystemEntity system_config;

    @SerializedName("datetime_config")
    @Expose
    private DateTimeEntity datetime_config;

    /**
     * Key "other_config" maps to the field other_config, read by getOther_config.
     */
    @SerializedName("other_config")
    @Expose
    private OthersEntity other_config;

    @SerializedName("scanner_config")
    @Expose
    private ScannerEntity scanner_config;

    @SerializedName("button_config")
    @Expose
    private KeypadEntity button_config;

    @SerializedName("screenlock_config")
    @Expose
    private ScreenLockEntity screenlock_config;

    @SerializedName("powerlauncher_config")
    @Expose
    private PowerLauncherEntity powerlauncher_config;

    @SerializedName("emsync_config")
    @Expose
    private EmSyncEntity emsync_config;

    /**
     * Uses camelCase "directCloneConfig", unlike the snake-case "_config" keys above, and is read
     * field by field.
     */
    @SerializedName("directCloneConfig")
    @Expose
    private DirectCloneEntity directCloneConfig;

    public JobListEntity getEminstall_config()
    {
        return eminstall_config;
    }

    public ScheduleEntity getSchedule_config()
    {
        return schedule_config;
    }

    public GmsPackageEntity getGmsPackage_config()
    {
        return gmsPackage_config;
    }

    public OSUpdateEntity getOsupdate_config()
    {
        return osupdate_config;
    }

    public WirelessEntity getWiress_config()
    {
        return wiress_config;
    }

    public WLanEntity getWlan_config()
    {
        return wlan_config;
    }

    public EthernetEntity getEthernet_config()
    {
        return ethernet_config;
    }

    public PhoneEntity getPhone_config()
    {
        return phone_config;
    }

    public SystemEntity getSystem_config()
    {
        return system_config;
    }

    public DateTimeEntity getDatetime_config()
    {
        return datetime_config;
    }

    public OthersEntity getOther_config()
    {
        return other_config;
    }

    public ScannerEntity getScanner_config()
    {
        return scanner_config;
    }

    public KeypadEntity getButton_config()
    {
        return button_config;
    }

    public ScreenLockEntity getScreenlock_config()
    {
        return screenlock_config;
    }

    public PowerLauncherEntity getPowerlauncher_config()
    {
        return powerlauncher_config;
    }

    public EmSyncEntity getEmsync_config()
    {
        return emsync_config;
    }

    public DirectCloneEntity getDirectCloneConfig()
    {
        return directCloneConfig;
    }
}
