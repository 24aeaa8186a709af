/*
 * Target types a field can take in light analysis: text, number or date-time.
 */
package kd.bos.nocode.ext.constant;

/**
 * 轻分析字段的目标类型
 */
public enum QingTargetType {
    STRING, NUMBER, DATETIME
}
