package ex.dev.tool.eminstaller.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for one entry of wlan_config's "wifi_config" list.
 */
public class WifiEntity
{
    /**
     * Only ssid is read; other keys of an entry are ignored.
     */
    @SerializedName("ssid")
    @Expose
    private String ssid;

    public String getSsid()
    {
        return ssid;
    }
}
