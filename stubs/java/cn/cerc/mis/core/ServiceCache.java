// Stand-in for the outside framework cn.cerc.*: caches a service method's result in Redis for expire seconds.
package cn.cerc.mis.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface ServiceCache {
    int expire() default 3600;

    ServiceCacheLevel level() default ServiceCacheLevel.corp;
}
