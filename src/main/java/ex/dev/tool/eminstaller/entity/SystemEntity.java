package ex.dev.tool.eminstaller.entity;

/**
 * The "system_config" section, handed whole to EmkitAgent.
 */
public class SystemEntity extends ConfigSectionEntity
{
}
