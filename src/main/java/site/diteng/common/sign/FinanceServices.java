/*
 * ServiceSign constants for three service names, one nested class each; SvrObjOption holds two
 * signs and the other two classes one each.
 */
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

public class FinanceServices {
    public static class SvrAccountingObj {
        public static final ServiceSign append = new ServiceSign("SvrAccountingObj.append");
    }
    /**
     * ownerModify and searchSupOption are created together on the first access to SvrObjOption.
     */
    public static class SvrObjOption {
        public static final ServiceSign ownerModify = new ServiceSign("SvrObjOption.ownerModify");
        public static final ServiceSign searchSupOption = new ServiceSign("SvrObjOption.searchSupOption");
    }
    public static class TAppTranAP {
        public static final ServiceSign getAPInfo = new ServiceSign("TAppTranAP.getAPInfo");
    }
}
