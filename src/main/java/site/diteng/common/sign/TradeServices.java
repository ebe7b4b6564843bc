/*
 * Holds fixed ServiceSign constants for trade and workflow service calls, grouped by the prefix
 * before the dot in each key. Each nested static class acts as a namespace of static final fields.
 * Each field's value is built only from the string it is given, and the field is named after the
 * text after the dot.
 */
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

public class TradeServices {
    /**
     * Three keys, all lower camel case, with field names equal to their action text.
     */
    public static class SvrMyWorkFlow {
        public static final ServiceSign check = new ServiceSign("SvrMyWorkFlow.check");
        public static final ServiceSign download = new ServiceSign("SvrMyWorkFlow.download");
        public static final ServiceSign getAuditRecord = new ServiceSign("SvrMyWorkFlow.getAuditRecord");
    }
    /**
     * SvrTranFA, SvrTranUA and TAppODToBOMDA each hold one key. update_status in SvrTranUA shares
     * its action text with keys in other classes, but the prefix keeps each full string distinct.
     */
    public static class SvrTranFA {
        public static final ServiceSign clearObj = new ServiceSign("SvrTranFA.clearObj");
    }
    public static class SvrTranUA {
        public static final ServiceSign update_status = new ServiceSign("SvrTranUA.update_status");
    }
    public static class TAppODToBOMDA {
        public static final ServiceSign getBalanceNumDetail = new ServiceSign("TAppODToBOMDA.getBalanceNumDetail");
    }
    /**
     * Search_Super_BC_Detiles is kept letter for letter as in its string. Changing only the field
     * name would not alter the key.
     */
    public static class TAppTranBC {
        public static final ServiceSign Search_Super_BC_Detiles = new ServiceSign("TAppTranBC.Search_Super_BC_Detiles");
        public static final ServiceSign searchSaleLog = new ServiceSign("TAppTranBC.searchSaleLog");
    }
    /**
     * update_status_1 is its own key, distinct from the update_status keys in TAppTranBG and
     * TAppTranDA.
     */
    public static class TAppTranBE {
        public static final ServiceSign append = new ServiceSign("TAppTranBE.append");
        public static final ServiceSign download = new ServiceSign("TAppTranBE.download");
        public static final ServiceSign modify = new ServiceSign("TAppTranBE.modify");
        public static final ServiceSign update_status_1 = new ServiceSign("TAppTranBE.update_status_1");
    }
    public static class TAppTranBG {
        public static final ServiceSign append = new ServiceSign("TAppTranBG.append");
        public static final ServiceSign getDetailData1 = new ServiceSign("TAppTranBG.getDetailData1");
        public static final ServiceSign modify = new ServiceSign("TAppTranBG.modify");
        public static final ServiceSign update_status = new ServiceSign("TAppTranBG.update_status");
    }
    /**
     * Ten keys, the largest group in this file. Capitalised actions such as AppendShopingCar and
     * lower-case ones such as update_finish are copied letter for letter into the field names.
     */
    public static class TAppTranDA {
        public static final ServiceSign AppendShopingCar = new ServiceSign("TAppTranDA.AppendShopingCar");
        public static final ServiceSign GetDetailData = new ServiceSign("TAppTranDA.GetDetailData");
        public static final ServiceSign GetDetailDataList = new ServiceSign("TAppTranDA.GetDetailDataList");
        public static final ServiceSign SelectProduct = new ServiceSign("TAppTranDA.SelectProduct");
        public static final ServiceSign append = new ServiceSign("TAppTranDA.append");
        public static final ServiceSign download = new ServiceSign("TAppTranDA.download");
        public static final ServiceSign getLotNoDetailData = new ServiceSign("TAppTranDA.getLotNoDetailData");
        public static final ServiceSign modify = new ServiceSign("TAppTranDA.modify");
        public static final ServiceSign update_finish = new ServiceSign("TAppTranDA.update_finish");
        public static final ServiceSign update_status = new ServiceSign("TAppTranDA.update_status");
    }
    public static class TAppTranOD {
        public static final ServiceSign SelectProduct = new ServiceSign("TAppTranOD.SelectProduct");
        public static final ServiceSign download = new ServiceSign("TAppTranOD.download");
        public static final ServiceSign modify = new ServiceSign("TAppTranOD.modify");
    }
}
