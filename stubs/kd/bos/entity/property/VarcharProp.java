// Stand-in for the platform's kd.bos.entity.property.VarcharProp: a text field that can be a primary key.
package kd.bos.entity.property;

public class VarcharProp extends PKFieldProp {

    @Override
    public String getColumnType() {
        return "varchar(255)";
    }
}
