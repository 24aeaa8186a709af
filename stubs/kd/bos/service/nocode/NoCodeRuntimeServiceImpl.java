// Stand-in for the platform's kd.bos.service.nocode.NoCodeRuntimeServiceImpl: the base the product's runtime service extends.
package kd.bos.service.nocode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.nocode.NoCodeRuntimeService;
import kd.bos.nocode.express.NoCodeExpCtx;

public abstract class NoCodeRuntimeServiceImpl implements NoCodeRuntimeService {

    /** A variable's value as the formula engine takes it: a data entity by its id, multi-language text as its text. */
    protected Object formatVarValue(Object value, NoCodeExpCtx ctx) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return value.toString();
        }
        return value;
    }
}
