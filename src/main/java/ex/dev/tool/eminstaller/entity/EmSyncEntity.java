package ex.dev.tool.eminstaller.entity;

/**
 * The "emsync_config" section, handed whole to EmSync.
 */
public class EmSyncEntity extends ConfigSectionEntity
{
    /**
     * Null when absent; an emsync_config without accountId makes APPLY_EMSYNC fail.
     */
    public String getAccountId()
    {
        return getString("accountId");
    }

    public String getUpdateurl()
    {
        return getString("updateurl");
    }
}
