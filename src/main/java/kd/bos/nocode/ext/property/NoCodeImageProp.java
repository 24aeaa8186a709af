package kd.bos.nocode.ext.property;

import kd.bos.entity.property.TextProp;

/**
 * 无代码图片字段：值为图片列表的 json（[{"url": ...}, ...]）。
 */
public class NoCodeImageProp extends TextProp {
}
