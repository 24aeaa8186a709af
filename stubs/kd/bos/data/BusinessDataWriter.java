// Stand-in for the platform's kd.bos.data.BusinessDataWriter: writes data entities: DynamicObjects through the ORM, objects of
// plain Java classes into their class's table (a row with the same primary key is replaced).
package kd.bos.data;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;

public class BusinessDataWriter {

    private BusinessDataWriter() {
    }

    /** @return the saved entities */
    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        if (!(type instanceof DataEntityType)) {
            ORM.save(Arrays.stream(dataEntities).map(DynamicObject.class::cast).toArray(DynamicObject[]::new));
            return dataEntities;
        }
        DataEntityType dt = (DataEntityType) type;
        List<Object[]> columns = dt.getColumns();
        Object[] pk = columns.stream().filter(c -> (Boolean) c[2]).findFirst().orElse(null);
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (Object[] c : columns) {
            names.append(names.length() == 0 ? "" : ", ").append(c[0]);
            marks.append(marks.length() == 0 ? "?" : ", ?");
        }
        for (Object obj : dataEntities) {
            List<Object> values = new ArrayList<>();
            for (Object[] c : columns) {
                values.add(get((Method) c[1], obj));
            }
            if (pk != null) {
                DB.execute(DBRoute.meta, "delete from " + dt.getAlias() + " where " + pk[0] + " = ?", new Object[]{get((Method) pk[1], obj)});
            }
            DB.execute(DBRoute.meta, "insert into " + dt.getAlias() + " (" + names + ") values (" + marks + ")", values.toArray());
        }
        return dataEntities;
    }

    public static void update(IDataEntityType type, Object[] dataEntities) {
        save(type, dataEntities);
    }

    public static void delete(IDataEntityType type, Object[] pkValues) {
        if (!(type instanceof DataEntityType)) {
            ORM.delete((MainEntityType) type, Arrays.asList(pkValues));
            return;
        }
        DataEntityType dt = (DataEntityType) type;
        for (Object[] c : dt.getColumns()) {
            if ((Boolean) c[2]) {
                for (Object pk : pkValues) {
                    DB.execute(DBRoute.meta, "delete from " + dt.getAlias() + " where " + c[0] + " = ?", new Object[]{pk});
                }
            }
        }
    }

    private static Object get(Method getter, Object obj) {
        try {
            return getter.invoke(obj);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
