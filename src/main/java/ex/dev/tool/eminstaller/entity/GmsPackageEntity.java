package ex.dev.tool.eminstaller.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Gson model for "gmsPackage_config": the Google Play update option and APP_BLACK_LIST / APP_ENABLE_LIST jobs.
 */
public class GmsPackageEntity
{
    /**
     * Text option; "Disable" ends with disallow_finsky_download set to 1.
     */
    @SerializedName("google_play_update")
    @Expose
    private String google_play_update;

    /**
     * These jobs run after the main job list, below its "Job List Empty" row. Null when absent.
     */
    @SerializedName("gmspackage_info")
    @Expose
    private ArrayList<JobEntity> gmspackage_info;

    public String getGoogle_play_update()
    {
        return google_play_update;
    }

    public ArrayList<JobEntity> getGmspackage_info()
    {
        return gmspackage_info;
    }
}
