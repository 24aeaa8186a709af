// Stand-in for the platform's kd.bos.print.core.model.designer.ReportModel: a parsed template.
package kd.bos.print.core.model.designer;

import kd.bos.print.api.metedata.PrintMetadata;

public class ReportModel {
    private final PrintMetadata metadata;

    public ReportModel(PrintMetadata metadata) {
        this.metadata = metadata;
    }

    public PrintMetadata getMetadata() { return metadata; }
}
