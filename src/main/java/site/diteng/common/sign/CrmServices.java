/*
 * ServiceSign constants for TAppCusInfo, TAppCusShareBrand and three more service names, one
 * nested class per name. Field names copy the key text after the dot, including its letter case,
 * so capitalized names such as Download sit beside lower-case ones as written.
 */
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

public class CrmServices {
    public static class TAppCusInfo {
        public static final ServiceSign AppendCusInfoByCusVineCorp = new ServiceSign("TAppCusInfo.AppendCusInfoByCusVineCorp");
        public static final ServiceSign Download = new ServiceSign("TAppCusInfo.Download");
    }
    /**
     * Five signs; the first four keys start with a capital letter and delImageUrl does not, and
     * each field mirrors its key, so a reference must use the same case.
     */
    public static class TAppCusShareBrand {
        public static final ServiceSign Delete = new ServiceSign("TAppCusShareBrand.Delete");
        public static final ServiceSign GetCusList = new ServiceSign("TAppCusShareBrand.GetCusList");
        public static final ServiceSign GetSupBrands = new ServiceSign("TAppCusShareBrand.GetSupBrands");
        public static final ServiceSign GetSupList = new ServiceSign("TAppCusShareBrand.GetSupList");
        public static final ServiceSign delImageUrl = new ServiceSign("TAppCusShareBrand.delImageUrl");
    }
    public static class TAppSupPartInfo {
        public static final ServiceSign getSupPartList = new ServiceSign("TAppSupPartInfo.getSupPartList");
    }
    public static class TAppSyncCus {
        public static final ServiceSign appendFromCus = new ServiceSign("TAppSyncCus.appendFromCus");
    }
    public static class TAppVipCard {
        public static final ServiceSign getDefaultVipCard = new ServiceSign("TAppVipCard.getDefaultVipCard");
    }
}
