// Stand-in for the platform's kd.bos.entity.RuntimeMetaType: the kinds of runtime-metadata pieces.
package kd.bos.entity;

public enum RuntimeMetaType {
    Entity(0), Config(1), Rule(2);

    private final int value;

    RuntimeMetaType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
