// Stand-in for the platform's kd.bos.permission.nocode.model.EntityPerm: what a role may do on one entity (form):
// its permission items and data rule.
package kd.bos.permission.nocode.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class EntityPerm {

    private String entityNumber;
    private String entityId;
    private DataRule dataRule = new DataRule();
    private Map<String, PermItem> permItemMap = new LinkedHashMap<>();

    public EntityPerm(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public EntityPerm(String entityId, String entityNumber) {
        this(entityNumber);
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /** The users an administrator role may manage. */
    public static EntityPerm createUserEntityInstance() {
        return new EntityPerm("bos_user");
    }

    /** The organisations an administrator role may manage. */
    public static EntityPerm createOrgEntityInstance() {
        return new EntityPerm("bos_org");
    }

    /** The permissions a role has on every form of its app. */
    public static EntityPerm createPublicEntityInstance() {
        return new EntityPerm("nocode_public");
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public DataRule getDataRule() {
        return dataRule;
    }

    public void setDataRule(DataRule dataRule) {
        this.dataRule = dataRule;
    }

    public Map<String, PermItem> getPermItemMap() {
        return permItemMap;
    }

    public void setPermItemMap(Map<String, PermItem> permItemMap) {
        this.permItemMap = permItemMap;
    }
}
