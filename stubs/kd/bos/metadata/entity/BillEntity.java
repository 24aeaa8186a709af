// Stand-in for the platform's kd.bos.metadata.entity.BillEntity: the root entity of a bill, keyed by its pk field.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class BillEntity<T> extends MainEntity<T> {

    private String pkFieldName = "fid";
    private String entityTypeId;
    private String billNo;
    private String billStatus;
    private List<Object> signField = new ArrayList<>();

    public String getPkFieldName() {
        return pkFieldName;
    }

    public void setPkFieldName(String pkFieldName) {
        this.pkFieldName = pkFieldName;
    }

    /** The column of the bill-type id, where the bill has one. */
    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    /** The key of the bill-number field. */
    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    /** The key of the bill-status field. */
    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    /** The signature rules (kd.bos.entity.ca.CertRule). */
    public List<Object> getSignField() {
        return signField;
    }

    public void setSignField(List<Object> signField) {
        this.signField = signField;
    }
}
