/*
 * Holds per-export state that the exporting thread shares with other callers: a fixed config, a
 * progress value and a one-way cancel flag. Progress is volatile and the flag is atomic, so
 * another thread can read progress or request cancellation without locks.
 */
package kd.bos.nocode.restapi.service.util;

import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.nocode.restapi.vo.ExportConfig;

/**
 * 导出上下文类，跟随一次完整的导出，基本内容包括此次导出的配置、导出状态等
 *
 */
public class ExportContext {

    /**
     * 是否取消任务
     */
    private final AtomicBoolean taskCancelFlag = new AtomicBoolean(false);
    /**
     * 导出配置
     */
    private final ExportConfig config;

    private volatile double progress;

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public ExportConfig getConfig() {
        return config;
    }

    public ExportContext(ExportConfig config) {
        this.config = config;
    }

    public boolean isTaskCanceled() {
        return taskCancelFlag.get();
    }

    /**
     * Only the call that flips the flag from false to true returns true; later calls return false.
     */
    public boolean cancelTask() {
        return taskCancelFlag.compareAndSet(false, true);
    }


}
