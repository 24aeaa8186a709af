// Stand-in for the platform's kd.bos.metadata.form.BillFormAp: the root control of a bill form (and its list form, where set).
package kd.bos.metadata.form;

import com.alibaba.fastjson.annotation.JSONField;

public class BillFormAp<T> extends FormAp<T> {

    private FormMetadata listMeta;

    @JSONField(serialize = false, deserialize = false)
    public FormMetadata getListMeta() {
        return listMeta;
    }

    public void setListMeta(FormMetadata listMeta) {
        this.listMeta = listMeta;
    }
}
