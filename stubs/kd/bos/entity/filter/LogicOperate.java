// Stand-in for the platform's kd.bos.entity.filter.LogicOperate.
package kd.bos.entity.filter;

public enum LogicOperate {
    AND, OR
}
