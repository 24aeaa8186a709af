/*
 * Validates parsed bill packages before saving and converts cell text into stored values in place.
 * invalidBill walks the list with an iterator and hands each non-empty bill to mustInputValid,
 * which runs checkValues on the bill's data. A bill that fails, or whose check throws, is removed
 * from the list, counted as failed, and its row span is added to the logger's total rows.
 * checkValues records blank required columns per row in a shared map, maps combo display names to
 * item values, turns boolean text into a Boolean and checks flex sub-values.
 */
package kd.bos.nocode.restapi.service.impt;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class NoCodeImportHelper {

    private static Log log = LogFactory.getLog(NoCodeImportHelper.class);
    /**
     * Cell texts read as true for boolean columns; any other non-blank text becomes false.
     */
    private static Set<String> TRUE = new HashSet<>(Arrays.asList(new String[]{"是", "真", "勾选", "对"}));

    /**
     * 校验必录项
     *
     * @param billdatas 数据包
     * @param logger    导入日志
     */
    public static void invalidBill(List<ImportBillData> billdatas, ImportLogger logger) {
        // key:行号  value:列名称集合
        Map<Integer, List<String>> needInput = new HashMap<>(billdatas.size());
        Iterator<ImportBillData> it = billdatas.iterator();
        while (it.hasNext()) {
            ImportBillData bill = it.next();
            if (bill.isEmpty()) {
                continue;
            }
            try {
                // The iterator is passed down so a failing bill can be removed from billdatas
                // during the same walk.
                if (mustInputValid(logger, needInput, it, bill)) continue;
            } catch (Throwable throwable) {
                log.warn(throwable);
                if (SystemParamServiceHelper.isShowStackTrace()) {
                    logger.log(billdatas.get(0).getStartIndex(), throwable);
                } else {
                    logger.log(billdatas.get(0).getStartIndex(), "数据包校验出现异常,请查看日志分析");
                }
                // A bill whose check throws is dropped and counted exactly like one that fails
                // validation.
                it.remove();
                logger.fail();
                // The row span is inclusive: a bill on rows 5 to 7 adds 3.
                logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
            }
        }
    }

    private static boolean mustInputValid(ImportLogger logger, Map<Integer, List<String>> needInput, Iterator<ImportBillData> it, ImportBillData bill) {
        if (!checkValues(bill.getEntityMapping(), bill.getData(), needInput, logger, new ReferenceInteger(bill.getStartIndex()))) {
            // Each row entry in needInput yields one log line listing the missing column names;
            // clearing the map stops them being logged again for the next bill.
            if (!needInput.isEmpty()) {
                for (Map.Entry<Integer, List<String>> required : needInput.entrySet()) {
                    logger.log(required.getKey(), String.format("数据行存在必录项未录入：%s", String.join(",", required.getValue())));
                }
                needInput.clear();
            }
            it.remove();
            logger.fail();
            logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
            return true;
        }
        return false;
    }

    private static boolean checkValues(ImportEntityMapping mapping, JSONObject data, Map<Integer, List<String>> needInput, ImportLogger logger, ReferenceInteger index) {
        boolean isValid = true;
        // A bill without data is treated as valid.
        if (data == null) {
            return true;
        }
        Object val = null;
        for (Map.Entry<String, ImportEntityMapping.ColInfo> col : mapping.getCols().entrySet()) {
            String fieldKey = col.getKey();
            ImportEntityMapping.ColInfo colInfo = col.getValue();
            colInfo.getDisplayName();
            IDataEntityProperty prop = colInfo.getProperty();

            val = data.get(fieldKey);
            // 键存在但值为null时跳过
            if (data.containsKey(fieldKey) && val == null) {
                continue;
            }
            // An absent key also leaves val null and lands here, so an absent required column is
            // reported, while a present key holding null was skipped above.
            if (StringUtils.isBlank(val) || (val instanceof Map && ((Map<?, ?>) val).isEmpty())) {
                if (colInfo.isMustInput()) {
                    // All missing names are filed under index's value, the bill's start row,
                    // because index is not advanced in this method.
                    List<String> needInputFields = needInput.get(index.getValue());
                    if (needInputFields == null) {
                        needInput.put(index.getValue(), needInputFields = new ArrayList<>(32));
                    }
                    needInputFields.add(colInfo.getDisplayName());
                    isValid = false;
                }
                continue;
            }
            if (prop instanceof ComboProp) {
                List<ValueMapItem> items = ((ComboProp) prop).getComboItems();
                if (items == null || items.isEmpty()) {
                    continue;
                }
                // A non-String cell throws ClassCastException here, which invalidBill catches and
                // treats as a failed bill.
                List<String> cellValueSplit = Arrays.asList(((String) val).split(","));
                List<String> values = new ArrayList<>();
                boolean isMulCombo = prop instanceof MulComboProp;
                for (ValueMapItem item : items) {
                    // A multi-select collects every item whose name is among the comma-split
                    // parts; a single-select stops at the first item whose name equals the whole
                    // cell. Example: items A→1 and B→2 with cell A,B give 1,2 for a multi-select,
                    // but match nothing for a single-select.
                    if (isMulCombo ? cellValueSplit.contains(item.getName().toString()) : item.getName().toString().equals(val)) {
                        values.add(item.getValue());
                        if (!isMulCombo) {
                            break;
                        }
                    }
                }
                if (StringUtils.isNotBlank(val) && values.isEmpty()) {
                    logger.log(index.getValue(), prop.getDisplayName() + "匹配不到下拉选项：" + val);
                    isValid = false;
                }
                // The cell is replaced by the joined item values; after a failed match it becomes
                // an empty string.
                data.put(fieldKey, String.join(",", values));
            } else if (prop instanceof BooleanProp) {
                // For example 是 becomes true, and 否 becomes false.
                data.put(fieldKey, TRUE.contains(((String) val).toLowerCase()));
            } else if (prop instanceof FlexProp && val instanceof Map) {
                Map<String, Object> flexItem = (Map<String, Object>) val;
                for (Map.Entry<String, Object> entry : flexItem.entrySet()) {
                    Object flexValueObj = entry.getValue();
                    // An empty map for a flex entry means neither its code nor its name was given.
                    if (flexValueObj instanceof Map && ((Map<?, ?>) flexValueObj).isEmpty()) {
                        String msg = colInfo.getDisplayName() + ":\"" + entry.getKey() + "\"";
                        msg = String.format("%s的编码或名称至少填一项", msg);
                        logger.log(index.getValue(), msg);
                        isValid = false;
                    }
                }
            }
        }
        return isValid;
    }
}
