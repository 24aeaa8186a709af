/*
 * Creates PropertyHandle instances for a property at a given path, optionally limited to a set of
 * selected subfields; getPropertyHandle is the same call with no selection.
 */
package kd.bos.nocode.restapi.handle;

import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 按字段类型创建字段值处理器
 */
public class PropertyHandleFactory {

    private PropertyHandleFactory() {
    }

    public static PropertyHandle createHandle(String path, IDataEntityProperty property, Set<String> select) {
        return new PropertyHandle(path, property, select);
    }

    /**
     * 字段的值处理器（不限定输出的子字段）
     */
    public static PropertyHandle getPropertyHandle(String path, IDataEntityProperty property) {
        return createHandle(path, property, null);
    }
}
