/*
 * Gives field statistics handlers a three-argument handle that forwards to the four-argument
 * overload, passing null as the last argument.
 */
package kd.bos.nocode.restapi.service.statistics;

import java.util.Map;

import kd.bos.orm.query.QFilter;

public abstract class AbstractFieldStatisticHandler implements FieldStatisticsHandler{

    @Override
    public Map<String, Object> handle(String formId, String fieldName, QFilter[] filters) {
        return this.handle(formId, fieldName, filters, null);
    }


}
