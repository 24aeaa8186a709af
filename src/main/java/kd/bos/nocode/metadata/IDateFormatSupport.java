/*
 * Marks field properties that expose a date format type as a string.
 */
package kd.bos.nocode.metadata;

/**
 * 有日期格式类型的字段属性
 */
public interface IDateFormatSupport {

    String getFormatType();
}
