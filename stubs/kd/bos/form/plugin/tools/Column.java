// Stand-in for the platform's kd.bos.form.plugin.tools.Column: a column of a query result (name and JDBC type).
package kd.bos.form.plugin.tools;

public class Column {

    private String name;
    private int cType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getcType() {
        return cType;
    }

    public void setcType(int cType) {
        this.cType = cType;
    }
}
