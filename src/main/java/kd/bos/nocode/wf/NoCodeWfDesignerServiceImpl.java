/*
 * Builds the no-code workflow designer's domain model and returns it as a JSON string. Process
 * nodes from the workflow service are grouped into categories by group number, and each node
 * becomes an element type whose properties take editor, hide and action settings from the node
 * property config. Categories are sorted by a fixed sequence, then a hidden category and five
 * property groups are appended. The model is serialized to a map in the current locale, and icon
 * and background values are then overwritten from the stencil mappings in WfConsts. For the notify
 * task's notifytype property, message channels not enabled in the message center are removed from
 * the editor items.
 */
package kd.bos.nocode.wf;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.metadata.domainmodel.Category;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.metadata.domainmodel.PropertyGroup;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.workflow.api.model.NodeProperty;
import kd.bos.workflow.api.model.ProcessNode;

import org.apache.commons.collections4.CollectionUtils;

public class NoCodeWfDesignerServiceImpl implements NoCodeWfDesignerService {
    /**
     * Fallback category seq for group numbers not listed in category2Seq, so unknown groups sort
     * after the four known groups (seq 1 to 4) and before the hidden category (seq 99).
     */
    private static final int INITIAL_CAPACITY10 = 10;
    /**
     * Map keys written into each serialized element type by fixupIconBg.
     */
    private static final String ICON = "Icon";
    private static final String BG = "Bg";

    private static final Log log = LogFactory.getLog(NoCodeWfDesignerServiceImpl.class);

    @Override
    public String getWfDomainModel() {
        List<ProcessNode> nodes = NoCodeWorkflowServiceHelper.getProcessNodes("NoCodeFlow");
        // The key set of this map is what removeDisableMessageChannel matches editor item ids
        // against.
        Map<String, Object> enableMessageChannel = MessageCenterServiceHelper.getEnableChannel();
        log.debug("获取苍穹已启用的消息渠道={}", SerializationUtils.toJsonString(enableMessageChannel));
        DomainModelType wfModel = this.wrapModel(nodes, enableMessageChannel);
        List<IDataEntityType> dts = DomainModelType.getDomainModelTypeEntityTypes();
        DcJsonSerializer jser = new DcJsonSerializer(dts);
        String locale = Lang.get().getLocale().toString();
        // Set before serializeToMap so that the serialized map is produced for the request's
        // current locale.
        jser.getBinder().setLCId(locale);
        Map<String, Object> map = jser.serializeToMap(wfModel, null);

        // 修复 ICON/BG 的值
        fixupIconBg(map);

        return SerializationUtils.toJsonString(map);
    }

    // 组类别和顺序的对应关系
    private final static Map<String, Integer> category2Seq = new HashMap<>(4);

    static {
        // Known groups sort in this order; for example, a node whose group number is taskCategory
        // gets seq 2, while any unlisted group gets 10.
        category2Seq.put("billCategory", 1);
        category2Seq.put("taskCategory", 2);
        category2Seq.put("switchCategory", 3);
        category2Seq.put("sysCategory", 4);
    }

    /**
     * Categories are looked up case-insensitively by group number with a linear scan, so nodes
     * whose group numbers differ only in case share the first category created, and that category
     * keeps the first node's group name; element types keep node order within each category.
     */
    private DomainModelType wrapModel(List<ProcessNode> nodes, Map<String, Object> enableMessageChannel) {
        DomainModelType mt = new DomainModelType();
        mt.setId("NoCodeWfModel");
        mt.setName(new LocaleString("无代码流程模型"));
        for (ProcessNode node : nodes) {
            Optional<Category> first =
                    mt.getCategories().stream().filter(c -> c.getId().equalsIgnoreCase(node.getGroupNumber())).findFirst();
            Category category;
            if (first.isPresent()) {
                category = first.get();
            } else {
                category = new Category();
                category.setId(node.getGroupNumber());
                category.setName(new LocaleString(node.getGroupName()));
                // This lookup is case-sensitive, unlike the category match above, so a group
                // number of billcategory gets seq 10 rather than 1.
                category.setSeq(category2Seq.getOrDefault(node.getGroupNumber(), INITIAL_CAPACITY10));
                mt.getCategories().add(category);
            }

            ElementType elementType = new ElementType();
            elementType.setId(node.getNumber());
            elementType.setName(new LocaleString(node.getName()));

            for (NodeProperty property : node.getProperties()) {
                Property prop = this.wrapProperty(node, property, enableMessageChannel);
                elementType.getProperties().add(prop);
            }

            // Sorting happens once, after every node has been placed, so categories are built in
            // node order and only reordered afterwards.
            category.getElementTypes().add(elementType);
        }

        // 组根据seq排序
        mt.getCategories().sort(Comparator.comparingInt(Category::getSeq));

        // 添加不可见的元素类别
        mt.getCategories().add(this.addHideCategory());

        // The hidden category is appended after the sort, so it stays last in the list.
        mt.getPropertyGroups().addAll(createPropertyGroups());

        return mt;
    }

    /**
     * Returns five groups in request, response, response-result, API test and auth order, with ids
     * 80 to 84 and seq values 10 to 50 rising in that same order.
     */
    private Collection<? extends PropertyGroup> createPropertyGroups() {
        List<PropertyGroup> propertyGroups = new ArrayList<>(8);
        propertyGroups.add(this.createRequestSettingGroup());
        propertyGroups.add(this.createResponseSettingGroup());
        propertyGroups.add(this.createTimeoutSettingGroup());
        propertyGroups.add(this.createApiTestGroup());
        propertyGroups.add(this.createAuthGroup());
        return propertyGroups;
    }

    private PropertyGroup createAuthGroup() {
        PropertyGroup propertyGroup = new PropertyGroup();
        propertyGroup.setId("84");
        propertyGroup.setKey("NCPG_authSetting");
        propertyGroup.setName(new LocaleString("认证设置"));
        propertyGroup.setSeq(50);

        return propertyGroup;
    }

    private PropertyGroup createApiTestGroup() {
        PropertyGroup propertyGroup = new PropertyGroup();
        propertyGroup.setId("83");
        propertyGroup.setKey("NCPG_ApiTest");
        propertyGroup.setName(new LocaleString("测试API"));
        propertyGroup.setSeq(40);

        return propertyGroup;
    }

    /**
     * Builds the response-result group (key NCPG_responseResultSetting, seq 30), which is third in
     * the list.
     */
    private PropertyGroup createTimeoutSettingGroup() {
        PropertyGroup propertyGroup = new PropertyGroup();
        propertyGroup.setId("82");
        propertyGroup.setKey("NCPG_responseResultSetting");
        propertyGroup.setName(new LocaleString("响应设置"));
        propertyGroup.setSeq(30);

        return propertyGroup;
    }

    private PropertyGroup createResponseSettingGroup() {
        PropertyGroup propertyGroup = new PropertyGroup();
        propertyGroup.setId("81");
        propertyGroup.setKey("NCPG_responseSetting");
        propertyGroup.setName(new LocaleString("返回设置"));
        propertyGroup.setSeq(20);

        return propertyGroup;
    }

    private PropertyGroup createRequestSettingGroup() {
        PropertyGroup propertyGroup = new PropertyGroup();
        propertyGroup.setId("80");
        propertyGroup.setKey("NCPG_requestSetting");
        propertyGroup.setName(new LocaleString("请求设置"));
        propertyGroup.setSeq(10);
        return propertyGroup;
    }

    /**
     * Config keys are matched case-insensitively, and each one is used only when its value is a
     * Map; other keys and non-map values are ignored, and a null config leaves only the name,
     * display name and group id set.
     */
    private Property wrapProperty(ProcessNode node, NodeProperty property, Map<String, Object> enableMessageChannel) {
        Property prop = new Property();
        prop.setPropertyName(property.getNumber());
        prop.setName(new LocaleString(property.getName()));
        prop.setGroupId(property.getGroupNumber());

        if (property.getConfig() != null) {
            for (String k : property.getConfig().keySet()) {
                if (k.equalsIgnoreCase("Editor") && property.getConfig().get(k) instanceof Map) {
                    @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) property.getConfig().get(k);
                    prop.setEditor(map);

                    // 注意，消息模板属性，要去除无效的消息渠道
                    // 判断是消息模板属性，则删除没有启用的消息渠道
                    if ("NoCodeNotifyTask".equalsIgnoreCase(node.getNumber())
                            && "notifytype".equalsIgnoreCase(prop.getPropertyName())
                    ) {
                        // This prunes the config's editor map in place, after it has been passed
                        // to setEditor.
                        this.removeDisableMessageChannel(enableMessageChannel, map);
                    }

                } else if (k.equalsIgnoreCase("Hide") && property.getConfig().get(k) instanceof Map) {
                    @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) property.getConfig().get(k);
                    prop.setHide(map);

                } else if (k.equalsIgnoreCase("Action") && property.getConfig().get(k) instanceof Map) {
                    @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) property.getConfig().get(k);
                    prop.setAction(map);
                }
            }
        }

        return prop;
    }

    /**
     * 注意，消息模板属性，要去除无效的消息渠道
     */
    private void removeDisableMessageChannel(Map<String, Object> enableMessageChannel, Map<String, Object> map) {
        // A missing or empty items list returns early and leaves the editor untouched.
        JSONArray items = (JSONArray) map.get("items");
        if (CollectionUtils.isEmpty(items)) {
            return;
        }

        Set<String> enableChannelSet = enableMessageChannel.keySet();
        items.removeIf(e -> {
            JSONObject item = (JSONObject) e;
            String channel = item.getString("id");
            // An item is kept if its id matches the MC channel's number (case-insensitive) or is
            // an exact key of the enabled-channel map; for example, with only sms enabled, the
            // items sms, email and MC keep sms and MC and drop email.
            return !MessageChannels.MC.getNumber().equalsIgnoreCase(channel) && !enableChannelSet.contains(channel);
        });
    }

    /**
     * 添加隐藏分组
     */
    private Category addHideCategory() {
        // The category is invisible and has seq 99, and it holds only the start signal event
        // element type built by its factory.
        Category hideCate = new Category();
        hideCate.setId("CategoryNoCodeHide");
        hideCate.setName(new LocaleString("不可见元素"));
        hideCate.setVisible(false);
        hideCate.setSeq(99);

        ElementType startSignalEventElementType = this.createStartSignalEventElementType();
        hideCate.getElementTypes().add(startSignalEventElementType);
        return hideCate;
    }

    private ElementType createStartSignalEventElementType() {
        return new StartSignalEventElementTypeFactory().build();
    }

    /**
     * 修复 ICON\BG 的值
     */
    @SuppressWarnings("unchecked")
    private void fixupIconBg(Map<String, Object> map) {
        // Walks the serialized map through its Categories, ElementTypes and Id keys, which
        // includes the hidden category appended last.
        List<Map> categories = (List<Map>) map.get("Categories");
        for (Map category : categories) {
            List<Map> elementTypes = (List<Map>) category.get("ElementTypes");
            for (Map elementType : elementTypes) {
                String elId = (String) elementType.get("Id");
                // The containsKey checks mean an element type without a mapping keeps its
                // serialized value and is not overwritten with null.
                if (WfConsts.MAPPING_STENCIL_ICON.containsKey(elId)) {
                    elementType.put(ICON, WfConsts.MAPPING_STENCIL_ICON.get(elId));
                }
                if (WfConsts.MAPPING_STENCIL_BG.containsKey(elId)) {
                    elementType.put(BG, WfConsts.MAPPING_STENCIL_BG.get(elId));
                }
            }
        }
    }
}
