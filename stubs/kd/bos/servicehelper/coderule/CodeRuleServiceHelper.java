// Stand-in for the platform's code rule service (kd.bos.servicehelper.coderule): a bill's number is the day (yyyyMMdd)
// followed by a four-digit sequence, one past the highest number of that day already stored.
package kd.bos.servicehelper.coderule;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CodeRuleServiceHelper {

    private CodeRuleServiceHelper() {
    }

    /** The next number of the entity's bills (its number field: billNoField). */
    public static String getNumber(String entityNumber, String billNoField) {
        String prefix = new SimpleDateFormat("yyyyMMdd").format(new Date());
        int max = 0;
        for (DynamicObject row : QueryServiceHelper.query(entityNumber, billNoField, new QFilter[]{new QFilter(billNoField, QCP.like, prefix + "%")})) {
            String suffix = row.getString(billNoField).substring(prefix.length());
            if (suffix.matches("\\d{1,9}")) {
                max = Math.max(max, Integer.parseInt(suffix));
            }
        }
        return prefix + String.format("%04d", max + 1);
    }

    /** The next number of the bill's entity (its number field from the bill's type). */
    public static String getNumber(String entityNumber, DynamicObject bill, String orgId) {
        return getNumber(entityNumber, ((kd.bos.entity.BillEntityType) bill.getDataEntityType()).getBillNo());
    }
}
