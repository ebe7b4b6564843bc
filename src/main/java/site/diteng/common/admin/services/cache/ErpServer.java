/*
 * Holds a target corp number and an optional token, and target builds a proxy for a service
 * interface through RemoteProxy, with this object passed as the server.
 */
package site.diteng.common.admin.services.cache;

import cn.cerc.mis.client.RemoteProxy;

// 本程序其它帐套的接口入口：调用在本机以目标帐套身份执行
public class ErpServer {
    private final String corpNo;
    private String targetToken;

    public ErpServer(String corpNo) {
        this.corpNo = corpNo;
    }

    public String getCorpNo() {
        return corpNo;
    }

    public void setTargetToken(String targetToken) {
        this.targetToken = targetToken;
    }

    /**
     * Each call creates a fresh ErpServer, so the proxy it returns never carries a target token.
     */
    @SuppressWarnings("unchecked")
    public static <T> T target(Class<T> api, String corpNo) {
        return (T) new RemoteProxy().server(new ErpServer(corpNo)).target(api);
    }
}
