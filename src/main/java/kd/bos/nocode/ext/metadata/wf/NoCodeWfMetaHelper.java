/*
 * Turns a stored process model map into NoCodeWfMetaData and finds its start and end nodes.
 * deserializeFromMap keeps the order of the model's nodes list and picks each entry's class
 * through nodeClass. fastjson then fills that class from the entry's keys. getStartNode and
 * getEndNode search the resulting list by class.
 */
package kd.bos.nocode.ext.metadata.wf;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeAudit;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeEnd;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeStart;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeUserInput;

/**
 * 流程元数据的序列化
 */
public class NoCodeWfMetaHelper {

    private NoCodeWfMetaHelper() {
    }

    /**
     * 由流程模型（{"nodes": [{"type": "NoCodeWfNodeAudit", "id": ..., "name": ..., "parentId": ..., ...}]}）得到流程元数据；
     * type 为节点类的简名（旧格式的 "UserInput" 亦可）
     */
    @SuppressWarnings("unchecked")
    public static NoCodeWfMetaData deserializeFromMap(Map<String, Object> model, String entityNumber) {
        NoCodeWfMetaData meta = new NoCodeWfMetaData();
        // A null model, or a model without nodes, gives empty metadata instead of an error.
        List<Map<String, Object>> nodes = model == null ? null : (List<Map<String, Object>>) model.get("nodes");
        if (nodes == null) {
            return meta;
        }
        for (Map<String, Object> node : nodes) {
            meta.getNodes().add(new JSONObject(node).toJavaObject(nodeClass((String) node.get("type"))));
        }
        return meta;
    }

    private static Class<? extends NoCodeWfNode> nodeClass(String type) {
        // A missing type, like an unknown one, falls back to the base node, which keeps only id,
        // name and parentId.
        if (type == null) {
            return NoCodeWfNode.class;
        }
        switch (type) {
            case "UserInput":
            case "NoCodeWfNodeUserInput":
                return NoCodeWfNodeUserInput.class;
            case "NoCodeWfNodeAudit":
                return NoCodeWfNodeAudit.class;
            case "NoCodeWfNodeStart":
                return NoCodeWfNodeStart.class;
            case "NoCodeWfNodeEnd":
                return NoCodeWfNodeEnd.class;
            default:
                return NoCodeWfNode.class;
        }
    }

    /**
     * Takes the first start node in list order. If there is none, it returns a new empty node that
     * is not added to meta, so callers never get null; getEndNode works the same way.
     */
    public static NoCodeWfNodeStart getStartNode(NoCodeWfMetaData meta) {
        return meta.getNodes().stream().filter(NoCodeWfNodeStart.class::isInstance).map(NoCodeWfNodeStart.class::cast)
                .findFirst().orElseGet(NoCodeWfNodeStart::new);
    }

    public static NoCodeWfNodeEnd getEndNode(NoCodeWfMetaData meta) {
        return meta.getNodes().stream().filter(NoCodeWfNodeEnd.class::isInstance).map(NoCodeWfNodeEnd.class::cast)
                .findFirst().orElseGet(NoCodeWfNodeEnd::new);
    }
}
