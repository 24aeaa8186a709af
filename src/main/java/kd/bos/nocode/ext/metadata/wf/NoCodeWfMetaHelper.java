package kd.bos.nocode.ext.metadata.wf;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeUserInput;

/**
 * 流程元数据的序列化
 */
public class NoCodeWfMetaHelper {

    private NoCodeWfMetaHelper() {
    }

    /**
     * 由流程模型（{"nodes": [{"type": "UserInput", "id": ..., ...}]}）得到流程元数据
     */
    @SuppressWarnings("unchecked")
    public static NoCodeWfMetaData deserializeFromMap(Map<String, Object> model, String entityNumber) {
        NoCodeWfMetaData meta = new NoCodeWfMetaData();
        List<Map<String, Object>> nodes = (List<Map<String, Object>>) model.get("nodes");
        if (nodes == null) {
            return meta;
        }
        for (Map<String, Object> node : nodes) {
            Class<? extends NoCodeWfNode> type = "UserInput".equals(node.get("type")) ? NoCodeWfNodeUserInput.class : NoCodeWfNode.class;
            meta.getNodes().add(new JSONObject(node).toJavaObject(type));
        }
        return meta;
    }
}
