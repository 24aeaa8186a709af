// Stand-in for the platform's kd.bos.entity.property.CreaterProp: the user who created the row.
package kd.bos.entity.property;

public class CreaterProp extends BasedataProp {
}
