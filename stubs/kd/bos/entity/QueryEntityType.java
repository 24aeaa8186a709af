// Stand-in for the platform's kd.bos.entity.QueryEntityType: a query entity over a main entity.
package kd.bos.entity;

public class QueryEntityType extends MainEntityType {

    private MainEntityType mainEntityType;

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }
}
