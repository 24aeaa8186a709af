/*
 * A name/value pair used as one form parameter in RequestBody.formData; both strings start as
 * null.
 */
package kd.bos.nocode.ext.metadata.wf.info;

/**
 * 接口节点的一个参数：名称与值（值可含流程变量）
 */
public class ParameterSetting {

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
