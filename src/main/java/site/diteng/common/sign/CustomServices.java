/*
 * ServiceSign constants for three service names. Svr184009Template keeps its digits in the class
 * name and the key alike, and the single field of SvrImpMarqueClassify repeats the class name
 * after the dot.
 */
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

public class CustomServices {
    /**
     * Its only sign is search, so first touching this class creates just that one key.
     */
    public static class Svr184009Template {
        public static final ServiceSign search = new ServiceSign("Svr184009Template.search");
    }
    public static class SvrImpMarqueClassify {
        public static final ServiceSign iSvrImpMarqueClassify = new ServiceSign("SvrImpMarqueClassify.iSvrImpMarqueClassify");
    }
    /**
     * Nine signs under SvrModelConfig; modifyTemplate and modifyTemplateDownload are separate
     * keys, as are getGroup, groupAdd, groupModification and grouping, so each needs its own
     * field.
     */
    public static class SvrModelConfig {
        public static final ServiceSign appendTemplate = new ServiceSign("SvrModelConfig.appendTemplate");
        public static final ServiceSign deleteTemplate = new ServiceSign("SvrModelConfig.deleteTemplate");
        public static final ServiceSign getGroup = new ServiceSign("SvrModelConfig.getGroup");
        public static final ServiceSign getTemplate = new ServiceSign("SvrModelConfig.getTemplate");
        public static final ServiceSign groupAdd = new ServiceSign("SvrModelConfig.groupAdd");
        public static final ServiceSign groupModification = new ServiceSign("SvrModelConfig.groupModification");
        public static final ServiceSign grouping = new ServiceSign("SvrModelConfig.grouping");
        public static final ServiceSign modifyTemplate = new ServiceSign("SvrModelConfig.modifyTemplate");
        public static final ServiceSign modifyTemplateDownload = new ServiceSign("SvrModelConfig.modifyTemplateDownload");
    }
}
