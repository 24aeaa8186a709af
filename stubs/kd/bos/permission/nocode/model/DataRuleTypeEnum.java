// Stand-in for the platform's kd.bos.permission.nocode.model.DataRuleTypeEnum: which rows a data rule lets through.
package kd.bos.permission.nocode.model;

public enum DataRuleTypeEnum {
    ALL, CUSTOM, OWN, VIEW_ALL
}
