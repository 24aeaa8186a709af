// Stand-in for the platform's kd.bos.entity.property.LargeTextProp: a large text field.
package kd.bos.entity.property;

public class LargeTextProp extends TextProp {
}
