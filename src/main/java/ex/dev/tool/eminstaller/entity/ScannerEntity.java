package ex.dev.tool.eminstaller.entity;

/**
 * The "scanner_config" section, handed whole to EmkitAgent.
 */
public class ScannerEntity extends ConfigSectionEntity
{
}
