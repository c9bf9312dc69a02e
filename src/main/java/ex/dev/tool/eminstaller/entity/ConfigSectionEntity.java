package ex.dev.tool.eminstaller.entity;

import com.google.gson.JsonElement;

import java.util.LinkedHashMap;

/**
 * A config section that is handed whole to another app: Gson keeps every key as the config gives
 * it, so toJson gives that section back as written.
 */
public class ConfigSectionEntity extends LinkedHashMap<String, JsonElement>
{
    /**
     * Null for an absent key or a JSON null; an object or array value is not a plain string and
     * makes getAsString throw.
     */
    protected String getString(String key)
    {
        JsonElement value = get(key);
        return (value == null || value.isJsonNull()) ? null : value.getAsString();
    }
}
