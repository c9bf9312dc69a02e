package ex.dev.tool.eminstaller.entity;

/**
 * The "other_config" section, handed whole to EmkitAgent.
 */
public class OthersEntity extends ConfigSectionEntity
{
}
