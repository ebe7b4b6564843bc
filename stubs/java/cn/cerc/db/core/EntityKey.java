// Stand-in for the outside framework cn.cerc.*: an entity's lookup key fields (corpNo: first field is the handle's corp).
package cn.cerc.db.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EntityKey {
    String[] fields();

    boolean corpNo() default false;

    CacheLevelEnum cache() default CacheLevelEnum.Disabled;
}
