package kd.bos.nocode.ext.metadata.entity.field;

/**
 * 修改时间字段
 */
public class NoCodeModifyDateField {
}
