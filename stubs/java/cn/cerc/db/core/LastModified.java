// Stand-in for the outside framework cn.cerc.*: records who changed a class last.
package cn.cerc.db.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface LastModified {
    String main() default "";

    String name();

    String date();
}
