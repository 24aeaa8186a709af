// Stand-in for the platform's kd.bos.permission.nocode.model.PermItemEnum: the permission items a data rule is asked for.
package kd.bos.permission.nocode.model;

public enum PermItemEnum {
    VIEW, DELETE
}
