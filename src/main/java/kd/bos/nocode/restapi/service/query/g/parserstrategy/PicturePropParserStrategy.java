/*
 * Handles contains and not-contains on picture fields by matching image names in Java. Every row's
 * stored JSON list of images is loaded, and the ids of rows with an image name containing the
 * value are collected. The result becomes an id filter. Other operators and blank values return
 * null and use the default flow.
 */
package kd.bos.nocode.restapi.service.query.g.parserstrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.service.query.g.FilterVisitor;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class PicturePropParserStrategy extends AbstractPropParserStrategy {
    private static final Log logger = LogFactory.getLog(PicturePropParserStrategy.class);

    @Override
    public QFilter preParse(IDataEntityProperty property, String field, String qcp, String op, String value) {
        // The operator test is case-sensitive, so lowercase "cs" or "nc" skips this strategy and
        // reaches defaultParse.
        if (StringUtils.isBlank(value) || !Arrays.asList(NC, CS).contains(op)) {
            return null;
        }

        List<Long> ids = new ArrayList<>(50);

        try (DataSet dataSet = QueryServiceHelper.queryDataSet("PicturePropParserStrategy.preParse",
                FilterVisitor.mainEntityType.get().getName(), "id," + field, null, "")) {

            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String dbValueStr = row.getString(field);

                if (StringUtils.isBlank(dbValueStr)) {
                    continue;
                }

                List<Map<String, Object>> images = SerializationUtils.fromJsonStringToList(dbValueStr, Map.class);
                // Substring match on each image's name, so the value "logo" matches a stored image
                // named "logo.png".
                boolean exist = images.stream().map(image -> (String) image.get("name")).anyMatch(name -> name.contains(value));
                if (exist) {
                    ids.add(row.getLong("id"));
                }
            }
        }

        if (NC.equalsIgnoreCase(op)) {
            // NC keeps rows without a matching image, plus rows whose field is null.
            return new QFilter("id", "not in", ids).or(QFilter.isNull(field));
        } else if (CS.equalsIgnoreCase(op)) {
            return new QFilter("id", "in", ids);
        }

        return null;
    }
}
