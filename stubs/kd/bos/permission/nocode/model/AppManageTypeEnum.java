// Stand-in for the platform's kd.bos.permission.nocode.model.AppManageTypeEnum: the app management a role grants.
package kd.bos.permission.nocode.model;

public enum AppManageTypeEnum {
    NONE, ALL
}
