/*
 * A compare type as held by the filter metadata. Id, name and operator are fixed at construction;
 * className is too, since it has no setter. wfFieldType stays null until set.
 */
package kd.bos.nocode.ext.metadata.entity.filter;

/**
 * 一种比较方式：id、名称、操作符；className 非空时由该处理类构造过滤串。
 */
public class CompareType {
    private final String id;
    private final String name;
    private final String operate;
    private String className;
    private String wfFieldType;

    public CompareType(String id, String name, String operate, String className) {
        this.id = id;
        this.name = name;
        this.operate = operate;
        this.className = className;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOperate() {
        return operate;
    }

    public String getClassName() {
        return className;
    }

    public String getWfFieldType() {
        return wfFieldType;
    }

    public void setWfFieldType(String wfFieldType) {
        this.wfFieldType = wfFieldType;
    }
}
