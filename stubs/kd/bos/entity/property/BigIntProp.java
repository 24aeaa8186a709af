// Stand-in for the platform's kd.bos.entity.property.BigIntProp: a bigint field.
package kd.bos.entity.property;

public class BigIntProp extends LongProp {
}
