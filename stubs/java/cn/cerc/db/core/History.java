// Stand-in for the outside framework cn.cerc.*: marks entity fields whose changes are worth logging.
package cn.cerc.db.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface History {
    boolean master() default false;
}
