// Stand-in for the platform's kd.bos.permission.nocode.model.RoleTypeEnum: the kind of a role.
package kd.bos.permission.nocode.model;

public enum RoleTypeEnum {
    SYSTEM, CUSTOM
}
