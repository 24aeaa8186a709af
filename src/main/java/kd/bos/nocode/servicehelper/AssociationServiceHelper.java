/*
 * Checks whether a form field takes part in an association stored in bos_nocode_association and,
 * if so, returns the field it is paired with on the other form.
 */
package kd.bos.nocode.servicehelper;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 表单关联（两个表单的关联字段互相对应）
 */
public class AssociationServiceHelper {

    private static final String ENTITY = "bos_nocode_association";

    /**
     * 表单字段是否存在关联：返回 (是否存在, 对方表单的关联字段)
     */
    public static Tuple<Boolean, String> existAssociation(String formId, String fieldKey) {
        // The form can sit on either side of an association record, so the first side is searched
        // before the second, and only the first loaded record of a side is used. Example: a record
        // pairing formA.f1 with formB.f2 gives (true, "f2") for (formA, f1) and (true, "f1") for
        // (formB, f2); with no match the result is (false, null).
        String selects = "id,first_formid,first_form_ref_fieldkey,second_formid,second_form_ref_fieldkey";
        QFilter first = new QFilter("first_formid", "=", formId).and(new QFilter("first_form_ref_fieldkey", "=", fieldKey));
        for (DynamicObject d : BusinessDataServiceHelper.load(ENTITY, selects, new QFilter[]{first})) {
            return new Tuple<>(true, d.getString("second_form_ref_fieldkey"));
        }
        QFilter second = new QFilter("second_formid", "=", formId).and(new QFilter("second_form_ref_fieldkey", "=", fieldKey));
        for (DynamicObject d : BusinessDataServiceHelper.load(ENTITY, selects, new QFilter[]{second})) {
            return new Tuple<>(true, d.getString("first_form_ref_fieldkey"));
        }
        return new Tuple<>(false, null);
    }
}
