// Stand-in for the platform's kd.bos.entity.validate.ValidateResultCollection: an operation's failed validations.
package kd.bos.entity.validate;

import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResultCollection {

    private final List<OperateErrorInfo> errors;

    public ValidateResultCollection(List<OperateErrorInfo> errors) {
        this.errors = errors;
    }

    /** 未通过校验的数据个数 */
    public int errorSize() {
        return (int) errors.stream().map(OperateErrorInfo::getDataEntityIndex).distinct().count();
    }
}
