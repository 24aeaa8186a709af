// Stand-in for the platform's kd.bos.metadata.dao.MetadataSerializer: metadata as JSON with the class of each element
// (fastjson "@type"), read back for classes of kd.bos.
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class MetadataSerializer {

    static {
        ParserConfig.getGlobalInstance().addAccept("kd.bos.");
    }

    private MetadataSerializer() {
    }

    /** A serializer for metadata of a model type (the stand-in writes every type alike). */
    public MetadataSerializer(String modelType) {
    }

    /** The metadata as it is stored: the stand-in writes all of it as JSON, not its difference from the base. */
    public String buildDiffXml(Object metadata, Object base, boolean onlyDiff) {
        return serialize(metadata);
    }

    public static String serialize(Object metadata) {
        return JSON.toJSONString(metadata, SerializerFeature.WriteClassName, SerializerFeature.DisableCircularReferenceDetect);
    }

    public static Object deserialize(String json) {
        return JSON.parse(json, Feature.SupportAutoType);
    }
}
