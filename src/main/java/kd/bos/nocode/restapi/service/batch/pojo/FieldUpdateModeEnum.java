/*
 * Enum of the three update modes that a PendingField carries in its updateMode field.
 */
package kd.bos.nocode.restapi.service.batch.pojo;

public enum FieldUpdateModeEnum {
    add,
    update,
    replace
}
