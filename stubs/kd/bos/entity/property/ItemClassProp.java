// Stand-in for the platform's kd.bos.entity.property.ItemClassProp: a reference whose base data type is chosen by another field.
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
}
