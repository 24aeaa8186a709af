// Stand-in for the platform's kd.bos.service.metadata.design.DesignMetadataServiceImpl: serves a model type's domain model
// (the definition file domainmodel/<modelType>.json of the model's owner, under kd/bos/nocode for the no-code model), with
// the subclass's additions (customMap), and the metadata DAO plug-in a model type registers (getCustomMetadataDaoPlugIn).
package kd.bos.service.metadata.design;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

public class DesignMetadataServiceImpl implements DesignMetadataService {

    protected Map<String, Object> customMap(Map<String, Object> map, String modelType) {
        return map;
    }

    public Object getCustomMetadataDaoPlugIn(String modelType) {
        return null;
    }

    @Override
    public String getDomainModel(String modelType) {
        String resource = "kd/bos/nocode/domainmodel/" + modelType + ".json";
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalArgumentException("no domain model " + modelType);
            }
            Map<String, Object> map = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            return JSON.toJSONString(customMap(map, modelType));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
    }
}
