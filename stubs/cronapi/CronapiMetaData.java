package cronapi;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the host's cronapi.CronapiMetaData: marks blocks, kept for the host's reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface CronapiMetaData {

    String categoryName() default "";

    String[] categoryTags() default {};

}
