// Stand-in for the platform's kd.bos.entity.BillEntityType: the runtime type of a bill form.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
}
