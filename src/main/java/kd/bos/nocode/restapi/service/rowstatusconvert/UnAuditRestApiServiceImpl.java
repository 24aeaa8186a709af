/*
 * Runs the inherited filter-based status conversion with the "unaudit" operation.
 */
package kd.bos.nocode.restapi.service.rowstatusconvert;

public class UnAuditRestApiServiceImpl extends RowStatusConvertApiServiceImpl {
    @Override
    public String getOperationNumber() {
        return "unaudit";
    }
}
