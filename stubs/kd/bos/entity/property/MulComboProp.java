// Stand-in for the platform's kd.bos.entity.property.MulComboProp: a multi-choice drop-down (values joined by commas).
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
}
