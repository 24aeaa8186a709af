/*
 * Immutable wrapper for an int row number, fixed at construction.
 */
package kd.bos.nocode.restapi.service.impt;

/**
 * 校验时传递的行号
 */
public class ReferenceInteger {

    private final int value;

    public ReferenceInteger(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
