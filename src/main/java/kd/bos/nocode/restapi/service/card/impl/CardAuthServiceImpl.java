/*
 * Manages who may see dashboard cards and resolves the current user's visible cards. Assignments
 * replace a card's user or org grants: each assign method deletes all existing rows for the card,
 * then saves the new set if one is given. Visibility is the union of cards granted to the
 * request's user and to the request's org, read from RequestContext. The statistics lookup narrows
 * that union to STATISTICS cards. The listing methods expand stored ids into id, name and number
 * maps for display.
 */
package kd.bos.nocode.restapi.service.card.impl;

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
import kd.bos.nocode.restapi.service.card.CardAuthOrgRepository;
import kd.bos.nocode.restapi.service.card.CardAuthService;
import kd.bos.nocode.restapi.service.card.CardAuthUserRepository;
import kd.bos.nocode.restapi.service.sys.repository.CardRepository;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class CardAuthServiceImpl implements CardAuthService {

    private final CardAuthUserRepository cardAuthUserRepository = CardAuthUserRepository.create();
    private final CardAuthOrgRepository cardAuthOrgRepository = CardAuthOrgRepository.create();
    private final CardRepository cardRepository = CardRepository.create();
    /**
     * These keys name the entries of the maps returned to callers; NAME and NUMBER are the keys
     * read from the user and org services.
     */
    private static final String USER_ID = "id";
    private static final String USER_NAME = "name";
    private static final String USER_NUMBER = "number";
    private static final String ORG_ID = "id";
    private static final String ORG_NAME = "name";
    private static final String ORG_NUMBER = "number";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final int USER_INFO_MAP_SIZE = 2;
    private static final int ORG_INFO_MAP_SIZE = 2;

    @Override
    public void assignUsers(long cardId, Set<Long> userIds) {
        // Delete runs even when userIds is empty or null, so passing nothing clears every user
        // grant for the card.
        cardAuthUserRepository.deleteByCardId(cardId);
        if (CollectionUtils.isNotEmpty(userIds)) {
            cardAuthUserRepository.save(cardId, userIds);
        }
    }

    @Override
    public void assignOrgs(long cardId, Set<Long> orgIds) {
        cardAuthOrgRepository.deleteByCardId(cardId);
        if (CollectionUtils.isNotEmpty(orgIds)) {
            cardAuthOrgRepository.save(cardId, orgIds);
        }
    }

    @Override
    public Set<Long> getCurrentUserPermittedCardIds() {
        long currUserId = RequestContext.get().getCurrUserId();
        long orgId = RequestContext.get().getOrgId();
        Set<Long> cardIdsForUser = cardAuthUserRepository.getCardIds(currUserId);
        Set<Long> cardIdsForOrg = cardAuthOrgRepository.getCardIds(orgId);
        // Merges org grants into the user set returned by the repository, which is built fresh by
        // Collectors.toSet for each call. A card granted both ways appears once.
        cardIdsForUser.addAll(cardIdsForOrg);
        return cardIdsForUser;
    }

    @Override
    public DynamicObject[] getPermittedStatCards() {
        Set<Long> currentUserPermittedCardIds = getCurrentUserPermittedCardIds();
        // An empty permission set makes the id filter match nothing, so no cards are returned.
        QFilter filter = new QFilter("id", "in", currentUserPermittedCardIds)
                .and("type", "=", CardTypeEnum.STATISTICS.toString());
        return cardRepository.getCards(filter);
    }

    @Override
    public List<Map<String, Object>> getAssignUsers(long cardId) {
        Set<Long> userIds = cardAuthUserRepository.getUserIds(cardId);
        return userIds.stream()
                .map(this::getUserInfo)
                .collect(Collectors.toList());
    }

    @NotNull
    private Map<String, Object> getUserInfo(Long e) {
        // Copies only the name and number entries from the user service's map, keyed under the id
        // passed in.
        Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(e);
        Map<String, Object> userInfoVO = new HashMap<>(USER_INFO_MAP_SIZE);
        userInfoVO.put(USER_ID, e);
        userInfoVO.put(USER_NAME, userInfo.get(NAME));
        userInfoVO.put(USER_NUMBER, userInfo.get(NUMBER));
        return userInfoVO;
    }

    @Override
    public List<Map<String, Object>> getAssignOrgs(long cardId) {
        Set<Long> orgIds = cardAuthOrgRepository.getOrgIds(cardId);
        return orgIds.stream()
                .map(this::getOrgInfo)
                .collect(Collectors.toList());
    }

    @NotNull
    private Map<String, Object> getOrgInfo(Long e) {
        // Name and number start as empty strings so the response always has both keys, even when
        // the org service lacks a value.
        Map<String, Object> orgMap = new HashMap<>(ORG_INFO_MAP_SIZE);
        Map<String, Object> orgProperties = OrgUnitServiceHelper.getOrgProperty(e, Arrays.asList(NAME, NAME, NUMBER));
        orgMap.put(ORG_ID, e);
        orgMap.put(ORG_NAME, "");
        orgMap.put(ORG_NUMBER, "");
        OrmLocaleValue name = (OrmLocaleValue) orgProperties.get(NAME);
        String number = (String) orgProperties.get(NUMBER);
        // The name comes back as a locale value and is reduced to the text for the current locale;
        // an empty or null number keeps the empty string.
        if (Objects.nonNull(name)) orgMap.put(ORG_NAME, name.getLocaleValue());
        if (StringUtils.isNotEmpty(number)) orgMap.put(ORG_NUMBER, number);
        return orgMap;
    }
}
