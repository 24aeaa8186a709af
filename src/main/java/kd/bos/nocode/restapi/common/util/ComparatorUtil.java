/*
 * Normalizes select field lists: each item may hold several comma-separated names, and they are
 * flattened into one ordered set without blanks or repeats; for example ["a, b", "b", null, " ,c"]
 * yields [a, b, c].
 */
package kd.bos.nocode.restapi.common.util;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 查询字段（select）整理。
 */
public final class ComparatorUtil {

    private ComparatorUtil() {
    }

    /**
     * 重组 select 字段：拆开逗号分隔的项、去掉空白和空项、去重并保持顺序，返回新的可修改集合
     */
    public static Set<String> getSelect(Collection<String> select) {
        Set<String> result = new LinkedHashSet<>();
        // A null input gives an empty, modifiable set rather than null.
        if (select == null) {
            return result;
        }
        for (String item : select) {
            if (item == null) {
                continue;
            }
            for (String field : item.split(",")) {
                String trimmed = field.trim();
                if (!trimmed.isEmpty()) {
                    result.add(trimmed);
                }
            }
        }
        return result;
    }
}
