// Stand-in for the platform's kd.bos.metadata.form.FormMetadata: the designer metadata of a form (its controls).
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

public class FormMetadata {

    private String id;
    private final List<ControlAp> items = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<ControlAp> getItems() {
        return items;
    }
}
