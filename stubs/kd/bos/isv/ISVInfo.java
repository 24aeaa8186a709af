// Stand-in for the platform's kd.bos.isv.ISVInfo: a developer (ISV) by id.
package kd.bos.isv;

public class ISVInfo {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
