/*
 * Checks an object against its javax.validation constraint annotations, using one validator
 * factory built once when the class loads.
 */
package kd.bos.nocode.restapi.validator;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.hibernate.validator.messageinterpolation.ParameterMessageInterpolator;

/**
 * 按 javax.validation 注解校验对象。
 */
public class BeanValidator {

    /** 消息只做参数替换，不用 EL 表达式 */
    private static final ValidatorFactory FACTORY = Validation.byDefaultProvider().configure()
            .messageInterpolator(new ParameterMessageInterpolator()).buildValidatorFactory();

    private BeanValidator() {
    }

    public static <T> Set<ConstraintViolation<T>> validate(T bean) {
        // A validator is taken from the shared factory on each call; an empty result set means the
        // bean passed.
        Validator validator = FACTORY.getValidator();
        return validator.validate(bean);
    }
}
