// Stand-in for the platform's kd.bos.metadata.form.FormAp: the root control of a form; its controls are indexed from the
// metadata's flat item list by parent id.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

public class FormAp<T> extends ControlAp<T> {

    private final List<ControlAp<?>> items = new ArrayList<>();

    @JSONField(serialize = false, deserialize = false)
    public List<ControlAp<?>> getItems() {
        return items;
    }
}
