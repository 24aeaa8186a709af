// Stand-in for the platform's kd.bos.permission.nocode.model.PermResult: the errors of a permission change.
package kd.bos.permission.nocode.model;

import java.util.ArrayList;
import java.util.List;

public class PermResult {

    private final List<String> errors = new ArrayList<>();

    public List<String> getErrors() {
        return errors;
    }
}
