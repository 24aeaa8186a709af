/*
 * Lets callers ask a control whether it is set to hidden.
 */
package kd.bos.nocode.ext.metadata.form;

/**
 * 有显示状态（隐藏）设置的控件
 */
public interface IHasStatusControl {

    boolean isHide();
}
