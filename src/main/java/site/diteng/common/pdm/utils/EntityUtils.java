/*
 * Looks up and checks the declared @Column length of an entity field.
 */
package site.diteng.common.pdm.utils;

import java.lang.reflect.Field;
import java.util.Optional;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.DataValidateException;
import jakarta.persistence.Column;

// 实体栏位长度（取 @Column.length）
public class EntityUtils {
    public static Optional<Integer> getEntityFieldLength(Class<?> clazz, String fieldName) {
        // Only fields declared on the class itself that carry @Column are checked. Names match
        // ignoring case, so code_ finds Code_. A @Column without a length gives the annotation
        // default of 255.
        for (Field field : clazz.getDeclaredFields()) {
            Column column = field.getAnnotation(Column.class);
            if (column != null && field.getName().equalsIgnoreCase(fieldName))
                return Optional.of(column.length());
        }
        return Optional.empty();
    }

    public static void validateEntityFieldLength(Class<?> clazz, String fieldName, int length)
            throws DataValidateException {
        Optional<Integer> max = getEntityFieldLength(clazz, fieldName);
        // The condition holds only when a length was found and exceeded. For PhrEntity Code_ (30),
        // a length of 31 meets it; an unknown field never does.
        DataValidateException.stopRun(String.format(Lang.as("%s 的长度不能超过 %s"), fieldName, max.orElse(0)),
                max.isPresent() && length > max.get());
    }
}
