/*
 * Reads administrative organizations and links them into a tree in memory, using one query over
 * all rows.
 */
package kd.bos.nocode.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.entity.AdminOrgTreeNode;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织帮助类：行政组织（bos_adminorg）
 */
public class NoCodeOrgServiceHelper {

    private static final String ADMIN_ORG = "bos_adminorg";

    private NoCodeOrgServiceHelper() {
    }

    /**
     * 按编码取行政组织的id，没有时为 -1
     */
    public static long getOrgIdByOrgNumber(String orgNumber) {
        // An unknown number gives -1 rather than null.
        DynamicObject org = QueryServiceHelper.queryOne(ADMIN_ORG, "id", new kd.bos.orm.query.QFilter("number", "=", orgNumber).toArray());
        return org == null ? -1L : org.getLong("id");
    }

    /**
     * 行政组织树
     *
     * @param withScope 是否只取当前用户可管理的范围：平台管理员为全部组织，其他用户为其所在组织及下级
     * @return 根节点列表，子节点按编码排序
     */
    public static List<AdminOrgTreeNode> getOrgTreeFromCosmic(boolean withScope) {
        Map<Long, AdminOrgTreeNode> nodes = new LinkedHashMap<>();
        // Rows arrive sorted by number and the map keeps that order, so the roots and every
        // children list stay in number order.
        for (DynamicObject org : QueryServiceHelper.query(ADMIN_ORG, "id,number,name,parent", null, "number", -1)) {
            long id = org.getLong("id");
            nodes.put(id, new AdminOrgTreeNode(id, org.getString("number"), org.getString("name"), org.getLong("parent")));
        }
        List<AdminOrgTreeNode> roots = new ArrayList<>();
        for (AdminOrgTreeNode node : nodes.values()) {
            AdminOrgTreeNode parent = nodes.get(node.getParentId());
            // A node whose parent id is not among the loaded rows, or that names itself as its
            // parent, becomes a root.
            if (parent == null || parent == node) {
                roots.add(node);
            } else {
                node.setParentName(parent.getName());
                parent.getChildren().add(node);
            }
        }
        if (withScope && !NoCodePermHelper.checkUserPlatManageInNoCode()) {
            // Scoped users who are not platform managers get only the subtree rooted at their
            // current organization, already linked to its children; an organization not found in
            // the table gives an empty list.
            AdminOrgTreeNode own = nodes.get(RequestContext.get().getOrgId());
            return own == null ? new ArrayList<>(0) : new ArrayList<>(List.of(own));
        }
        return roots;
    }
}
