/*
 * A runtime-retained annotation for types, with one required string value that can be read by
 * reflection.
 */
package site.diteng.common.my.other;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// 首页卡片所属的菜单组
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CardGroup {
    String value();
}
