// Stand-in for the platform's kd.bos.algo.RowMeta: the columns of a DataSet.
package kd.bos.algo;

import java.util.List;

public class RowMeta {

    private final Field[] fields;

    RowMeta(List<String> columns) {
        fields = columns.stream().map(Field::new).toArray(Field[]::new);
    }

    public Field[] getFields() {
        return fields;
    }
}
