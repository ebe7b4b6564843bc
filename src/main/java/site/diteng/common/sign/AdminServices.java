/*
 * Groups ServiceSign constants by service name: each nested class holds the signs whose key begins
 * with its own name, and each field is named after the key text following the dot. A nested class
 * is initialized on first access, so its signs are created only when one of them is first read,
 * and every caller then shares those instances.
 */
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

public class AdminServices {
    public static class SvrCollector {
        public static final ServiceSign append = new ServiceSign("SvrCollector.append");
        public static final ServiceSign deleteDetail = new ServiceSign("SvrCollector.deleteDetail");
        public static final ServiceSign deleteProject = new ServiceSign("SvrCollector.deleteProject");
        public static final ServiceSign importProject = new ServiceSign("SvrCollector.importProject");
        public static final ServiceSign search = new ServiceSign("SvrCollector.search");
        public static final ServiceSign searchCollectorDetail = new ServiceSign("SvrCollector.searchCollectorDetail");
        public static final ServiceSign searchCollectorProject = new ServiceSign("SvrCollector.searchCollectorProject");
    }
    public static class SvrLinkShop {
        public static final ServiceSign download = new ServiceSign("SvrLinkShop.download");
        public static final ServiceSign search = new ServiceSign("SvrLinkShop.search");
    }
    /**
     * Holds a single sign, so touching TAppTBOptions creates only the workflowEnabled key.
     */
    public static class TAppTBOptions {
        public static final ServiceSign workflowEnabled = new ServiceSign("TAppTBOptions.workflowEnabled");
    }
    /**
     * Both keys share the TAppTaskVineLink prefix, and syncCWCode keeps the exact letter case of
     * its key.
     */
    public static class TAppTaskVineLink {
        public static final ServiceSign generalizePart = new ServiceSign("TAppTaskVineLink.generalizePart");
        public static final ServiceSign syncCWCode = new ServiceSign("TAppTaskVineLink.syncCWCode");
    }
}
