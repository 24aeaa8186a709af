package kd.bos.nocode.ext.metadata.entity;

import kd.bos.entity.EntryType;
import kd.bos.metadata.entity.EntryEntity;

/**
 * 无代码表单的分录（子表单）实体
 */
public class NoCodeEntryEntity extends EntryEntity<EntryType> {
}
