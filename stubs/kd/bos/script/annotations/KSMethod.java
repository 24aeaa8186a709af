// Stand-in for the platform's kd.bos.script.annotations.KSMethod: marks a method open to scripts.
package kd.bos.script.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface KSMethod {
}
