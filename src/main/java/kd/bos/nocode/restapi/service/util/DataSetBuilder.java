/*
 * A single-method interface that supplies a DataSet on demand and can be written as a lambda.
 */
package kd.bos.nocode.restapi.service.util;

import kd.bos.algo.DataSet;

public interface DataSetBuilder {
    DataSet build();
}
