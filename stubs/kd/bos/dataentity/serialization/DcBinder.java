// Stand-in for the platform's kd.bos.dataentity.serialization.DcBinder: the language a serializer writes texts in.
package kd.bos.dataentity.serialization;

public class DcBinder {

    private String lcId;

    public String getLCId() {
        return lcId;
    }

    public void setLCId(String lcId) {
        this.lcId = lcId;
    }
}
