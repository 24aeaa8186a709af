package kd.bos.nocode.ext.metadata.entity.field;

/**
 * 修改日期字段
 */
public class NoCodeModifyDateField {
}
