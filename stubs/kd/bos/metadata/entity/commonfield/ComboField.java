// Stand-in for the platform's kd.bos.metadata.entity.commonfield.ComboField: the designer's drop-down field.
package kd.bos.metadata.entity.commonfield;

/**
 * Empty in this stub and not a Field, unlike the platform's field type.
 */
public class ComboField {
}
