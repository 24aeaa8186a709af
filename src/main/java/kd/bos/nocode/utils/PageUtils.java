/*
 * Turns a 1-based page number and a page size into the zero-based offset of that page's first row.
 */
package kd.bos.nocode.utils;

/**
 * 分页工具
 */
public final class PageUtils {

    private PageUtils() {
    }

    /**
     * 第 pageNo 页（从 1 开始）的起始行
     */
    public static int getStartIndex(int pageNo, int pageSize) {
        // Example: page 3 with size 20 gives 40. Page 0 or a negative page is clamped to page 1,
        // giving offset 0.
        return Math.max(pageNo - 1, 0) * pageSize;
    }
}
