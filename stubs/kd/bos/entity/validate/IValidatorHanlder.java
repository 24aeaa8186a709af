// Stand-in for the platform's kd.bos.entity.validate.IValidatorHanlder: a property that tells whether a value is empty.
package kd.bos.entity.validate;

public interface IValidatorHanlder {

    ValueComparator getValueComparator();

    /** compareValue: true where the value counts as empty. */
    interface ValueComparator {
        boolean compareValue(Object value);
    }
}
