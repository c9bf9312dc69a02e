package ex.dev.tool.eminstaller.entity;

/**
 * The "datetime_config" section, handed whole to EmkitAgent.
 */
public class DateTimeEntity extends ConfigSectionEntity
{
}
