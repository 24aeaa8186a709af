// Stand-in for the platform's kd.bos.metadata.form.ControlAp: a control of form metadata (its place in the layout).
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractElement;

public abstract class ControlAp<T> extends AbstractElement {

    private int index;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /** Properties the control carries beyond its own. */
    private java.util.Map<String, Object> customProperties = new java.util.HashMap<>();

    public java.util.Map<String, Object> getCustomProperties() {
        return customProperties;
    }

    public void setCustomProperties(java.util.Map<String, Object> customProperties) {
        this.customProperties = customProperties;
    }
}
