// Stand-in for the platform's kd.bos.entity.property.PriceProp: a price field.
package kd.bos.entity.property;

public class PriceProp extends DecimalProp {
}
