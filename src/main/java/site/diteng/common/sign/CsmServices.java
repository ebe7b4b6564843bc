/*
 * ServiceSign constants for ten service names, one nested class each, holding one or two signs.
 * Every key is the class name, a dot and the field name with the same letter case, so the field
 * always shows the method part of its key.
 */
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

public class CsmServices {
    /**
     * Both signs are created together the first time either SvrCsmSupInfo field is read.
     */
    public static class SvrCsmSupInfo {
        public static final ServiceSign asyncSupInfo = new ServiceSign("SvrCsmSupInfo.asyncSupInfo");
        public static final ServiceSign syncSupToOBM = new ServiceSign("SvrCsmSupInfo.syncSupToOBM");
    }
    public static class SvrEntrustCus {
        public static final ServiceSign download = new ServiceSign("SvrEntrustCus.download");
        public static final ServiceSign getCusEntrust = new ServiceSign("SvrEntrustCus.getCusEntrust");
    }
    /**
     * asyncPartInfo and checkSyncPart are separate keys, created together on the first access to
     * SvrPartStock.
     */
    public static class SvrPartStock {
        public static final ServiceSign asyncPartInfo = new ServiceSign("SvrPartStock.asyncPartInfo");
        public static final ServiceSign checkSyncPart = new ServiceSign("SvrPartStock.checkSyncPart");
    }
    /**
     * getReportData begins lower case here and in SvrTranBQ, while SvrTranIS and SvrTranIW use
     * GetReportData; code that switches between these classes must also switch the field name's
     * case.
     */
    public static class SvrTranAQ {
        public static final ServiceSign getReportData = new ServiceSign("SvrTranAQ.getReportData");
    }
    public static class SvrTranBQ {
        public static final ServiceSign getReportData = new ServiceSign("SvrTranBQ.getReportData");
    }
    public static class SvrTranCC {
        public static final ServiceSign checkCsmCCNo = new ServiceSign("SvrTranCC.checkCsmCCNo");
    }
    /**
     * callBackCsmCDNo and checkCsmCDNo are two separate keys, both carrying the CsmCDNo part
     * exactly as written.
     */
    public static class SvrTranCD {
        public static final ServiceSign callBackCsmCDNo = new ServiceSign("SvrTranCD.callBackCsmCDNo");
        public static final ServiceSign checkCsmCDNo = new ServiceSign("SvrTranCD.checkCsmCDNo");
    }
    /**
     * getDetailData1 keeps the trailing digit as part of its key, so the field name cannot drop
     * it.
     */
    public static class SvrTranIG {
        public static final ServiceSign changeTargetNo = new ServiceSign("SvrTranIG.changeTargetNo");
        public static final ServiceSign getDetailData1 = new ServiceSign("SvrTranIG.getDetailData1");
    }
    public static class SvrTranIS {
        public static final ServiceSign GetReportData = new ServiceSign("SvrTranIS.GetReportData");
        public static final ServiceSign updateTraNo = new ServiceSign("SvrTranIS.updateTraNo");
    }
    public static class SvrTranIW {
        public static final ServiceSign GetReportData = new ServiceSign("SvrTranIW.GetReportData");
    }
}
