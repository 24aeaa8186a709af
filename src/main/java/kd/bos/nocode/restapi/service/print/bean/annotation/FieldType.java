/*
 * Field marker read at run time through reflection, with a kind taken from Type and an optional
 * target class.
 */
package kd.bos.nocode.restapi.service.print.bean.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FieldType {
	 Type type() default Type.NORMAL; 
	 
	 /**
	  * Falls back to Object.class when a field names no target; the beans here set it on SPECIAL
	  * and LIST fields.
	  */
	 Class<?> target() default Object.class;
	 
	 public enum Type{
		 NORMAL,
		 IGNORE,
		 LIST,
		 SPECIAL,
		 NOTNULL
	 }
}
