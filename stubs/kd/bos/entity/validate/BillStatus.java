// Stand-in for the platform's kd.bos.entity.validate.BillStatus: the states of a bill (saved, submitted, audited).
package kd.bos.entity.validate;

public enum BillStatus {
    A("暂存"), B("已提交"), C("已审核");

    private final String value;

    BillStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
