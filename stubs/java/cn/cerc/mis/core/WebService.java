// Stand-in for the outside framework cn.cerc.*: describes a service class (and makes it a Spring bean).
package cn.cerc.mis.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@org.springframework.stereotype.Component // a web service is a bean like any other service
public @interface WebService {
    String describe() default "";
}
