package ex.dev.tool.eminstaller.entity;

/**
 * The "button_config" section, handed whole to EmkitAgent.
 */
public class KeypadEntity extends ConfigSectionEntity
{
}
