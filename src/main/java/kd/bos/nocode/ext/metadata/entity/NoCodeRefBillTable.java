/*
 * Holds the designer settings of a related-records table and turns them into its runtime property.
 * The constructor fixes the entry key to fid, and getSeqFieldName reports no sequence column, so
 * rows are the referenced bills themselves. createDynamicProperty copies refBillKey onto the
 * property and derives the column alias from the table key.
 */
package kd.bos.nocode.ext.metadata.entity;

import kd.bos.metadata.entity.EntryEntity;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;

/**
 * 关联表格：在表单里列出被引用表单（billEntityIdEx）的记录。表格的表即被引用表单的表（t_nc_被引用表单），
 * 其行就是被引用表单的单据，以单据主键 fid 为键、没有序号列；表格内的字段即被引用表单的字段（同列）。
 * 运行时它是本单上的关联表格属性，值为所列记录的主键（逗号分隔），由引用单据字段 refBillKey 关联。
 */
public class NoCodeRefBillTable extends EntryEntity<NoCodeRefBillTableProp> {

    /** 1：新建的内部表单；2：已有的表单 */
    private String sourceForm = "2";
    /**
     * Identifier of the referenced form whose bills fill the table.
     */
    private String billEntityIdEx;
    private String appId;
    private String propsDisplay;
    /** 内部表单同时放到应用菜单 */
    private boolean inner2Outer;
    /** 关联本表格的引用单据字段标识 */
    private String refBillKey;

    public NoCodeRefBillTable() {
        // Rows are keyed by the referenced bill's primary key column.
        setEntryPkFieldName("fid");
    }

    /** 行是被引用表单的单据：没有序号列 */
    @Override
    public String getSeqFieldName() {
        // An empty name is how the absence of a sequence column is reported.
        return "";
    }

    /** 运行时属性：本单上的一列（f+标识），存所列记录的主键 */
    public NoCodeRefBillTableProp createDynamicProperty() {
        NoCodeRefBillTableProp prop = new NoCodeRefBillTableProp();
        prop.setRefBillKey(refBillKey);
        // The key is lower-cased after the f prefix, e.g. key Orders gives alias forders; the key
        // must be set before this call.
        prop.setAlias("f" + getKey().toLowerCase());
        return prop;
    }

    public String getSourceForm() {
        return sourceForm;
    }

    public void setSourceForm(String sourceForm) {
        this.sourceForm = sourceForm;
    }

    public String getBillEntityIdEx() {
        return billEntityIdEx;
    }

    public void setBillEntityIdEx(String billEntityIdEx) {
        this.billEntityIdEx = billEntityIdEx;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPropsDisplay() {
        return propsDisplay;
    }

    public void setPropsDisplay(String propsDisplay) {
        this.propsDisplay = propsDisplay;
    }

    public boolean isInner2Outer() {
        return inner2Outer;
    }

    public void setInner2Outer(boolean inner2Outer) {
        this.inner2Outer = inner2Outer;
    }

    public String getRefBillKey() {
        return refBillKey;
    }

    public void setRefBillKey(String refBillKey) {
        this.refBillKey = refBillKey;
    }
}
