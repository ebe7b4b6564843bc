/*
 * Lists the internal departments that a new company account is given, each with its fixed code.
 */
package site.diteng.common.admin.config;

import java.util.List;

import site.diteng.common.admin.other.Original;

public class StdCommon {
    // 新帐套的内部部门（代码）
    public enum InternalDeptEnum {
        总经办("D001"), 业务部("D002"), 采购部("D003"), 仓库("D004"), 财务部("D005"), 生产部("D006");

        private final String deptCode;

        InternalDeptEnum(String deptCode) {
            this.deptCode = deptCode;
        }

        public String deptCode() {
            return deptCode;
        }

        // 制造服务版不建生产部
        public static List<InternalDeptEnum> getList(Original original) {
            // Keeps declaration order. For CSM it returns the five departments other than 生产部
            // (D006); any other value, null included, returns all six.
            return List.of(values()).stream().filter(item -> original != Original.CSM || item != 生产部).toList();
        }
    }
}
