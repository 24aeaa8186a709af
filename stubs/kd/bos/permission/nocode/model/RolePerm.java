// Stand-in for the platform's kd.bos.permission.nocode.model.RolePerm: a role with its members (users, organisations),
// its permissions by entity, and the errors of its last save or delete.
package kd.bos.permission.nocode.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RolePerm extends Role {

    private Map<String, EntityPerm> entityNumberPermMap = new HashMap<>();
    private Set<Long> assignUserIds = new LinkedHashSet<>();
    private Set<Long> assignOrgIds = new LinkedHashSet<>();
    private final List<String> errors = new ArrayList<>();

    public Map<String, EntityPerm> getEntityNumberPermMap() {
        return entityNumberPermMap;
    }

    public void setEntityNumberPermMap(Map<String, EntityPerm> entityNumberPermMap) {
        this.entityNumberPermMap = entityNumberPermMap;
    }

    public Set<Long> getAssignUserIds() {
        return assignUserIds;
    }

    public void setAssignUserIds(Set<Long> assignUserIds) {
        this.assignUserIds = assignUserIds;
    }

    public Set<Long> getAssignOrgIds() {
        return assignOrgIds;
    }

    public void setAssignOrgIds(Set<Long> assignOrgIds) {
        this.assignOrgIds = assignOrgIds;
    }

    public List<String> getErrors() {
        return errors;
    }

    /** 系统角色（roleType SYSTEM） */
    public boolean isSystem() {
        return getRoleType() == RoleTypeEnum.SYSTEM;
    }

    public void setSystem(Boolean system) {
        setRoleType(Boolean.TRUE.equals(system) ? RoleTypeEnum.SYSTEM : RoleTypeEnum.CUSTOM);
    }
}
