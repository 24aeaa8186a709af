/*
 * Provides the no-code formula function library, plus a pattern that detects date functions in an
 * expression. The pattern is case-insensitive, lets "." span newlines, and uses \b so that a name
 * such as UPDATE( does not match DATE(.
 */
package kd.bos.nocode.utils;

import java.util.regex.Pattern;

import kd.bos.entity.function.FunctionManage;

/**
 * 零代码公式函数工具
 */
public final class FuncUtil {

    /** 表达式中含日期函数（日期字段值需包成 DATE('...')） */
    public static final Pattern HAS_DATE_FUNC_PATTERN = Pattern.compile(
            "(?is).*\\b(DATE|YEAR|MONTH|DAY|DAYS|DATEDIF|WEEKDAY)\\s*\\(.*");

    private FuncUtil() {
    }

    /**
     * 零代码函数库：每次给出新的函数库，调用方可再加入本次计算用的函数（如 containsAll）
     */
    public static FunctionManage getNoCodeFuncLib() {
        // Each call makes a new instance, so functions a caller registers stay local to that
        // calculation.
        return new FunctionManage();
    }
}
