package kd.bos.nocode.utils;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 表单实体类型的工具方法
 */
public class NcEntityTypeUtil {

    private static final String FORM_META = "bos_formmeta";

    private NcEntityTypeUtil() {
    }

    /** 表单（按编码）是否存在 */
    public static boolean isFormExist(String formId) {
        return QueryServiceHelper.queryOne(FORM_META, "id", new QFilter[]{new QFilter("number", QCP.equals, formId)}) != null;
    }

    /** 应用内可关联的无代码单据：{data: [{label: 名称, value: 编码}]} */
    public static JSONObject buildRefBillData(String appId) {
        DynamicObjectCollection forms = QueryServiceHelper.query(FORM_META, "number,name",
                new QFilter[]{new QFilter("bizappid", QCP.equals, appId), new QFilter("modeltype", QCP.equals, "NoCodeModel")}, "number", 0);
        JSONArray rows = new JSONArray();
        for (DynamicObject form : forms) {
            JSONObject row = new JSONObject();
            row.put("label", form.getString("name"));
            row.put("value", form.getString("number"));
            rows.add(row);
        }
        JSONObject data = new JSONObject();
        data.put("data", rows);
        return data;
    }

    /** 关联单据可显示的列：单据的字段 */
    public static List<ShowColumnInfo> buildRefBillPropsData(String formId) {
        List<ShowColumnInfo> columns = new ArrayList<>();
        EntityMetadataCache.getDataEntityType(formId).getFields().keySet().forEach(name -> columns.add(new ShowColumnInfo(name, true)));
        return columns;
    }
}
