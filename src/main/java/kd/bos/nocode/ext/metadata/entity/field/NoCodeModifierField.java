package kd.bos.nocode.ext.metadata.entity.field;

/**
 * 修改人字段
 */
public class NoCodeModifierField {
}
