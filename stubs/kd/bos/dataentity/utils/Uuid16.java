// Stand-in for the platform's kd.bos.dataentity.utils.Uuid16: a short unique id.
package kd.bos.dataentity.utils;

import java.util.UUID;

public class Uuid16 {

    private final String value;

    private Uuid16(String value) {
        this.value = value;
    }

    public static Uuid16 create() {
        return new Uuid16(UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase());
    }

    @Override
    public String toString() {
        return value;
    }
}
