/*
 * Compare type as sent to the front end: only id and name, both fixed.
 */
package kd.bos.nocode.ext.metadata.entity.filter;

/**
 * 返回给前端的比较方式。
 */
public class CompareTypeDto {
    private final String id;
    private final String name;

    public CompareTypeDto(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
