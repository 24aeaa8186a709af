// Stand-in for the platform's kd.bos.entity.property.CreateDateProp: the creation time of a data entity.
package kd.bos.entity.property;

public class CreateDateProp extends DateTimeProp {

    /** A new data entity is made now. */
    @Override
    public Object getDefaultValue() {
        return new java.util.Date();
    }
}
