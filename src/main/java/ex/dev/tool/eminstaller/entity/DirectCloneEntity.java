package ex.dev.tool.eminstaller.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for "directCloneConfig", the DirectClone backup settings.
 */
public class DirectCloneEntity
{
    /**
     * Null when the section or key is absent; the restore job passes it on as the "password"
     * extra.
     */
    @SerializedName("dc_backup_password")
    @Expose
    private String dc_backup_password;

    public String getDc_backup_password()
    {
        return dc_backup_password;
    }
}
