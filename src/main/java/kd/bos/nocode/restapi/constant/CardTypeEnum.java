/*
 * Lists each card kind with its layout size limits: minimum width, maximum width and minimum
 * height. of() parses a kind from its name ignoring case and returns empty when nothing matches.
 */
package kd.bos.nocode.restapi.constant;

import java.util.Optional;

public enum CardTypeEnum {
    // 快捷入口
    APP_ENTRY(2, 12, 3),
    // 常用应用
    FREQUENTLY_USED_APP(2, 12, 3),
    // 表单入口
    FORM_ENTRY(2, 12, 3),
    // 操作入口
    OPERATION_ENTRY(2, 12, 3),
    /**
     * Has the largest minimums here, width 4 and height 5.
     */
    FORM_LIST(4, 12, 5),
    // 统计
    STATISTICS(3, 12, 4),
    // 审批流实例统计
    WF_STATISTICS(2, 12, 3),
    // 审批流我发起的
    WF_MY_LAUNCH(3, 12, 3),
    // 审批流我处理的
    WF_MY_HANDLE(3, 12, 4),
    ;

    private final int minW;
    private final int maxW;
    private final int minH;

    /**
     * Arguments run minW, maxW, minH; every constant passes maxW 12.
     */
    CardTypeEnum(int minW, int maxW, int minH) {
        this.minW = minW;
        this.maxW = maxW;
        this.minH = minH;
    }

    public int getMinW() {
        return this.minW;
    }

    public int getMaxW() {
        return this.maxW;
    }

    public int getMinH() {
        return this.minH;
    }
    
    /**
     * A null or unmatched string gives an empty Optional rather than an exception.
     */
    public static Optional<CardTypeEnum> of(String constant) {
        for (CardTypeEnum value : CardTypeEnum.values()) {
            if (value.toString().equalsIgnoreCase(constant)) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }
}
