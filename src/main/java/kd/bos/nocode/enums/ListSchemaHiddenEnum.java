package kd.bos.nocode.enums;

/**
 * 列表方案的隐藏状态。
 */
public enum ListSchemaHiddenEnum {
    /** 不隐藏 */
    NONE
}
