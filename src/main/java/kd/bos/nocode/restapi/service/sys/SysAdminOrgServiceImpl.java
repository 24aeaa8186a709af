/*
 * Answers tree queries with the administrative organisation tree as nested maps. handle accepts
 * only tree query params and throws for anything else. execute reads the withScope flag, fetches
 * the tree through NoCodeOrgServiceHelper, and converts each node with its children into maps
 * under fixed keys.
 */
package kd.bos.nocode.restapi.service.sys;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.constant.CommonConstants;
import kd.bos.nocode.entity.AdminOrgTreeNode;
import kd.bos.nocode.restapi.api.TreeQueryRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiTreeQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestApiTreeQueryResult;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.utils.NoCodeOrgServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 企业管理端接口逻辑
 */
public class SysAdminOrgServiceImpl {

    private static final Log log = LogFactory.getLog(SysAdminOrgServiceImpl.class);

    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String ISLEAF = "isleaf";
    private static final String PARENTID = "parentid";
    private static final String PARENTNAME = "parentname";
    private static final String CHILDREN = "children";

    public <T, R> RestApiServiceData<R> handle(final RestApiParam<T> param) {
        // loadKDString fills the %s placeholder with the request param before the text is logged
        // at debug level.
        log.debug(ResManager.loadKDString("企业信息处理请求参数：%s", "SysAdminOrgServiceImpl_0", "BOS_NOCODE", param));
        if (param instanceof RestApiTreeQueryParam) {
            AdminOrgServiceQueryImpl adminOrgServiceQuery = new AdminOrgServiceQueryImpl();
            return (RestApiServiceData<R>) adminOrgServiceQuery.execute((RestApiTreeQueryParam) param);
        }
        throw new RestApiException(CommonConstants.UNSUPPORTED_REQUEST);
    }

    private static class AdminOrgServiceQueryImpl implements TreeQueryRestApiService {

        @Override
        public RestApiServiceData<RestApiTreeQueryResult> execute(final RestApiTreeQueryParam param) {
            long start = System.currentTimeMillis();

            // Only the exact, case-sensitive value "true" turns scope on; a missing flag defaults
            // to "false", so "TRUE" or "1" also leave it off.
            String scope = param.getRequest().getHttpQueryString().getOrDefault("withScope", "false");

            List<AdminOrgTreeNode> orgTree = NoCodeOrgServiceHelper.getOrgTreeFromCosmic("true".equals(scope));
            List<Map<String, Object>> rows = toRows(orgTree);
            RestApiResponse<RestApiTreeQueryResult> response = new RestApiResponse<>();
            RestApiTreeQueryResult result = new RestApiTreeQueryResult();
            result.setRows(rows);
            response.setData(result);

            long end = System.currentTimeMillis();

            return RestApiServiceData.ofTrue(response, start, end);
        }

        /**
         * Recursion depth follows the tree depth. A null or empty list gives an empty list, so a
         * leaf's children key holds an empty list rather than null.
         */
        private List<Map<String, Object>> toRows(List<AdminOrgTreeNode> nodes) {
            if (CollectionUtils.isEmpty(nodes)) {
                return Lists.newArrayList();
            }
            return nodes.stream()
                    .map(node -> {
                        // Each map gets seven entries, and the expected size of 16 leaves room so
                        // adding them does not resize the map.
                        Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
                        map.put(ID, node.getId());
                        map.put(NUMBER, node.getNumber());
                        map.put(NAME, node.getName());
                        map.put(ISLEAF, node.getLeaf());
                        map.put(PARENTID, node.getParentId());
                        map.put(PARENTNAME, node.getParentName());
                        // Children become maps by the same conversion, so the output keeps the
                        // full nesting of the source tree.
                        map.put(CHILDREN, toRows(node.getChildren()));
                        return map;
                    }).collect(Collectors.toList());
        }
    }
}
