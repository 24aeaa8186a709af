// Stand-in for the platform's kd.bos.dataentity.entity.PkSnapshotSet: the primary keys a data entity was read with.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

public class PkSnapshotSet {

    public List<Object> Snapshots = new ArrayList<>();
}
