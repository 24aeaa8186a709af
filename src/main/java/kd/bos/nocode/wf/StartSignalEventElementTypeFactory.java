/*
 * Builds the property sheet for the start node of a no-code workflow: build() creates an element
 * type with id "StartSignalEvent" and fills it with fourteen properties, in the order the create
 * methods are called in setProperties. Each property has an editor map describing its input
 * widget, and some have an action map that hides other properties when a condition on this
 * property's value holds. The triggerMode action hides the bill-trigger or the timed-trigger group
 * through the shared TIME_PROPS and BILL_PROPS arrays. queryNumber hides topNumber, and fireKind
 * hides fireType, in the same way. These links work only while the strings in those arrays and
 * conditions match the names passed to setPropertyName.
 */
package kd.bos.nocode.wf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.nocode.constant.LoopTypeEnum;
import kd.bos.nocode.constant.TriggerModeEnum;
import kd.bos.nocode.constant.WfConsts;

/**
 * 无代码流程设计开始节点
 */
public class StartSignalEventElementTypeFactory {

    /**
     * Initial sizing hint for the editor, action and item maps and lists built below; it has no
     * effect on how many entries they may hold.
     */
    private static final int INITIAL_CAPACITY10 = 10;

    /**
     * Property names hidden when the trigger mode is bill-based; each entry must equal a
     * setPropertyName value below or the hide action will miss that property.
     */
    private static final String[] TIME_PROPS = new String[]{"startTime", "endTime", "loopType", "triggerTime", "queryFormId", "filter", "orderBy", "queryNumber", "topNumber"};
    /**
     * Property names hidden when the trigger mode is time-based; they are the three bill-trigger
     * properties created by the refbilltype, fireKind and fireType methods.
     */
    private static final String[] BILL_PROPS = new String[]{"formId", "fireKind", "fireType"};

    /**
     * Returns a new element type on every call, so callers never share property lists between
     * instances.
     */
    public ElementType build() {
        ElementType elementType = new ElementType();
        elementType.setId("StartSignalEvent");
        elementType.setName(new LocaleString("流程触发"));
        setProperties(elementType);
        return elementType;
    }

    /**
     * 设置属性
     */
    private void setProperties(ElementType elementType) {
        // Properties are appended to the list the element type already owns, so the order of the
        // add calls below is the order in which they are stored.
        List<Property> properties = elementType.getProperties();

        //节点名称
        Property nameProp = createNameProperty2StartNode();
        properties.add(nameProp);

        //触发方式
        Property triggerModeProp = createTriggerModeProperty2StartNode();
        properties.add(triggerModeProp);

        // 触发基础表单属性
        Property billProp = createRefbilltypeProperty2StartNode();
        properties.add(billProp);

        // 触发类型属性
        Property fireKindProp = createFireKindProperty2StartNode();
        properties.add(fireKindProp);

        // 触发范围属性
        Property fireTypeProp = createFireTypeProperty2StartNode();
        properties.add(fireTypeProp);

        //流程有效期
        Property startTimeProp = createStartTimeProperty2StartNode();
        properties.add(startTimeProp);

        //流程截止日期
        Property endTimeProp = createEndTimeProperty2StartNode();
        properties.add(endTimeProp);

        //指定周期
        Property loopTypeProp = createLoopTypeProperty2StartNode();
        properties.add(loopTypeProp);

        //触发时间
        Property triggerTimeProp = createTriggerTimeProperty2StartNode();
        properties.add(triggerTimeProp);

        //查找表单
        Property queryFormIdProp = createQueryFormIdProperty2StartNode();
        properties.add(queryFormIdProp);

        //筛选条件
        Property filterProp = createFilterProperty2StartNode();
        properties.add(filterProp);

        //排序条件
        Property orderByProp = createOrderByProperty2StartNode();
        properties.add(orderByProp);

        //查找数量
        Property queryNumberProp = createQueryNumberProp2StartNode();
        properties.add(queryNumberProp);

        //数量上限
        Property topNumberProp = createTopNumberProp2StartNode();
        properties.add(topNumberProp);
    }

    /**
     * 触发时间
     */
    private Property createTriggerTimeProperty2StartNode() {
        Property prop = new Property();
        prop.setName(new LocaleString(WfConsts.NODE_START_TRIGGER_TIME_NAME));
        prop.setPropertyName("triggerTime");

        // The "triggerTime" editor type is a dedicated widget, and the field is required, so it
        // applies only when the time trigger mode leaves it visible.
        Map<String, Object> editor = new HashMap<>(INITIAL_CAPACITY10);
        editor.put("type", "triggerTime");
        editor.put("required", true);
        editor.put("title", WfConsts.NODE_START_TRIGGER_TIME_NAME);
        editor.put("SubTitle", "（当达到此时间后，触发一条新流程）");
        prop.setEditor(editor);

        return prop;
    }

    /**
     * 数量上限
     */
    private Property createTopNumberProp2StartNode() {
        Property prop = new Property();
        prop.setName(new LocaleString("数量上限"));
        prop.setPropertyName("topNumber");

        // An integer input limited to the range 1 to 1000, with a default of 100; it can be
        // cleared, and queryNumber's action hides it when only one record is looked up.
        Map<String, Object> billEditor = new HashMap<>(INITIAL_CAPACITY10);
        billEditor.put("type", "integer");
        billEditor.put("AllowClear", true);
        billEditor.put("SubTitle", "（最多1000条）");
        billEditor.put("default", 100);
        billEditor.put("max", 1000);
        billEditor.put("min", 1);
        prop.setEditor(billEditor);
        return prop;
    }

    /**
     * 查找数量
     */
    private Property createQueryNumberProp2StartNode() {
        Property prop = new Property();
        prop.setName(new LocaleString("查找数量"));
        prop.setPropertyName("queryNumber");

        Map<String, Object> editor = new HashMap<>(INITIAL_CAPACITY10);
        editor.put("type", "tabselect");
        // Defaults to the single-record option, so on a fresh node the hide condition below is
        // already true and topNumber starts hidden.
        editor.put("default", WfConsts.QueryNumberEnum.one.getCode());

        //编辑器项目
        List<Map<String, Object>> items = new ArrayList<>(INITIAL_CAPACITY10);
        Map<String, Object> item1 = new HashMap<>(2);
        item1.put("id", WfConsts.QueryNumberEnum.one.getCode());
        item1.put("name", WfConsts.QueryNumberEnum.one.getName());
        Map<String, Object> item2 = new HashMap<>(2);
        item2.put("id", WfConsts.QueryNumberEnum.multi.getCode());
        item2.put("name", WfConsts.QueryNumberEnum.multi.getName());
        items.add(item1);
        items.add(item2);
        editor.put("items", items);
        prop.setEditor(editor);

        //修改查找数量属性时
        //隐藏 数量上限属性
        Map<String, Object> action = new HashMap<>(INITIAL_CAPACITY10);
        List<Map<String, Object>> actionItems = new ArrayList<>();
        Map<String, Object> actionItem = new HashMap<>(INITIAL_CAPACITY10);
        // The condition renders as is('queryNumber','<code of one>') and holds only while the
        // single-record option is chosen, hiding topNumber; choosing the multi option lets
        // topNumber show.
        actionItem.put("condition", String.format("is('%s','%s')", "queryNumber", WfConsts.QueryNumberEnum.one.getCode()));
        Map<String, Object> act = new HashMap<>(INITIAL_CAPACITY10);
        act.put("name", "hideproperty");
        // Names the property to hide; it must match the name set in createTopNumberProp2StartNode.
        String[] args = new String[]{"topNumber"};
        act.put("args", args);
        actionItem.put("action", act);
        actionItems.add(actionItem);
        action.put("items", actionItems);
        prop.setAction(action);
        return prop;
    }

    /**
     * 排序条件
     */
    private Property createOrderByProperty2StartNode() {
        Property prop = new Property();
        prop.setName(new LocaleString("配置排序条件"));
        prop.setPropertyName("orderBy");

        // The "source" key points the order-by editor at the queryFormId property, tying its
        // choices to the form picked there; the default is an empty list, meaning no sort.
        Map<String, Object> billEditor = new HashMap<>(INITIAL_CAPACITY10);
        billEditor.put("type", "orderby");
        billEditor.put("source", "queryFormId");
        billEditor.put("default", new ArrayList<>());
        prop.setEditor(billEditor);
        return prop;
    }

    /**
     * 筛选条件
     */
    private Property createFilterProperty2StartNode() {
        Property prop = new Property();
        prop.setName(new LocaleString("配置筛选条件"));
        prop.setPropertyName("filter");

        // Like the order-by editor, this filter editor takes its source from queryFormId; its
        // default is an empty condition list, and ShowVar is switched off.
        Map<String, Object> billEditor = new HashMap<>(INITIAL_CAPACITY10);
        billEditor.put("type", "filter");
        billEditor.put("source", "queryFormId");
        billEditor.put("default", new ArrayList<>());
        billEditor.put("ShowVar", Boolean.FALSE);
        prop.setEditor(billEditor);
        return prop;
    }

    /**
     * 查找表单
     */
    private Property createQueryFormIdProperty2StartNode() {
        Property prop = new Property();
        prop.setName(new LocaleString("查找表单"));
        prop.setPropertyName("queryFormId");
        // 基础表单
        Map<String, Object> editor = new HashMap<>(INITIAL_CAPACITY10);
        editor.put("type", "refbilltype");
        editor.put("required", true);
        editor.put("SubTitle", "（查询到的每一条记录，都会分别触发一条流程）");
        editor.put("refProp", "formId");
        prop.setEditor(editor);

        return prop;
    }

    /**
     * 指定周期
     */
    private Property createLoopTypeProperty2StartNode() {
        Property loopTypeProp = new Property();
        loopTypeProp.setName(new LocaleString(WfConsts.NODE_START_LOOP_TYPE_NAME));
        loopTypeProp.setPropertyName("loopType");
        Map<String, Object> editor = new HashMap<>(INITIAL_CAPACITY10);
        editor.put("type", "combo");
        editor.put("required", true);
        // The placeholder text is loaded through ResManager with a resource key, unlike most other
        // labels here, which are literal strings.
        editor.put("Placeholder", ResManager.loadKDString("请选择", "StartSignalEventElementTypeFactory_4", "BOS_NOCODE"));
        // The four choices are added in the order day, week, month, year, and no default is set,
        // so the required check applies until the user picks one.
        List<Map<String, Object>> items = new ArrayList<>(INITIAL_CAPACITY10);
        Map<String, Object> item1 = new HashMap<>(2);
        item1.put("id", LoopTypeEnum.DAY.getCode());
        item1.put("name", LoopTypeEnum.DAY.getName());
        Map<String, Object> item2 = new HashMap<>(2);
        item2.put("id", LoopTypeEnum.WEEK.getCode());
        item2.put("name", LoopTypeEnum.WEEK.getName());
        Map<String, Object> item3 = new HashMap<>(2);
        item3.put("id", LoopTypeEnum.MONTH.getCode());
        item3.put("name", LoopTypeEnum.MONTH.getName());
        Map<String, Object> item4 = new HashMap<>(2);
        item4.put("id", LoopTypeEnum.YEAR.getCode());
        item4.put("name", LoopTypeEnum.YEAR.getName());
        items.add(item1);
        items.add(item2);
        items.add(item3);
        items.add(item4);
        editor.put("items", items);
        loopTypeProp.setEditor(editor);

        return loopTypeProp;
    }

    /**
     * 流程有效期
     */
    private Property createStartTimeProperty2StartNode() {
        Property prop = new Property();
        prop.setName(new LocaleString(WfConsts.NODE_START_START_TIME_NAME));
        prop.setPropertyName("startTime");

        // Start and end dates use the same date-only picker; both are required yet allow clearing,
        // and the text below them says triggering runs between these dates.
        Map<String, Object> editor = new HashMap<>(INITIAL_CAPACITY10);
        editor.put("type", "DatePicker");
        editor.put("Picker", "date");
        editor.put("required", true);
        editor.put("SubTitle", "（当达到此日期后，流程开始会被触发）");
        editor.put("AllowClear", Boolean.TRUE);
        prop.setEditor(editor);
        return prop;
    }

    /**
     * 流程截止时间
     */
    private Property createEndTimeProperty2StartNode() {
        Property prop = new Property();
        prop.setName(new LocaleString(WfConsts.NODE_START_END_TIME_NAME));
        prop.setPropertyName("endTime");

        Map<String, Object> editor = new HashMap<>(INITIAL_CAPACITY10);
        editor.put("type", "DatePicker");
        editor.put("Picker", "date");
        editor.put("required", true);
        editor.put("SubTitle", "（当达到此日期后，流程不再会被触发）");
        editor.put("AllowClear", Boolean.TRUE);
        prop.setEditor(editor);
        return prop;
    }

    /**
     * 触发方式
     */
    private Property createTriggerModeProperty2StartNode() {
        Property prop = new Property();
        prop.setName(new LocaleString(WfConsts.NODE_START_TRIGGERMODE_NAME));
        prop.setPropertyName("triggerMode");

        Map<String, Object> editor = new HashMap<>(INITIAL_CAPACITY10);
        editor.put("type", "tabselect");
        // Defaults to the bill trigger mode, so on a fresh node the second action item below is in
        // force and the time-trigger properties start hidden.
        editor.put("default", TriggerModeEnum.BILL.getCode());
        editor.put("title", WfConsts.NODE_START_TRIGGERMODE_NAME);
        List<Map<String, String>> items = new ArrayList<>(2);
        Map<String, String> item1 = new HashMap<>(2);
        item1.put("id", TriggerModeEnum.BILL.getCode());
        item1.put("name", TriggerModeEnum.BILL.getName());
        items.add(item1);
        Map<String, String> item2 = new HashMap<>(2);
        item2.put("id", TriggerModeEnum.TIME.getCode());
        item2.put("name", TriggerModeEnum.TIME.getName());
        items.add(item2);
        editor.put("items", items);
        prop.setEditor(editor);

        //修改触发方式属性时
        //设置相关属性的隐藏与显示
        Map<String, Object> action = new HashMap<>(INITIAL_CAPACITY10);
        List<Map<String, Object>> actionItems = new ArrayList<>();
        Map<String, Object> actionItem = new HashMap<>(INITIAL_CAPACITY10);
        // When the mode is TIME, the three properties in BILL_PROPS are hidden.
        actionItem.put("condition", String.format("is('%s','%s')", "triggerMode", TriggerModeEnum.TIME.getCode()));
        Map<String, Object> act = new HashMap<>(INITIAL_CAPACITY10);
        act.put("name", "hideproperty");
        act.put("args", BILL_PROPS);
        actionItem.put("action", act);

        Map<String, Object> actionItem2 = new HashMap<>(INITIAL_CAPACITY10);
        // When the mode is BILL, the nine properties in TIME_PROPS are hidden, so at any moment
        // only one of the two groups is visible.
        actionItem2.put("condition", String.format("is('%s','%s')", "triggerMode", TriggerModeEnum.BILL.getCode()));
        Map<String, Object> act2 = new HashMap<>(INITIAL_CAPACITY10);
        act2.put("name", "hideproperty");
        act2.put("args", TIME_PROPS);
        actionItem2.put("action", act2);

        // The items are added TIME first and then BILL; their conditions exclude each other, so at
        // most one of them matches any given value.
        actionItems.add(actionItem);
        actionItems.add(actionItem2);
        action.put("items", actionItems);
        prop.setAction(action);
        return prop;
    }

    /**
     * 创建名称属性
     */
    private Property createNameProperty2StartNode() {
        Property nameProp = new Property();
        nameProp.setName(new LocaleString("名称"));
        nameProp.setPropertyName("name");

        // Required text of at most 50 characters that can be cleared, used as the node's display
        // name.
        Map<String, Object> billEditor = new HashMap<>(INITIAL_CAPACITY10);
        billEditor.put("type", "text");
        billEditor.put("AllowClear", true);
        billEditor.put("required", true);
        billEditor.put("length", 50);
        billEditor.put("title", "节点的名称");
        nameProp.setEditor(billEditor);
        return nameProp;
    }

    /**
     * 创建基础表单属性
     */
    private Property createRefbilltypeProperty2StartNode() {
        Property billProp = new Property();
        billProp.setName(new LocaleString("触发表单"));
        billProp.setPropertyName("formId");


        // Required picker for the form whose events start the flow; refProp links it to
        // queryFormId.
        Map<String, Object> billEditor = new HashMap<>(INITIAL_CAPACITY10);
        billEditor.put("type", "refbilltype");
        billEditor.put("required", true);
        billEditor.put("title", "选择触发流程的表单");
        billEditor.put("placeholder", "请选择");
        billEditor.put("refProp", "queryFormId");
        billProp.setEditor(billEditor);

        return billProp;
    }

    /**
     * 创建触发类型属性
     */
    private Property createFireKindProperty2StartNode() {
        Property fireKindProp = new Property();
        fireKindProp.setName(new LocaleString("触发类型"));
        fireKindProp.setPropertyName("fireKind");

        Map<String, Object> editor = new HashMap<>(INITIAL_CAPACITY10);
        editor.put("type", "mcombo");
        editor.put("required", true);
        editor.put("title", "选择触发流程的动作类型");

        List<Map<String, Object>> items = new ArrayList<>();
        // Each choice map holds an id and a name, and the second choice also holds a disabled
        // flag.
        Map<String, Object> item1 = new HashMap<>(1);
        item1.put("id", "billSubmit");
        item1.put("name", "表单提交触发");
        items.add(item1);

        Map<String, Object> item2 = new HashMap<>(1);
        item2.put("id", "bizOperate");
        // The business-operation choice is flagged disabled, so it is listed but cannot be picked.
        item2.put("name", "业务操作触发");
        //屏蔽业务操作选项
        item2.put("disabled", true);
        items.add(item2);
        editor.put("items", items);
        // 添加默认值
        editor.put("default", "billSubmit,bizOperate");

        fireKindProp.setEditor(editor);

        //修改触发类型时,设置相关属性的隐藏与显示
        Map<String, Object> action = new HashMap<>(INITIAL_CAPACITY10);
        List<Map<String, Object>> actionItems = new ArrayList<>();
        Map<String, Object> actionItem = new HashMap<>(INITIAL_CAPACITY10);
        // fireType is hidden unless fireKind holds exactly both ids, in either order; for example
        // "billSubmit" alone hides fireType, while the default "billSubmit,bizOperate" keeps it
        // visible.
        actionItem.put("condition", "!has('fireKind',['billSubmit,bizOperate','bizOperate,billSubmit'])");

        Map<String, Object> act = new HashMap<>(INITIAL_CAPACITY10);
        act.put("name", "hideproperty");
        String[] args = new String[]{"fireType"};
        act.put("args", args);
        actionItem.put("action", act);
        actionItems.add(actionItem);

        action.put("items", actionItems);
        fireKindProp.setAction(action);

        return fireKindProp;
    }

    /**
     * 创建触发范围属性
     */
    private Property createFireTypeProperty2StartNode() {
        Property fireTypeProp = new Property();
        fireTypeProp.setName(new LocaleString( "触发范围"));
        fireTypeProp.setPropertyName("fireType");

        Map<String, Object> fireTypeEditor = new HashMap<>(INITIAL_CAPACITY10);
        fireTypeEditor.put("type", "tabselect");

        // Three mutually exclusive choices: new submissions, edits, or both. The default is
        // newSubmit, and the field is required.
        List<Map<String, String>> items = new ArrayList<>();
        Map<String, String> item1 = new HashMap<>(1);
        item1.put("id", "newSubmit");
        item1.put("name", "表单提交");
        items.add(item1);

        Map<String, String> item2 = new HashMap<>(1);
        item2.put("id", "editSubmit");
        item2.put("name", "表单编辑");
        items.add(item2);

        Map<String, String> item3 = new HashMap<>(1);
        item3.put("id", "newAndEditSubmit");
        item3.put("name", "表单提交与编辑");
        items.add(item3);

        fireTypeEditor.put("items", items);
        fireTypeEditor.put("default", "newSubmit");
        fireTypeEditor.put("title", "选择触发流程的具体方式");
        fireTypeEditor.put("required", true);
        fireTypeProp.setEditor(fireTypeEditor);

        return fireTypeProp;
    }
}
