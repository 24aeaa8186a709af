// Stand-in for the platform's kd.bos.entity.operate.result.OperateErrorInfo: an error or failed validation of one data entity.
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {

    private String entityKey;
    private Object pkValue;
    private String message;
    private int dataEntityIndex;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String entityKey, Object pkValue, String message) {
        this.entityKey = entityKey;
        this.pkValue = pkValue;
        this.message = message;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** The entity's place in the operation's list. */
    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public void setDataEntityIndex(int dataEntityIndex) {
        this.dataEntityIndex = dataEntityIndex;
    }
}
