// Stand-in for the platform's kd.bos.metadata.report.IReportEntity: marks a report's root entity.
package kd.bos.metadata.report;

public interface IReportEntity {
}
