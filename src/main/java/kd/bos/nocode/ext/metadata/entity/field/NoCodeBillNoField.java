package kd.bos.nocode.ext.metadata.entity.field;

/**
 * 单据编号字段（minimal: only its name is used here; the field itself belongs to step 5）
 */
public class NoCodeBillNoField {
}
