/*
 * Runs the inherited filter-based status conversion with the "audit" operation.
 */
package kd.bos.nocode.restapi.service.rowstatusconvert;

public class AuditRestApiServiceImpl extends RowStatusConvertApiServiceImpl {
    @Override
    public String getOperationNumber() {
        return "audit";
    }
}
