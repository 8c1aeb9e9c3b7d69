package oracle.beam.config.model;

/**
 * Special values of report parameters: ALL (no restriction), NULL and BLANK (IS NULL), NOW (the current time).
 */
public enum SpecialValue
{
	ALL, NULL, BLANK, NOW
}
