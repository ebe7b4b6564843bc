// Stand-in for the outside framework cn.cerc.*: the application settings bean (home page from app.home).
package cn.cerc.db.core;

import org.springframework.stereotype.Component;

@Component
public class AppConfigDefault implements IAppConfig {
    @Override
    public String getDefaultPage() {
        return ServerConfig.get("app.home", "Pdm");
    }
}
