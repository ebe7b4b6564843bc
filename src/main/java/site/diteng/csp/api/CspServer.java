package site.diteng.csp.api;

import cn.cerc.mis.core.Application;

// 中心平台的接口入口：返回实现该接口的 bean（本机多为 stubs 中的替身，ApiCollector 由本程序的 SvrCollector 实现）
public class CspServer {
    public static <T> T target(Class<T> api) {
        return Application.getBean(api);
    }
}
