// Stand-in for the platform's kd.bos.entity.BillEntityType: the runtime type of a bill form.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    private String billNo;
    private String billStatus;

    /** The bill number field, if any. */
    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    /** The bill status field, if any. */
    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }
}
