// Stand-in for the platform's kd.bos.entity.validate.ValidateResultCollection: the validators' results of an operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {

    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public boolean isSuccess() {
        return validateErrors.stream().allMatch(r -> r.getAllErrorInfo().isEmpty());
    }

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    /** 未通过校验的数据个数 */
    public int errorSize() {
        return (int) validateErrors.stream().flatMap(r -> r.getAllErrorInfo().stream())
                .map(e -> e.getDataEntityIndex()).distinct().count();
    }
}
