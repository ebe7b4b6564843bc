// Stand-in for the outside framework cn.cerc.*: settings from application.properties, system properties override.
package cn.cerc.db.core;

import java.io.InputStream;
import java.util.Properties;

import org.springframework.stereotype.Component;

@Component
public class ServerConfig {
    private static final Properties props = new Properties();

    static {
        try (InputStream in = ServerConfig.class.getClassLoader().getResourceAsStream("application.properties")) {
            if (in != null)
                props.load(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String get(String key, String def) {
        String v = System.getProperty(key);
        return v != null ? v : props.getProperty(key, def);
    }

    public String getProperty(String key) {
        return get(key, null);
    }

    public String getProperty(String key, String def) {
        return get(key, def);
    }

    public String getIndustry() {
        return get("app.industry", "");
    }

    public boolean isServerDevelop() {
        return Boolean.parseBoolean(get("app.server.develop", "false"));
    }

    // this host serves the master data of all corps
    public boolean isServerMaster() {
        return Boolean.parseBoolean(get("app.server.master", "true"));
    }
}
