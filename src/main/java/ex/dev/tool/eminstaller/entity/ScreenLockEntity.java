package ex.dev.tool.eminstaller.entity;

/**
 * The "screenlock_config" section, handed whole to EmkitAgent.
 */
public class ScreenLockEntity extends ConfigSectionEntity
{
}
