// Stand-in for the platform's kd.bos.metadata.dao.converter.FormMetadataConverter: the designer's content (formmeta, entitymeta)
// turned into form metadata bound to its entity metadata, element types found as the no-code designer finds them.
package kd.bos.metadata.dao.converter;

import java.util.Map;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.nocode.design.NoCodeDesignerData;

public class FormMetadataConverter {

    public AbstractMetadata convertTo(Map<String, Object> content) {
        Map<String, Object> formmeta = (Map<String, Object>) content.get("formmeta");
        return new NoCodeDesignerData().convertTo(content, (String) formmeta.get("ModelType"));
    }
}
