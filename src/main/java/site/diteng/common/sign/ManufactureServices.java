/*
 * ServiceSign constants for TAppMakePlan and TAppTranBA, two signs each, with field names copied
 * from the key text after the dot.
 */
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

public class ManufactureServices {
    public static class TAppMakePlan {
        public static final ServiceSign deleteMakeList = new ServiceSign("TAppMakePlan.deleteMakeList");
        public static final ServiceSign updateReqNum = new ServiceSign("TAppMakePlan.updateReqNum");
    }
    public static class TAppTranBA {
        public static final ServiceSign createByWorkPlan = new ServiceSign("TAppTranBA.createByWorkPlan");
        /**
         * update_status keeps its underscore in both the key and the field.
         */
        public static final ServiceSign update_status = new ServiceSign("TAppTranBA.update_status");
    }
}
