/*
 * Spring prototype bean of Shopping, so each lookup gets its own instance with no added behavior.
 */
package site.diteng.common.admin.other.mall;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class ShoppingImpl extends Shopping {
}
