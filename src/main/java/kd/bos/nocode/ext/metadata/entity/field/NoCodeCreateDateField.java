package kd.bos.nocode.ext.metadata.entity.field;

/**
 * 创建日期字段
 */
public class NoCodeCreateDateField {
}
