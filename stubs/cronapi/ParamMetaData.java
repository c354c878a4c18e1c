package cronapi;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the host's cronapi.ParamMetaData: describes a block's parameter. Kept at run time,
 * since the host reads it by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ParamMetaData {

    String blockType() default "";

}
