/*
 * Parses a JSON list of image maps, each read by its "url" key, and builds a print field whose
 * shape depends on the IMAGE_TYPE entry in the extra parameters. The field holds either the first
 * image, a text count of the images, or a grid of ImageFields split into rows. A blank value gives
 * an empty ImageField.
 */
package kd.bos.nocode.restapi.service.print.dataprovider.convert;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.ImageField;
import kd.bos.print.core.data.field.TextField;

public class ImagePropConvert extends BaseConvert {
    @Override
    Field convertToField(ConvertParam param) {
        Object value = param.getValue();
        if (StringUtils.isBlank(value)) {
            return new ImageField("");
        }
        List<Map<String, Object>> imageList = SerializationUtils.fromJsonStringToList((String) value, Map.class);
        Map<String, Object> extParam = param.getExtParam();
        Object imageType = extParam.get(ExtParam.IMAGE_TYPE_ENTRY.getKey());
        // Entry mode prints only the first image's url.
        if (ExtParam.IMAGE_TYPE_ENTRY.getValue().equals(imageType)) {
            if (CollectionUtils.isEmpty(imageList)) {
                return new ImageField("");
            }
            Map<String, Object> image = imageList.get(0);
            Object url = image.get("url");
            ImageField imageField = new ImageField((String) url);
            return imageField;
        } else if (ExtParam.IMAGE_TYPE_ENTRY_COUNT.getValue().equals(imageType)) {
            // Count mode gives empty text for zero or one image, and otherwise "等N张" with the
            // total, so 3 images give "等3张".
            if (CollectionUtils.isEmpty(imageList) || imageList.size() == 1) {
                return new TextField("");
            } else {
                return new TextField(String.format("等%s张", imageList.size()));
            }
        } else {
            Integer imageRowSize = (Integer) extParam.getOrDefault(ExtParam.IMAGE_COL_DEFAULT_SIZE.getKey(), ExtParam.IMAGE_COL_DEFAULT_SIZE.getValue());
            CollectionField collectionField = new CollectionField();
            int size = imageList.size();
            // The number of rows is rounded up, so 5 images at 2 per row give ceil(2.5) = 3 rows,
            // and the last row holds one image.
            int rowCount = (int) Math.ceil(size * 1.0 / imageRowSize);
            for (int row = 0; row < rowCount; row++) {
                DataRowSet dataRowSet = new DataRowSet();
                for (Integer index = 0; index < imageRowSize; index++) {
                    int imageIndex = row * imageRowSize + index;
                    if (imageIndex >= size) {
                        break;
                    }
                    Map<String, Object> image = imageList.get(imageIndex);
                    Object url = image.get("url");
                    ImageField imageField = new ImageField((String) url);
                    // Keys repeat in every row as name + "_index_" + column, so templates refer to
                    // column positions, not absolute image positions.
                    dataRowSet.put(param.getProperty().getName() + "_index_" + index, imageField);
                }
                collectionField.add(dataRowSet);
            }
            return collectionField;
        }
    }
}
