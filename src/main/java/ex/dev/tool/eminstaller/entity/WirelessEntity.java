package ex.dev.tool.eminstaller.entity;

/**
 * The "wiress_config" section, handed whole to EmkitAgent.
 */
public class WirelessEntity extends ConfigSectionEntity
{
}
