// Stand-in for the platform's kd.bos.metadata.entity.businessfield.OrgField: the designer's organisation field.
package kd.bos.metadata.entity.businessfield;

/**
 * Empty in this stub and not a Field, unlike the platform's field type.
 */
public class OrgField {
}
