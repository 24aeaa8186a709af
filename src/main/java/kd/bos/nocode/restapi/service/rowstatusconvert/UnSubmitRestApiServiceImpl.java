/*
 * Runs the inherited filter-based status conversion with the "unsubmit" operation.
 */
package kd.bos.nocode.restapi.service.rowstatusconvert;

public class UnSubmitRestApiServiceImpl extends RowStatusConvertApiServiceImpl {
    @Override
    public String getOperationNumber() {
        return "unsubmit";
    }
}
