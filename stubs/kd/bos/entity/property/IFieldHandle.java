// Stand-in for the platform's kd.bos.entity.property.IFieldHandle: a field that import and export handle.
package kd.bos.entity.property;

public interface IFieldHandle {
    boolean isImportable();

    boolean isExportable();
}
