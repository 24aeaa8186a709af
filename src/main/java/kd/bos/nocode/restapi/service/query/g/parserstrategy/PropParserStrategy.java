/*
 * Contract for turning one field, operator code and raw value into a QFilter for a property.
 */
package kd.bos.nocode.restapi.service.query.g.parserstrategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;

public interface PropParserStrategy {
    QFilter parse(IDataEntityProperty property, String field, String op, String value);
}
