// Stand-in for the platform's kd.bos.entity.property.FlexProp: a flexible (auxiliary) field, kept as the id of its value set.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
}
