// Stand-in for the platform SDK's kd.sdk.annotation.SdkPublic: marks a public SDK type.
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface SdkPublic {
}
