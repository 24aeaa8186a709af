// Stand-in for the platform's kd.bos.metadata.form.ControlAp: a control of a form design, with its place among the others.
package kd.bos.metadata.form;

public class ControlAp {

    private String id;
    private String key;
    private String name;
    private int index;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
