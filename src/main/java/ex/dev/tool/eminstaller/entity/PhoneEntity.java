package ex.dev.tool.eminstaller.entity;

/**
 * The "phone_config" section, handed whole to EmkitAgent.
 */
public class PhoneEntity extends ConfigSectionEntity
{
}
