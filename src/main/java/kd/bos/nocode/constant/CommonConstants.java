/*
 * Holds shared constants and decides whether a designer element type has a no-code element class,
 * by trying to load the class reflectively from the field and form packages in turn.
 */
package kd.bos.nocode.constant;

/**
 * 公共常量
 */
public class CommonConstants {

    public static final String UNSUPPORTED_REQUEST = "请求不支持";

    private CommonConstants() {
    }

    /** 设计时元素类（字段、控件）所在的包 */
    private static final String[] ELEMENT_PACKAGES = {"kd.bos.nocode.ext.metadata.entity.field.", "kd.bos.nocode.ext.metadata.form."};

    /**
     * 领域模型里的元素类型在无代码里是否还没有实现：没有对应的元素类（"类型_后缀" 按类型判断）
     */
    public static boolean isNonImplElement(String elementTypeId) {
        // A null type id counts as not implemented.
        if (elementTypeId == null) {
            return true;
        }
        // Only the part before the first underscore is used; for example, "AbcField_x" becomes
        // "AbcField", and an id with no underscore is used whole.
        String type = elementTypeId.contains("_") ? elementTypeId.substring(0, elementTypeId.indexOf('_')) : elementTypeId;
        // The first package where the class loads means the type is implemented; if no package has
        // it, the method returns true.
        for (String pkg : ELEMENT_PACKAGES) {
            try {
                Class.forName(pkg + type);
                return false;
            } catch (ClassNotFoundException e) {
                // 试下一个包
            }
        }
        return true;
    }
}
