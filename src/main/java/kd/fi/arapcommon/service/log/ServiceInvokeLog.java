/*
 * Marker annotation for methods, kept at runtime, with no elements of its own.
 */
package kd.fi.arapcommon.service.log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface ServiceInvokeLog {

}
