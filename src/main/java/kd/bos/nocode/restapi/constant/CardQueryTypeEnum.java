/*
 * Maps query types (each a group of card kinds) to the card type names they cover, and parses a
 * query type from text. of() turns a request string into a constant, and getCardType() expands
 * that constant into CardTypeEnum names, so the two are used in that order.
 */
package kd.bos.nocode.restapi.constant;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * @apiNote 查询类型(映射卡片类型)
 * 快捷入口:   APP_ENTRY、FREQUENTLY_USED_APP、FORM_ENTRY
 * 快捷操作:   OPERATION_ENTRY
 * 表单列表:   FORM_LIST
 * 统计类:     STATISTICS
 * 审批流:     WF_STATISTICS、WF_MY_LAUNCH、WF_MY_HANDLE
 */

public enum CardQueryTypeEnum {

    // 快捷入口调入的
    QUICK_ENTRY,
    // 快捷操作调入的
    QUICK_OP,
    // 表单列表调入的
    FORM_LIST,
    // 统计类
    STATISTICS,
    // 审批流统计类
    WF;
    
    /**
     * Compares the constant names ignoring case, so "quick_op" yields QUICK_OP; a null or unknown
     * string gives an empty Optional.
     */
    public static Optional<CardQueryTypeEnum> of(String constant) {
        for (CardQueryTypeEnum value : CardQueryTypeEnum.values()) {
            if (value.toString().equalsIgnoreCase(constant)) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }
    
    /**
     * Builds a new mutable list on each call, for example WF gives the three WF_* names; a null
     * argument throws NullPointerException at the switch.
     */
    public static List<String> getCardType(CardQueryTypeEnum queryTypeEnum) {
        List<String> cardTypeList = new ArrayList<>(10);
        switch (queryTypeEnum) {
            case QUICK_ENTRY:
                cardTypeList.add(CardTypeEnum.APP_ENTRY.toString());
                cardTypeList.add(CardTypeEnum.FORM_ENTRY.toString());
                cardTypeList.add(CardTypeEnum.FREQUENTLY_USED_APP.toString());
                break;
            case QUICK_OP:
                cardTypeList.add(CardTypeEnum.OPERATION_ENTRY.toString());
                break;
            case FORM_LIST:
                cardTypeList.add(CardTypeEnum.FORM_LIST.toString());
                break;
            case STATISTICS:
                cardTypeList.add(CardTypeEnum.STATISTICS.toString());
                break;
            case WF:
                cardTypeList.add(CardTypeEnum.WF_STATISTICS.toString());
                cardTypeList.add(CardTypeEnum.WF_MY_LAUNCH.toString());
                cardTypeList.add(CardTypeEnum.WF_MY_HANDLE.toString());
                break;
            // No current constant reaches this branch; a new constant added without a case here
            // would get an empty list.
            default:break;
        }
        return cardTypeList;
    }
    
}
