// Stand-in for the outside framework cn.cerc.*: application settings bean.
package cn.cerc.db.core;

public interface IAppConfig {
    String getDefaultPage();
}
