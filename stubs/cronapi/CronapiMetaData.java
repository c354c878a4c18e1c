package cronapi;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the host's cronapi.CronapiMetaData: marks a class or method as blocks. Kept at run
 * time, since the host reads it by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface CronapiMetaData {

    String categoryName() default "";

    String[] categoryTags() default {};

}
