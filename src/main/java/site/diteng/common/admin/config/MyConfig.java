/*
 * Reads the product settings from the server configuration on each call.
 */
package site.diteng.common.admin.config;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.ServerConfig;
import site.diteng.common.admin.other.Original;

// 产品设定（设定 app.product.name、app.external.url）
@Component
public class MyConfig {
    public record Product(String pdfSysName) {
    }

    public static Product product() {
        // Falls back to ERP when app.product.name is unset.
        return new Product(ServerConfig.get("app.product.name", "ERP"));
    }

    // 对外网址
    public String external() {
        return ServerConfig.get("app.external.url", "");
    }

    // 行业代码以 csm 开头的为制造服务版，其它为品牌商版
    public static Original getOriginal(String industry) {
        // The match ignores case, and a null industry yields OBM; for example, CSM01 yields CSM.
        return industry != null && industry.toLowerCase().startsWith("csm") ? Original.CSM : Original.OBM;
    }
}
