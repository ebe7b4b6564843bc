/*
 * Reads the customer lists from the server settings on every call, with no caching.
 */
package site.diteng.common.admin.config;

import java.util.List;

import cn.cerc.db.core.ServerConfig;

// 定制客户：标记类供 PluginFactory.enabled 判断（设定 plugin.<类名> 列出帐套）；名单取设定 customer.<名称>（逗号分隔）
public class CustomerList {
    public static class Customer_JiangShan {
    }

    public static class OEM_214021 {
    }

    private static List<String> list(String name) {
        // Splits the setting on commas, trims each part and drops blanks, so an unset setting
        // gives an empty list.
        return List.of(ServerConfig.get("customer." + name, "").split(",")).stream().map(String::trim)
                .filter(s -> !s.isEmpty()).toList();
    }

    public static List<String> CustomerJiangShanList() {
        return list("JiangShan");
    }

    public static List<String> CustomerWeiPaiList() {
        return list("WeiPai");
    }

    public static boolean isCustomerZheTai(String corpNo) {
        // Exact, case-sensitive match of corpNo against the ZheTai list.
        return list("ZheTai").contains(corpNo);
    }
}
