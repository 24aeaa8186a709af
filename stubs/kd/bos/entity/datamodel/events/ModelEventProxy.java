// Stand-in for the platform's kd.bos.entity.datamodel.events.ModelEventProxy: hands import events to a form's plug-ins
// (the stand-in's forms have none, so models offer no proxy).
package kd.bos.entity.datamodel.events;

public interface ModelEventProxy {

    void fireInitImportData(InitImportDataEventArgs e);

    void fireBeforeImportData(BeforeImportDataEventArgs e);

    void fireAfterImportData(ImportDataEventArgs e);
}
