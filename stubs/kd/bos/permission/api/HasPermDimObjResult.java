// Stand-in for the platform's kd.bos.permission.api.HasPermDimObjResult: the dimension objects (organisations) on which a
// user holds a permission, or all of them.
package kd.bos.permission.api;

import java.util.List;

public class HasPermDimObjResult {

    private final boolean allDimObjPerm;
    private final List<Long> hasPermDimObjs;

    public HasPermDimObjResult(boolean allDimObjPerm, List<Long> hasPermDimObjs) {
        this.allDimObjPerm = allDimObjPerm;
        this.hasPermDimObjs = hasPermDimObjs;
    }
}
