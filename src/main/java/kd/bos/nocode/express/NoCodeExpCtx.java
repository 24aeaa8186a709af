/*
 * Contract for evaluating an expression: the expression text, a lookup for each variable by key,
 * and optional custom parameters.
 */
package kd.bos.nocode.express;

import java.util.HashMap;
import java.util.Map;

/**
 * 表达式计算环境：表达式及其变量取值
 */
public interface NoCodeExpCtx {

    String getExpression();

    Object getVarValue(String key);

    /**
     * 计算过程中的自定义参数（如已加载的单据数据）；未持有参数的环境每次给出空表
     */
    default Map<String, Object> getCustomParam() {
        // A new map each call, so anything put into it is not kept by the context.
        return new HashMap<>();
    }
}
