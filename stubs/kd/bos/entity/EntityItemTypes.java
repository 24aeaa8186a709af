// Stand-in for the platform's kd.bos.entity.EntityItemTypes: an entity type from the platform's JSON type description
// (_Type_, Alias, Name, Properties); its tables are created where missing.
package kd.bos.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.ORM;

public class EntityItemTypes {

    private EntityItemTypes() {
    }

    public static Object fromJsonString(String json) {
        MainEntityType type = (MainEntityType) build(JSON.parseObject(json), new MainEntityType());
        ORM.createTables(type, null);
        return type;
    }

    private static DynamicObjectType build(JSONObject def, DynamicObjectType type) {
        type.setName(def.getString("Name"));
        type.setAlias(def.getString("Alias"));
        JSONArray props = def.getJSONArray("Properties");
        JSONObject localeItem = null;
        for (int i = 0; i < props.size(); i++) {
            JSONObject p = props.getJSONObject(i);
            if ("DynamicLocaleProperty".equals(p.getString("_Type_"))) {
                localeItem = p.getJSONObject("ItemType");
            }
        }
        for (int i = 0; i < props.size(); i++) {
            JSONObject p = props.getJSONObject(i);
            DynamicProperty prop;
            switch (p.getString("_Type_")) {
                case "IntegerProp": prop = new IntegerProp(); break;
                case "BooleanProp": prop = new BooleanProp(); break;
                case "MuliLangTextProp":
                    prop = new MuliLangTextProp() {
                        @Override
                        public Object getDefaultValue() {
                            return new LocaleString();
                        }
                    };
                    p.put("Alias", localeAlias(localeItem, p.getString("Name")));
                    break;
                case "DynamicLocaleProperty":
                    prop = new DynamicLocaleProperty();
                    ((DynamicLocaleProperty) prop).setItemType(build(p.getJSONObject("ItemType"), new DynamicObjectType()));
                    break;
                default: prop = new TextProp(); break;
            }
            prop.setName(p.getString("Name"));
            prop.setAlias(p.getString("Alias"));
            if (p.getBooleanValue("PrimaryKey")) {
                type.setPrimaryKey(prop);
            }
            type.registerProperty(prop);
        }
        return type;
    }

    private static String localeAlias(JSONObject localeItem, String name) {
        JSONArray props = localeItem == null ? new JSONArray() : localeItem.getJSONArray("Properties");
        for (int i = 0; i < props.size(); i++) {
            if (name.equals(props.getJSONObject(i).getString("Name"))) {
                return props.getJSONObject(i).getString("Alias");
            }
        }
        return "f" + name;
    }
}
