package kd.bos.nocode.property;

/**
 * 图形展示类字段属性（不作为关联显示属性）
 */
public interface INoCodeGraphicDisplayProp {
}
