package kd.bos.nocode.ext.metadata.entity.field;

/**
 * 图片字段
 */
public class NoCodeImageUploadField {
}
