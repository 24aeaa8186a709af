/*
 * Describes each workflow node type by a Chinese display name, a background colour and an icon
 * class name. WfConsts reads the icon and colour to fill its stencil maps.
 */
package kd.bos.nocode.constant;

/**
 * 无代码流程的节点类型：名称、背景色、图标
 */
public enum WfNodeEnum {
    /**
     * The colours are shared across nodes: Judge and Gateway use the same colour, as do Calculate,
     * UpdateBill, QueryData and NewBill.
     */
    NoCodeWfNodeStart("发起人", "#5582F3", "kdfont-faqiren"),
    NoCodeWfNodeAudit("审批", "#FF991C", "kdfont-shenpi"),
    NoCodeWfNodeUserInput("填写", "#40C079", "kdfont-tianxie"),
    NoCodeWfNodeNotify("通知", "#3BABFF", "kdfont-tongzhi"),
    NoCodeWfNodeJudge("条件分支", "#34BFBF", "kdfont-tiaojian"),
    NoCodeWfNodeGateway("分支", "#34BFBF", "kdfont-fenzhi"),
    NoCodeWfNodeCalculate("计算", "#9278F0", "kdfont-jisuan"),
    NoCodeWfNodeUpdateBill("更新数据", "#9278F0", "kdfont-gengxin"),
    NoCodeWfNodeQueryData("查找数据", "#9278F0", "kdfont-chazhao"),
    NoCodeWfNodeNewBill("新增数据", "#9278F0", "kdfont-xinzeng"),
    NoCodeWfNodeEnd("流程结束", "#A3AAB3", "kdfont-jieshu");

    private final String name;
    private final String bg;
    private final String icon;

    WfNodeEnum(String name, String bg, String icon) {
        this.name = name;
        this.bg = bg;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public String getBg() {
        return bg;
    }

    public String getIcon() {
        return icon;
    }
}
