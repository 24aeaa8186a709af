// Stand-in for the platform's kd.bos.print.service.transform.PrintMetadataReader: template metadata to a report model.
package kd.bos.print.service.transform;

import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.print.core.model.designer.ReportModel;

public class PrintMetadataReader {

    public ReportModel parseModel(PrintMetadata metadata) {
        return new ReportModel(metadata);
    }
}
