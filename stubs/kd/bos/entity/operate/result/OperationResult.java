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

    public List<OperateErrorInfo> getValidateErrors() {
        return validateErrors;
    }

    public void setValidateErrors(List<OperateErrorInfo> validateErrors) {
        this.validateErrors = validateErrors;
    }

    /** The validation errors, as one validator's result. */
    @com.alibaba.fastjson.annotation.JSONField(serialize = false, deserialize = false)
    public kd.bos.entity.validate.ValidateResultCollection getValidateResult() {
        kd.bos.entity.validate.ValidateResultCollection c = new kd.bos.entity.validate.ValidateResultCollection();
        if (!validateErrors.isEmpty()) {
            kd.bos.entity.validate.ValidateResult r = new kd.bos.entity.validate.ValidateResult();
            r.getAllErrorInfo().addAll(validateErrors);
            c.getValidateErrors().add(r);
        }
        return c;
    }
}
