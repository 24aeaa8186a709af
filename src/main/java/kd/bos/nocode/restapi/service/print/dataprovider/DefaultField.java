/*
 * Supplies the empty-text field used for null values; each call returns a new TextField.
 */
package kd.bos.nocode.restapi.service.print.dataprovider;

import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.TextField;

/**
 * 空值字段打印为空文本。
 */
public class DefaultField {

    private DefaultField() {
    }

    public static Field getDefaultField() {
        return new TextField("");
    }
}
