// Stand-in for the platform's kd.bos.basedataref.BaseDataRefenceKey: the basic data whose references are tracked.
package kd.bos.basedataref;

public class BaseDataRefenceKey {

    private String baseDBRouteKey;
    private String baseEntityKey;
    private String baseTableName;
    private String basePKFieldName;
    private int basePKFieldType;

    public void setBaseDBRouteKey(String baseDBRouteKey) {
        this.baseDBRouteKey = baseDBRouteKey;
    }

    public void setBaseEntityKey(String baseEntityKey) {
        this.baseEntityKey = baseEntityKey;
    }

    public String getBaseTableName() {
        return baseTableName;
    }

    public void setBaseTableName(String baseTableName) {
        this.baseTableName = baseTableName;
    }

    public void setBasePKFieldName(String basePKFieldName) {
        this.basePKFieldName = basePKFieldName;
    }

    public void setBasePKFieldType(int basePKFieldType) {
        this.basePKFieldType = basePKFieldType;
    }
}
