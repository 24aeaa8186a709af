/*
 * Runs the inherited filter-based status conversion with the "submit" operation.
 */
package kd.bos.nocode.restapi.service.rowstatusconvert;

public class SubmitRestApiServiceImpl extends RowStatusConvertApiServiceImpl {
    @Override
    public String getOperationNumber() {
        return "submit";
    }
}
