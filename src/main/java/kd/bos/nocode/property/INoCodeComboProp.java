package kd.bos.nocode.property;

/**
 * 无代码下拉（单选/多选）字段属性
 */
public interface INoCodeComboProp {
}
