// Stand-in for the platform's kd.bos.algo.Field: one column of a DataSet.
package kd.bos.algo;

public class Field {

    private final String name;

    Field(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
