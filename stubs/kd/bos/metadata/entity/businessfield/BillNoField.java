// Stand-in for the platform's kd.bos.metadata.entity.businessfield.BillNoField: the bill number field of a form design.
package kd.bos.metadata.entity.businessfield;

/**
 * Empty in this stub and not a Field, unlike the platform's field type.
 */
public class BillNoField {
}
