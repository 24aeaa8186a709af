package kd.bos.nocode.ext.metadata.entity;

import kd.bos.entity.BillEntityType;
import kd.bos.metadata.entity.BillEntity;

/**
 * 无代码表单的单据头实体
 */
public class NoCodeBillEntity extends BillEntity<BillEntityType> {
}
