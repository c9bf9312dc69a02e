package ex.dev.tool.eminstaller.entity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * The "wlan_config" section, handed whole to EmkitAgent; its "wifi_config" list names the Wi-Fi
 * networks that stay after staging.
 */
public class WLanEntity extends ConfigSectionEntity
{
    public ArrayList<WifiEntity> getWifi_config()
    {
        // Parsed anew on each call and not cached, so edits to the returned list are lost. Gson
        // returns null for a null element, so an absent "wifi_config" gives null.
        return new Gson().fromJson(get("wifi_config"), new TypeToken<ArrayList<WifiEntity>>(){}.getType());
    }
}
