package kd.bos.nocode.ext.metadata;

import kd.bos.entity.BillEntityType;

/**
 * 无代码表单的运行时单据类型
 */
public class NoCodeBillEntityType extends BillEntityType {
}
