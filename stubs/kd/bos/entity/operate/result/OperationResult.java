// Stand-in for the platform's kd.bos.entity.operate.result.OperationResult: the outcome of an operation on data entities.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success = true;
    private String message;
    private List<Object> successPkIds = new ArrayList<>();
    private List<OperateErrorInfo> validateErrors = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    /** The errors and failed validations, one per data entity and message. */
    @com.alibaba.fastjson.annotation.JSONField(serialize = false, deserialize = false)
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return new ArrayList<>(validateErrors);
    }

    /** The failed validations, counted by data entity. */
    public kd.bos.entity.validate.ValidateResultCollection getValidateResult() {
        return new kd.bos.entity.validate.ValidateResultCollection(validateErrors);
    }

    public List<OperateErrorInfo> getValidateErrors() {
        return validateErrors;
    }

    public void setValidateErrors(List<OperateErrorInfo> validateErrors) {
        this.validateErrors = validateErrors;
    }
}
