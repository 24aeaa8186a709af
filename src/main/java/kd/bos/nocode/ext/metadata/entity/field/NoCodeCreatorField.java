package kd.bos.nocode.ext.metadata.entity.field;

/**
 * 创建人字段
 */
public class NoCodeCreatorField {
}
