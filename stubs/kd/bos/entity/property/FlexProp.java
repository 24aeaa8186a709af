// Stand-in for the platform's kd.bos.entity.property.FlexProp: a flexible (dimension) field, a kind of basedata field.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
}
