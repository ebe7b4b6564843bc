// Stand-in for the outside framework cn.cerc.*: the service and key an export or print link passes on.
package cn.cerc.ui.page;

public class ExportFile {
    private final String service;
    private final String key;

    public ExportFile(String service, String key) {
        this.service = service;
        this.key = key;
    }

    public String getService() {
        return service;
    }

    public String getKey() {
        return key;
    }
}
