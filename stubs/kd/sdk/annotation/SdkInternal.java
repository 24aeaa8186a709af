// Stand-in for the platform's kd.sdk.annotation.SdkInternal: marks a member kept out of the public SDK.
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface SdkInternal {
}
