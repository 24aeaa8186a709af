/*
 * Builds the query filter for a text property from an operator code and a value. An encrypted
 * field always gets an equality filter, whatever the operator. A field desensitized for the
 * current language in list context gets no filter (null). Otherwise NC, CS and BG map to "not like
 * or null", "like" and a comparison against the value with a suffix wildcard, and any other
 * operator yields null.
 */
package kd.bos.nocode.restapi.service.query.g.parserstrategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.privacy.PrivacyCenterUtils;
import kd.bos.lang.Lang;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.service.query.g.FilterVisitor;
import kd.bos.orm.query.QFilter;

public class TextPropParserStrategy extends AbstractPropParserStrategy {

    @Override
    public QFilter preParse(IDataEntityProperty property, String field, String qcp, String op, String value) {
        //加密字段只做等值匹配
        if(PrivacyCenterUtils.isEncryptField(property)){
            return new QFilter(field, "=", value);
        }
        if(PrivacyCenterUtils.isDesensitizeField(property, Lang.get().toString(),"LIST")){
            return null;
        }
        // NC adds isNull so that rows with no value also count as not containing the text.
        if("NC".equalsIgnoreCase(op)){
            value = StringUtil.escapeWildcard(value);
            return QFilter.notLike(field, value).or(QFilter.isNull(field));
        }else if("CS".equalsIgnoreCase(op)){
            value = StringUtil.escapeWildcard(value);
            return QFilter.like(field, value);
        }else if("BG".equalsIgnoreCase(op)){
            // BG uses the caller's comparison operator qcp and, unlike NC and CS, does not pass
            // the value through escapeWildcard first.
            return new QFilter(field, qcp, FilterVisitor.appendSuffixWildcard(value));
        }
        return null;
    }
}
