// Stand-in for the platform's kd.bos.entity.property.ModifierProp: the user who last modified the row.
package kd.bos.entity.property;

public class ModifierProp extends BasedataProp {
}
