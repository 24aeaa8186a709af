/*
 * Controls which card schemas a caller may see by combining per-user and per-org grants. Assigning
 * users or orgs replaces a schema's grants: the old rows are deleted first, and the new set is
 * saved only when it is non-empty, so an empty or null set clears all grants. Reads take the user
 * and org from the current request, union the schema ids granted to either, and use them to filter
 * statistics cards or to describe the assigned users and orgs as small maps of id, name and
 * number.
 */
package kd.bos.nocode.restapi.service.cardschema.impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.nocode.restapi.constant.CardTypeEnum;
import kd.bos.nocode.restapi.service.cardschema.CardSchemaAuthOrgRepository;
import kd.bos.nocode.restapi.service.cardschema.CardSchemaAuthService;
import kd.bos.nocode.restapi.service.cardschema.CardSchemaAuthUserRepository;
import kd.bos.nocode.restapi.service.sys.repository.CardRepository;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class CardSchemaAuthServiceImpl implements CardSchemaAuthService {

    private final CardSchemaAuthUserRepository cardSchemaAuthUserRepository = CardSchemaAuthUserRepository.create();
    private final CardSchemaAuthOrgRepository cardSchemaAuthOrgRepository = CardSchemaAuthOrgRepository.create();
    private final CardRepository cardRepository = CardRepository.create();

    private static final String USER_ID = "id";
    private static final String USER_NAME = "name";
    private static final String USER_NUMBER = "number";
    private static final String ORG_ID = "id";
    private static final String ORG_NAME = "name";
    private static final String ORG_NUMBER = "number";

    private static final String NAME = "name";
    private static final String ID = "name";
    private static final String NUMBER = "number";
    private static final int USER_INFO_MAP_SIZE = 2;
    private static final int ORG_INFO_MAP_SIZE = 2;

    @Override
    public void assignUsers(long schemaId, Set<Long> userIds) {
        // 删除原有的授权数据
        cardSchemaAuthUserRepository.deleteBySchemaId(schemaId);

        // 授权用户
        if (CollectionUtils.isNotEmpty(userIds)) {
            cardSchemaAuthUserRepository.save(schemaId, userIds);
        }
    }

    @Override
    public void assignOrgs(long schemaId, Set<Long> orgIds) {
        // 删除原有的授权数据
        cardSchemaAuthOrgRepository.deleteBySchemaId(schemaId);

        // 授权组织
        if (CollectionUtils.isNotEmpty(orgIds)) {
            cardSchemaAuthOrgRepository.save(schemaId, orgIds);
        }
    }

    @Override
    public Set<Long> getCurrentUserPermittedSchemaIds() {
        // Both ids come from the request context, so the result depends on the caller's current
        // org as well as on their user id.
        long currUserId = RequestContext.get().getCurrUserId();
        long orgId = RequestContext.get().getOrgId();

        Set<Long> cardIdsForUser = cardSchemaAuthUserRepository.getSchemaIds(currUserId);
        Set<Long> cardIdsForOrg = cardSchemaAuthOrgRepository.getSchemaIds(orgId);

        // Org-granted ids are merged into the user-granted set, so an id granted both ways appears
        // once; for example, user grants {1,2} and org grants {2,3} give {1,2,3}.
        cardIdsForUser.addAll(cardIdsForOrg);
        return cardIdsForUser;
    }

    @Override
    public DynamicObject[] getPermittedStatCards() {
        Set<Long> currentUserPermittedCardIds = getCurrentUserPermittedSchemaIds();
        // Only cards whose id is in the permitted set and whose type equals the name of
        // CardTypeEnum.STATISTICS are returned.
        QFilter filter = new QFilter("id", "in", currentUserPermittedCardIds)
                .and("type", "=", CardTypeEnum.STATISTICS.toString());
        return cardRepository.getCards(filter);
    }

    @Override
    public List<Map<String, Object>> getAssignUsers(long schemaId) {
        Set<Long> userIds = cardSchemaAuthUserRepository.getUserIds(schemaId);
        // One info map is built per assigned user, following the set's iteration order, so the
        // order of the list is not fixed.
        return userIds.stream()
                .map(this::getUserInfo)
                .collect(Collectors.toList());
    }

    @NotNull
    private Map<String, Object> getUserInfo(Long e) {
        // Name and number are copied from the info that UserServiceHelper returns, under the keys
        // name and number; the id stored is the one passed in, not one read from that info.
        Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(e);
        Map<String, Object> userInfoVO = new HashMap<>(USER_INFO_MAP_SIZE);
        userInfoVO.put(USER_ID, e);
        userInfoVO.put(USER_NAME, userInfo.get(NAME));
        userInfoVO.put(USER_NUMBER, userInfo.get(NUMBER));
        return userInfoVO;
    }

    @Override
    public List<Map<String, Object>> getAssignOrgs(long schemaId) {
        Set<Long> orgIds = cardSchemaAuthOrgRepository.getOrgIds(schemaId);
        return orgIds.stream()
                .map(this::getOrgInfo)
                .collect(Collectors.toList());
    }

    @NotNull
    private Map<String, Object> getOrgInfo(Long e) {
        Map<String, Object> orgMap = new HashMap<>(ORG_INFO_MAP_SIZE);
        Map<String, Object> orgProperties = OrgUnitServiceHelper.getOrgProperty(e, Arrays.asList(ID, NAME, NUMBER));
        orgMap.put(ORG_ID, e);
        // Name and number start as empty strings, so both keys are present even when the org
        // lookup gives nothing for them.
        orgMap.put(ORG_NAME, "");
        orgMap.put(ORG_NUMBER, "");
        // The name is a localized value whose getLocaleValue text replaces the default only when
        // the name is non-null; the number replaces it only when it is non-empty, so a number of
        // "" keeps the default.
        OrmLocaleValue name = (OrmLocaleValue) orgProperties.get("name");
        String number = (String) orgProperties.get("number");
        if (Objects.nonNull(name)) {
            orgMap.put(ORG_NAME, name.getLocaleValue());
        }
        if (StringUtils.isNotEmpty(number)) {
            orgMap.put(ORG_NUMBER, number);
        }
        return orgMap;
    }
}
