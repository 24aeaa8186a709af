package kd.bos.nocode.ext.metadata.entity.field;

/**
 * 支持在设计器里切换字段类型的字段：切换后保存时修改表的列
 */
public interface IFieldTypeChangeSupport {

    /** 字段类型是否已切换 */
    boolean isFieldTypeChanged();

    /** 修改列时的标志位（类型、长度、可空、缺省值），缺省 "1111" */
    String getModifyFlag();
}
