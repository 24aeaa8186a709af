/*
 * Key and value pairs meant for ConvertParam's extra map to steer image conversion. The first two
 * share the key imageType and differ only in value, so a map keyed by getKey() can hold at most
 * one of them.
 */
package kd.bos.nocode.restapi.service.print.dataprovider.convert;

/**
 * 转换扩展参数：图片字段的打印方式与每行图片数。
 */
public enum ExtParam {
    /** 分录图片列：只打第一张 */
    IMAGE_TYPE_ENTRY("imageType", "entry"),
    /** 分录图片列的张数说明（等 n 张） */
    IMAGE_TYPE_ENTRY_COUNT("imageType", "entryCount"),
    /** 单据头图片字段每行图片数 */
    IMAGE_COL_DEFAULT_SIZE("imageColSize", 4);

    private final String key;
    private final Object value;

    ExtParam(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
