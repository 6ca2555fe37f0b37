package jp.dorravel.framework.maidengine.util.log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention is required because AppLog reads it with isAnnotationPresent.
 */
@Retention(RetentionPolicy.RUNTIME) // Make this annotation accessible at runtime via reflection.
@Target({ElementType.TYPE})
public @interface LogChannel {

    // The default 0 matches no channel bit, so annotating without a channel still suppresses logs.
    int channel() default 0;
}
