// Stand-in for the platform's kd.bos.metadata.entity.SplitTable: a side table of an entity (table name + suffix).
package kd.bos.metadata.entity;

public class SplitTable {

    private String suffix;

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }
}
