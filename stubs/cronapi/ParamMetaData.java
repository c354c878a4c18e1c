package cronapi;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the host's cronapi.ParamMetaData: marks a parameter, kept for the host's reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ParamMetaData {

    String blockType() default "";

}
