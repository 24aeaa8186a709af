/*
 * Builds, once at class load, a catalogue of compare types keyed by id, plus the ordered compare
 * lists each field group allows. The constructor fills both maps, and nothing in the class changes
 * them later. get hands out the single instance, and callers then look up one type with
 * getCompareTypeById or a group's types with getCompareTypes.
 */
package kd.bos.nocode.ext.metadata.entity.filter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.nocode.ext.constant.CompareTypeEnum;
import kd.bos.nocode.ext.metadata.entity.filter.processor.CurrentUserProcessor;

import static kd.bos.nocode.ext.constant.CompareTypeEnum.*;

/**
 * 过滤元数据：全部比较方式及各比较组可用的比较方式。
 */
public class NoCodeFilterMetadata {

    private static final NoCodeFilterMetadata INSTANCE = new NoCodeFilterMetadata();

    private final Map<String, CompareType> compareTypes = new LinkedHashMap<>();
    private final Map<String, List<CompareTypeEnum>> groups = new HashMap<>();

    private NoCodeFilterMetadata() {
        for (CompareTypeEnum e : CompareTypeEnum.values()) {
            // Every enum value first gets an entry with an empty processor name. The current-user
            // entry is then put again with CurrentUserProcessor, and since LinkedHashMap keeps a
            // key's first position, the catalogue stays in enum order.
            compareTypes.put(e.getId(), new CompareType(e.getId(), e.getName(), e.getOperate(), ""));
        }
        // 当前用户：由处理类取当前用户的 id
        compareTypes.put(CURRENT_USER.getId(), new CompareType(CURRENT_USER.getId(), CURRENT_USER.getName(), CURRENT_USER.getOperate(),
                CurrentUserProcessor.class.getName()));
        // Each group list sets both which compare types the group offers and the order they come
        // back in; for example, DATE starts with EQUAL, then DATE_LT.
        groups.put(CompareGroupMapper.TEXT, Arrays.asList(EQUAL, NOTEQUAL, LIKE, NOTLIKE, LEFTLIKE, EMPTY, NOTEMPTY));
        groups.put(CompareGroupMapper.NUMBER, Arrays.asList(EQUAL, NOTEQUAL, GREATER, LESS, GREATEROREQUAL, LESSOREQUAL, EMPTY, NOTEMPTY));
        groups.put(CompareGroupMapper.DATE, Arrays.asList(EQUAL, DATE_LT, DATE_BT, GREATEROREQUAL, LESSOREQUAL, DATE_NOT_BETWEEN, EMPTY, NOTEMPTY));
        groups.put(CompareGroupMapper.ENUM, Arrays.asList(ENUM_EQ, EQUAL, NOTEQUAL, IN, NOTIN, EMPTY, NOTEMPTY));
        groups.put(CompareGroupMapper.REF, Arrays.asList(EQUAL, NOTEQUAL, IN, NOTIN, EMPTY, NOTEMPTY));
    }

    public static NoCodeFilterMetadata get() {
        return INSTANCE;
    }

    public CompareType getCompareTypeById(String id) {
        CompareType type = compareTypes.get(id);
        // An unknown id fails at once with an exception rather than returning null.
        if (type == null) {
            throw new IllegalArgumentException("不支持的比较方式：" + id);
        }
        return type;
    }

    public List<CompareType> getCompareTypes(String compareGroupId) {
        // An unknown group gives an empty list; the elements are the shared CompareType objects
        // from the catalogue, not copies.
        return groups.getOrDefault(compareGroupId, Collections.emptyList()).stream()
                .map(e -> compareTypes.get(e.getId())).collect(Collectors.toList());
    }

    public List<CompareTypeDto> getCompareTypeDTOList(List<CompareType> types) {
        return types.stream().map(t -> new CompareTypeDto(t.getId(), t.getName())).collect(Collectors.toList());
    }

    List<String> getGroupIds() {
        return Arrays.asList(CompareGroupMapper.TEXT, CompareGroupMapper.NUMBER, CompareGroupMapper.DATE, CompareGroupMapper.ENUM, CompareGroupMapper.REF);
    }
}
