package kd.bos.nocode.property;

/**
 * 无代码引用单据字段（单选、多选）的属性
 */
public interface INoCodeRefBillProp {

    /**
     * 引用单据的表单标识
     */
    String getBillEntityId();

    /**
     * 引用单据的实体编码
     */
    String getBillEntityNumber();

    /**
     * 引用单据的显示字段
     */
    String getMainDisplayProperty();
}
