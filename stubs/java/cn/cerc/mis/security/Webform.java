// Stand-in for the outside framework cn.cerc.*: a page's menu entry: module, name, menu group.
package cn.cerc.mis.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Webform {
    String module();

    String name();

    MenuGroupEnum group();

    int id() default 0;
}
