// Stand-in for the outside framework cn.cerc.*: marks an entity as strict (false: unknown fields allowed).
package cn.cerc.db.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Strict {
    boolean value() default true;
}
