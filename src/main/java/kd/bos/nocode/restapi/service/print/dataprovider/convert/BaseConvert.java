/*
 * Turns a field value into a print Field for the print data provider. The static convert entry
 * picks a converter subclass from the property's runtime type and delegates to its convertToField.
 * Any other type falls back to this class, which prints an empty value as the default field. It
 * prints a DynamicObject as its name, or as its primary key when the entity has no name property,
 * and anything else via String.valueOf. The two protected helpers give subclasses the same
 * empty-to-default rule for a single display value or a comma-joined list.
 */
package kd.bos.nocode.restapi.service.print.dataprovider.convert;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.ext.property.NoCodeDecimalProp;
import kd.bos.nocode.ext.property.NoCodeImageProp;
import kd.bos.nocode.ext.property.NoCodeMulComboProp;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.restapi.service.print.dataprovider.DefaultField;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.TextField;

/**
 * 字段值转打印值；按字段类型选转换器，其他字段打印值的文本（基础资料打印名称）。
 */
public class BaseConvert {

    protected static final Log logger = LogFactory.getLog(BaseConvert.class);

    public static Field convert(ConvertParam param) {
        return getConvert(param.getProperty()).convertToField(param);
    }

    /**
     * The checks run top to bottom and the first match wins, so a property that matches two
     * branches gets the earlier converter; for example, NoCodeMulRefBillProp is tested before
     * NoCodeRefBillProp. A fresh converter instance is created on every call.
     */
    private static BaseConvert getConvert(IDataEntityProperty property) {
        if (property instanceof NoCodeImageProp) {
            return new ImagePropConvert();
        } else if (property instanceof NoCodeMulRefBillProp) {
            return new MulRefBillPropConvert();
        } else if (property instanceof NoCodeRefBillProp) {
            return new RefBillPropConvert();
        } else if (property instanceof NoCodeMulComboProp) {
            return new MulComboPropConvert();
        } else if (property instanceof MuliLangTextProp) {
            return new MuliLangTextPropConvert();
        } else if (property instanceof DateTimeProp) {
            return new DateTimePropConvert();
        } else if (property instanceof NoCodeDecimalProp) {
            return new DecimalPropConvert();
        }
        return new BaseConvert();
    }

    Field convertToField(ConvertParam param) {
        Object value = param.getValue();
        // ObjectUtils.isEmpty catches null and empty values, which print as
        // DefaultField.getDefaultField() rather than as empty text.
        if (ObjectUtils.isEmpty(value)) {
            return DefaultField.getDefaultField();
        }
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            // A referenced record whose entity type has a name property prints that name;
            // otherwise it prints its primary key, e.g. a key of 1001 becomes the text "1001".
            boolean hasName = obj.getDataEntityType().getProperties().containsKey("name");
            return new TextField(String.valueOf(hasName ? obj.get("name") : obj.getPkValue()));
        }
        return new TextField(String.valueOf(value));
    }

    /** 显示字段的值（脱敏由平台设置，无代码字段不脱敏） */
    protected Field deDesensitive(IDataEntityProperty disProp, Object value) {
        // disProp is not read here; an empty value gives the default field and anything else its
        // string form.
        return ObjectUtils.isEmpty(value) ? DefaultField.getDefaultField() : new TextField(String.valueOf(value));
    }

    protected Field deDesensitiveList(IDataEntityProperty disProp, List<String> values) {
        // Example: the list ["a", "b"] prints as "a,b"; a null or empty list gives the default
        // field.
        return ObjectUtils.isEmpty(values) ? DefaultField.getDefaultField() : new TextField(String.join(",", values));
    }
}
