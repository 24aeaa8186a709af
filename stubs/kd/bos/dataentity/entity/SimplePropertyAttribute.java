// Stand-in for the platform's kd.bos.dataentity.entity.SimplePropertyAttribute: marks a getter as a simple property (alias = column).
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SimplePropertyAttribute {

    String alias() default "";

    boolean isPrimaryKey() default false;
}
