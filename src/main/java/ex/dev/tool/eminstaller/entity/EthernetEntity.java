package ex.dev.tool.eminstaller.entity;

/**
 * The "ethernet_config" section, handed whole to EmkitAgent.
 */
public class EthernetEntity extends ConfigSectionEntity
{
}
