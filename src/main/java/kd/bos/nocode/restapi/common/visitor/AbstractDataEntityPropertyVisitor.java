/*
 * Base for visitors over entity metadata properties: visit() checks the runtime kind of the
 * property and hands it to exactly one of three subclass hooks. The full dotted name and the
 * read-only parameter map are passed through unchanged, so each hook sees the same context as the
 * caller.
 */
package kd.bos.nocode.restapi.common.visitor;

import com.google.common.collect.ImmutableMap;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;

/**
 * 实体属性访问者：按属性种类（简单属性、复杂属性、其它）分派。
 *
 * @param <T> 访问结果
 */
public abstract class AbstractDataEntityPropertyVisitor<T> {

    /**
     * @param property 属性
     * @param fullName 属性全名（含上级引用属性，点号分隔）
     * @param extraMap 访问参数
     */
    public T visit(IDataEntityProperty property, String fullName, ImmutableMap<String, Object> extraMap) {
        // The simple-property check comes first, so a property that implements both
        // ISimpleProperty and IComplexProperty is always handled as simple.
        if (property instanceof ISimpleProperty) {
            return visitSimpleProperty((ISimpleProperty) property, fullName, extraMap);
        }
        if (property instanceof IComplexProperty) {
            return visitComplexProperty((IComplexProperty) property, fullName, extraMap);
        }
        // Properties of neither kind, and also a null property, go to defaultValue.
        return defaultValue(property, fullName, extraMap);
    }

    protected abstract T visitSimpleProperty(ISimpleProperty property, String fullName, ImmutableMap<String, Object> extraMap);

    protected abstract T visitComplexProperty(IComplexProperty property, String fullName, ImmutableMap<String, Object> extraMap);

    protected abstract T defaultValue(IDataEntityProperty property, String fullName, ImmutableMap<String, Object> extraMap);
}
