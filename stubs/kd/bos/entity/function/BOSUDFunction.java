// Stand-in for the platform's kd.bos.entity.function.BOSUDFunction: a user-defined formula function, bound to an expression context.
package kd.bos.entity.function;

public interface BOSUDFunction {

    String getName();

    /** This function bound to the context of one evaluation. */
    BOSUDFunction getInstance(Object expressionContext);

    Object call(Object... params);
}
