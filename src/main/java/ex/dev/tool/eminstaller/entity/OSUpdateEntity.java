/*
 * Holds the OS update section. The option fields are kept as the strings "ON"/"OFF" and are not
 * turned into booleans here. Any absent key stays null.
 */
package ex.dev.tool.eminstaller.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Gson model for "osupdate_config"; the reset and bypass options are "ON" or "OFF".
 */
public class OSUpdateEntity
{
    /**
     * Compared with the device's build string in the tests; when they match, the update is
     * skipped.
     */
    @SerializedName("os_version")
    @Expose
    private String os_version;

    /**
     * A list, though the tests give one entry, either an http URL or a local file path.
     */
    @SerializedName("download_url")
    @Expose
    private ArrayList<String> download_url;

    @SerializedName("factory_reset")
    @Expose
    private String factory_reset;

    @SerializedName("scanner_reset")
    @Expose
    private String scanner_reset;

    @SerializedName("user_bypass")
    @Expose
    private String user_bypass;

    public String getOs_version()
    {
        return os_version;
    }

    public ArrayList<String> getDownload_url()
    {
        return download_url;
    }

    public String getFactory_reset()
    {
        return factory_reset;
    }

    public String getScanner_reset()
    {
        return scanner_reset;
    }

    public String getUser_bypass()
    {
        return user_bypass;
    }
}
