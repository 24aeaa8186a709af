// Stand-in for the platform's kd.bos.entity.BasedataEntityType: the type of a basedata (looked up by id or number).
package kd.bos.entity;

public class BasedataEntityType extends BillEntityType {

    /** The number field ("number" where the type has one). */
    public String getNumberProperty() {
        return getProperty("number") == null ? null : "number";
    }

    /** The master id field of version-controlled basedata ("masterid" where the type has one). */
    public String getMasteridPropName() {
        return getProperty("masterid") == null ? null : "masterid";
    }

    public String getNameProperty() {
        return "name";
    }
}
