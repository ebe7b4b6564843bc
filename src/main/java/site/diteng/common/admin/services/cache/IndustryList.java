/*
 * Looks up industry names by code in the s_industry system table. Each stream() call runs a
 * full-table query through SysQuery, so every getName lookup costs one query; nothing is kept
 * between calls.
 */
package site.diteng.common.admin.services.cache;

import java.util.stream.Stream;

import org.springframework.stereotype.Component;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

// 行业清单（s_industry）
@Component
public class IndustryList {
    public Stream<Industry> stream() {
        return SysQuery.list(Industry.class, "s_industry", null, null).stream();
    }

    /**
     * Returns the first matching name, or an empty string when no row has the code. A null code
     * also gives an empty string, because equals(null) is false for every stored code.
     */
    public String getName(String code) {
        return stream().filter(item -> item.getCode_().equals(code)).map(Industry::getName_).findFirst().orElse("");
    }

    @Entity
    @Table(name = "s_industry")
    public static class Industry {
        @Column(name = "行业代码", length = 10)
        private String Code_;
        @Column(name = "行业名称", length = 50)
        private String Name_;

        public String getCode_() {
            return Code_;
        }

        public String getName_() {
            return Name_;
        }
    }
}
