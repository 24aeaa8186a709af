// Stand-in for the platform's kd.bos.entity.property.BillTypeProp: a bill-type reference, kept as its id.
package kd.bos.entity.property;

public class BillTypeProp extends BasedataProp {
}
