package ex.dev.tool.eminstaller.entity;

/**
 * The "powerlauncher_config" section, handed whole to the launcher lock.
 */
public class PowerLauncherEntity extends ConfigSectionEntity
{
    /**
     * Null when absent; the launcher lock apk is downloaded from here.
     */
    public String getUpdateurl()
    {
        return getString("updateurl");
    }
}
