// Stand-in for the platform's kd.bos.form.operate.webapi.EntyRowMatchStyle: how imported entry rows find stored rows.
package kd.bos.form.operate.webapi;

public enum EntyRowMatchStyle {
    /** by the row's id */
    PrimaryKey,
    /** by position */
    Index
}
