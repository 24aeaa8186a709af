// Stand-in for the platform's kd.bos.permission.nocode.model.AppUseTypeEnum: the app use a role grants (CUSTOM: may create apps).
package kd.bos.permission.nocode.model;

public enum AppUseTypeEnum {
    NONE, ALL, CUSTOM
}
