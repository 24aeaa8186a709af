package kd.bos.nocode.ext.metadata.entity.field;

/**
 * 创建时间字段
 */
public class NoCodeCreateDateField {
}
