// Stand-in for the platform's kd.bos.print.core.data.field.CollectionField: rows of values inside one field.
package kd.bos.print.core.data.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.print.core.data.DataRowSet;

public class CollectionField extends Field {
    public CollectionField() {
        super(new ArrayList<DataRowSet>());
    }

    @SuppressWarnings("unchecked")
    public void add(DataRowSet row) {
        ((List<DataRowSet>) getValue()).add(row);
    }
}
