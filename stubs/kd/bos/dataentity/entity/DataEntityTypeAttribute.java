// Stand-in for the platform's kd.bos.dataentity.entity.DataEntityTypeAttribute: the table of a Java class's data entities.
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DataEntityTypeAttribute {

    String tableName() default "";

    String dbRouteKey() default "sys";
}
