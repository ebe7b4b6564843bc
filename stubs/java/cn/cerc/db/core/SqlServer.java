// Stand-in for the outside framework cn.cerc.*: marks which SQL server holds an entity's table.
package cn.cerc.db.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SqlServer {
    SqlServerType type() default SqlServerType.Mysql;
}
