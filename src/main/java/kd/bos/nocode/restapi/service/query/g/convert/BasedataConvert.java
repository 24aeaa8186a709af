/*
 * Converts a basedata filter value to match the referenced entity's primary key type, parsing it
 * to Long only when that key is BIGINT.
 */
package kd.bos.nocode.restapi.service.query.g.convert;

import java.sql.Types;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;

class BasedataConvert extends BaseConvert {

    BasedataConvert(IDataEntityProperty dynamicProperty, Object value) {
        super(dynamicProperty, value);
    }

    @Override
    public Object getConvertValue() {
        String formId = ((BasedataProp) dynamicProperty).getBaseEntityId();
        // With no referenced entity id the key type cannot be looked up, so the value is assumed
        // to be numeric; text such as "abc" would throw NumberFormatException.
        if (StringUtils.isEmpty(formId)) {
            return Long.valueOf(String.valueOf(getValue()));
        }
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(formId);
        return dataEntityType != null && dataEntityType.getPrimaryKey().getDbType() == Types.BIGINT ? Long.valueOf(String.valueOf(getValue())) : getValue();
    }
}
