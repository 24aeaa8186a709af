/*
 * Generates business rules from the data-fill mappings of ref-bill fields and saves them into a
 * form's runtime metadata. fixup walks each entity, keeps items that are INoCodeRefBillField with
 * a non-empty data-fill list, and hands them to doFixup. doFixup turns each field into one rule
 * via buildRule, groups the rules under one EntityBR for the entity, and merges them with rules
 * already serialized in the Rule-type meta, creating that meta if needed. It then updates the rule
 * count in the Config-type meta. Each generated rule runs TakeRefBillPropertyAction when the ref
 * field has a value, passing the field mappings as its expression.
 */
package kd.bos.nocode.metadata.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.entity.rule.BR;
import kd.bos.entity.rule.EntityBR;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormConfig;
import kd.bos.formula.FormulaEngine;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.rule.TakeValueId;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.RuntimeFormMeta;
import kd.bos.nocode.metadata.DataFillMap;
import kd.bos.nocode.metadata.INoCodeRefBillField;

public class FixupBizRuleMeta {

    /**
     * Initial capacity of the per-entity rule list.
     */
    private static final int NUMBER_OF_MAP = 10;

    private FixupBizRuleMeta() {

    }

    /**
     * 新增或变更业务规则
     *
     * @param formMetadata 单据元数据
     * @param runtimeMetas 运行时元数据项
     */
    protected static void fixup(FormMetadata formMetadata, List<RuntimeFormMeta> runtimeMetas) {
        // Null input leaves everything untouched; otherwise runtimeMetas may gain a new rule meta.
        if (formMetadata == null || runtimeMetas == null) {
            return;
        }
        EntityMetadata entityMetadata = formMetadata.getEntityMetadata();
        List<Entity<?, ?>> entitys = entityMetadata.getEntitys();
        for (Entity<?, ?> entity : entitys) {
            // doFixup runs once per entity even when this list is empty, in which case it returns
            // without changes.
            List<EntityItem<?>> refBillFields = entity.getItems().stream().
                    filter(i -> i instanceof INoCodeRefBillField && !((INoCodeRefBillField) i).getDataFill().isEmpty()).
                    collect(Collectors.toList());
            doFixup(formMetadata, refBillFields, entity, runtimeMetas);
        }
    }

    private static void doFixup(FormMetadata formMetadata, List<EntityItem<?>> refBillFields, Entity<?, ?> entity, List<RuntimeFormMeta> runtimeMetas) {
        RuntimeFormMeta configMeta = null;
        RuntimeFormMeta ruleMeta = null;
        // If several metas share a type, the last one in the list is used.
        for (RuntimeFormMeta runtimeMeta : runtimeMetas) {
            if (RuntimeMetaType.Config.getValue() == runtimeMeta.getType()) {
                configMeta = runtimeMeta;
            } else if (RuntimeMetaType.Rule.getValue() == runtimeMeta.getType()) {
                ruleMeta = runtimeMeta;
            }
        }
        List<EntityBR> entityBRs = new ArrayList<>();
        List<BR> rules = new ArrayList<>(NUMBER_OF_MAP);
        int idx = 0;
        for (EntityItem<?> refBillField : refBillFields) {
            INoCodeRefBillField refBillFld = (INoCodeRefBillField) refBillField;
            BR br = buildRule(refBillFld, entity, idx);
            if (br != null) {
                rules.add(br);
            }
        }

        // One EntityBR keyed by the entity collects all rules generated for it.
        if (!rules.isEmpty()) {
            EntityBR entityBR = new EntityBR();
            entityBR.setKey(entity.getKey());
            entityBR.setRules(rules);
            entityBRs.add(entityBR);
        }

        if (entityBRs.isEmpty()) {
            return;
        }
        //保存业务规则
        if (ruleMeta == null) {
            // With no rule meta yet, a new one keyed "_formrules" is created and appended to
            // runtimeMetas so it is kept with the others.
            ruleMeta = formMetadata.createRuntimeFormMeta();
            ruleMeta.setKey("_formrules");
            ruleMeta.setType(RuntimeMetaType.Rule.getValue());
            runtimeMetas.add(ruleMeta);
        } else if (StringUtils.isNotBlank(ruleMeta.getData())) {
            //合并原有的规则
            List<EntityBR> oldEntityBRS = SerializationUtils.fromJsonStringToList(ruleMeta.getData(), EntityBR.class);
            // Previously stored EntityBRs are appended after the new ones, and the combined list
            // is re-serialized as the meta's data.
            entityBRs.addAll(oldEntityBRS);
        }
        ruleMeta.setData(SerializationUtils.toJsonString(entityBRs));
        //变更单据配置
        if (configMeta != null && StringUtils.isNotBlank(configMeta.getData())) {
            // The config is updated only when it already has data; the count sums the rules across
            // all EntityBRs, merged ones included.
            FormConfig config = (FormConfig) ControlTypes.fromJsonStringToObj(configMeta.getData());
            //设置规则数量
            config.setRuleCount(entityBRs.stream().mapToInt(s -> s.getRules().size()).sum());
            configMeta.setData(ControlTypes.toJsonString(config));
        }
    }

    /**
     * 基础资料字段有值带出其他数据字段
     */
    private static BR buildRule(INoCodeRefBillField refBillFld, Entity<?, ?> entity, int idx) {
        BR rule = new BR();
        rule.setSource(entity.getKey());
        // For ref field key "customer" this gives "customer <> null and customer <> ''", so the
        // rule fires only when the field has a value.
        String preCondition = String.format("%s <> null and %s <> ''", refBillFld.getKey(), refBillFld.getKey());
        rule.setPreCondition(preCondition);
        rule.setPreDescription("when is not null");
        // The same RET value is also set on the action map as "ret".
        rule.setRET(249);
        rule.setDescription("rules generate by data fill of refbill");
        rule.setEnabled(true);
        rule.setSeq(idx);
        Set<String> dependencyFields = new HashSet<>();
        if (StringUtils.isNotBlank(preCondition)) {
            // Precondition variables are cut to their first dotted segment, which here leaves just
            // the ref field key as a dependency.
            String[] variables = FormulaEngine.extractVariables(preCondition);
            for (String variable : variables) {
                if (StringUtils.isNotBlank(variable)) {
                    dependencyFields.add(variable.split("\\.")[0]);
                }
            }
        }

        Map<String, Object> trueAction = new HashMap<>();
        //规则执行类
        trueAction.put("class", "kd.bos.nocode.entity.rule.TakeRefBillPropertyAction");
        trueAction.put("ret", 249);
        //动作参数
        List<TakeValueId> expression = new ArrayList<>(refBillFld.getDataFill().size());
        for (DataFillMap dataFillMap : refBillFld.getDataFill()) {
            TakeValueId takeValueId = new TakeValueId();
            takeValueId.setId(Uuid16.create().toString());
            // Source paths take the form "refField.childField", such as "customer.name", which the
            // action splits on the dot; the target is the current bill's field key.
            takeValueId.setSrcField(String.format("%s.%s", refBillFld.getKey(), dataFillMap.getRefBillFieldKey()));
            takeValueId.setTargetField(dataFillMap.getCurrBillFieldKey());
            // With onlyEmptyRow false, targets are always overwritten whenever the rule fires.
            takeValueId.setOnlyEmptyRow(false);
            expression.add(takeValueId);
        }
        trueAction.put("expression", expression);
        trueAction.put("onlyEmptyRow", false);
        for (TakeValueId item : expression) {
            if (StringUtils.isNotBlank(item.getSrcField())) {
                // Source prefixes add the ref field key again; the set keeps one copy.
                dependencyFields.add(item.getSrcField().split("\\.")[0]);
            }
        }
        // Each action and each expression entry gets its own id from Uuid16.
        trueAction.put("actionId", Uuid16.create().toString());
        trueAction.put("dependencyFields", dependencyFields);

        rule.getTrueActions().add(trueAction);
        return rule;
    }
}
