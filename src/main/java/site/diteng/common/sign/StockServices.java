/*
 * Holds fixed ServiceSign constants for stock and part service calls, with one nested static class
 * per service prefix. Every field is static final and carries only the string given to its
 * constructor. Callers pass these constants instead of literal keys, so the text here is what
 * every such caller sends. Most strings take the form prefix, dot, action, and the field is named
 * after the action.
 */
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

public class StockServices {
    /**
     * Eight keys, all with lower camel case actions. In each one the field name equals the text
     * after the dot.
     */
    public static class SvrMarque {
        public static final ServiceSign appendMarque = new ServiceSign("SvrMarque.appendMarque");
        public static final ServiceSign deleteMarque = new ServiceSign("SvrMarque.deleteMarque");
        public static final ServiceSign getSubItem = new ServiceSign("SvrMarque.getSubItem");
        public static final ServiceSign modifyMarque = new ServiceSign("SvrMarque.modifyMarque");
        public static final ServiceSign searchPartCode = new ServiceSign("SvrMarque.searchPartCode");
        public static final ServiceSign updateClassifyToMarque = new ServiceSign("SvrMarque.updateClassifyToMarque");
        public static final ServiceSign updateMarque = new ServiceSign("SvrMarque.updateMarque");
        public static final ServiceSign updateOption = new ServiceSign("SvrMarque.updateOption");
    }
    /**
     * The field names here are short (append, download, modify, search), while each string joins
     * the prefix and a capitalised action with no dot. The string therefore cannot be rebuilt from
     * the field name and must be copied exactly as written.
     */
    public static class SvrPartCategory {
        public static final ServiceSign append = new ServiceSign("SvrPartCategoryAppend");
        public static final ServiceSign download = new ServiceSign("SvrPartCategoryDownload");
        public static final ServiceSign modify = new ServiceSign("SvrPartCategoryModify");
        public static final ServiceSign search = new ServiceSign("SvrPartCategorySearch");
    }
    /**
     * Holds only the getGroups key. The importSaleDetailExcel key sits further down under its own
     * SvrTaskPartPackingStock prefix, not here.
     */
    public static class SvrPartPackingStock {
        public static final ServiceSign getGroups = new ServiceSign("SvrPartPackingStock.getGroups");
    }
    /**
     * Five keys, including importExcel. All use lower-case action text that matches the field
     * name.
     */
    public static class SvrPartReplace {
        public static final ServiceSign append = new ServiceSign("SvrPartReplace.append");
        public static final ServiceSign download = new ServiceSign("SvrPartReplace.download");
        public static final ServiceSign importExcel = new ServiceSign("SvrPartReplace.importExcel");
        public static final ServiceSign modify = new ServiceSign("SvrPartReplace.modify");
        public static final ServiceSign search = new ServiceSign("SvrPartReplace.search");
    }
    public static class SvrTaskPartPackingStock {
        public static final ServiceSign importSaleDetailExcel = new ServiceSign("SvrTaskPartPackingStock.importSaleDetailExcel");
    }
    /**
     * The largest group, with seventeen keys. It mixes capitalised actions (Append, SearchPart,
     * Update_Price, Update_Used) with lower-case ones, and in each case the field name matches the
     * action text exactly, so new entries should copy that spelling.
     */
    public static class TAppPartStock {
        public static final ServiceSign Append = new ServiceSign("TAppPartStock.Append");
        public static final ServiceSign SearchPart = new ServiceSign("TAppPartStock.SearchPart");
        public static final ServiceSign SearchPartArea = new ServiceSign("TAppPartStock.SearchPartArea");
        public static final ServiceSign SelectProduct = new ServiceSign("TAppPartStock.SelectProduct");
        public static final ServiceSign Update_Price = new ServiceSign("TAppPartStock.Update_Price");
        public static final ServiceSign Update_Used = new ServiceSign("TAppPartStock.Update_Used");
        public static final ServiceSign delete = new ServiceSign("TAppPartStock.delete");
        public static final ServiceSign download = new ServiceSign("TAppPartStock.download");
        public static final ServiceSign download_PartInfoForBrand = new ServiceSign("TAppPartStock.download_PartInfoForBrand");
        public static final ServiceSign getOneInfo = new ServiceSign("TAppPartStock.getOneInfo");
        public static final ServiceSign modify = new ServiceSign("TAppPartStock.modify");
        public static final ServiceSign modifyBoxInfo = new ServiceSign("TAppPartStock.modifyBoxInfo");
        public static final ServiceSign printBarCodePDF = new ServiceSign("TAppPartStock.printBarCodePDF");
        public static final ServiceSign searchPartImageTOSS = new ServiceSign("TAppPartStock.searchPartImageTOSS");
        public static final ServiceSign syncFrmPart = new ServiceSign("TAppPartStock.syncFrmPart");
        public static final ServiceSign updateAttribute = new ServiceSign("TAppPartStock.updateAttribute");
        public static final ServiceSign updatePartDefaultCW = new ServiceSign("TAppPartStock.updatePartDefaultCW");
    }
    public static class TAppStockBalance {
        public static final ServiceSign Search = new ServiceSign("TAppStockBalance.Search");
    }
    /**
     * GetReportData1 and GetReportData2 are separate keys that differ only in their trailing
     * digit.
     */
    public static class TAppStockCW {
        public static final ServiceSign GetPartCWList = new ServiceSign("TAppStockCW.GetPartCWList");
        public static final ServiceSign GetReportData1 = new ServiceSign("TAppStockCW.GetReportData1");
        public static final ServiceSign GetReportData2 = new ServiceSign("TAppStockCW.GetReportData2");
    }
    /**
     * TAppStockCWT is a different prefix from TAppStockCW above, so its three keys share none of
     * that class's constants.
     */
    public static class TAppStockCWT {
        public static final ServiceSign DeletePartCodeCompare = new ServiceSign("TAppStockCWT.DeletePartCodeCompare");
        public static final ServiceSign ModifyPartCodeCompare = new ServiceSign("TAppStockCWT.ModifyPartCodeCompare");
        public static final ServiceSign createPur = new ServiceSign("TAppStockCWT.createPur");
    }
    /**
     * Six keys. GetDetailData1 and GetDetailDataBox are capitalised while the rest are lower case,
     * each matching its string.
     */
    public static class TAppTranAB {
        public static final ServiceSign GetDetailData1 = new ServiceSign("TAppTranAB.GetDetailData1");
        public static final ServiceSign GetDetailDataBox = new ServiceSign("TAppTranAB.GetDetailDataBox");
        public static final ServiceSign append = new ServiceSign("TAppTranAB.append");
        public static final ServiceSign deleteProdayDetail = new ServiceSign("TAppTranAB.deleteProdayDetail");
        public static final ServiceSign download = new ServiceSign("TAppTranAB.download");
        public static final ServiceSign update_status = new ServiceSign("TAppTranAB.update_status");
    }
    /**
     * Only download and modify are declared for this prefix.
     */
    public static class TAppTranAE {
        public static final ServiceSign download = new ServiceSign("TAppTranAE.download");
        public static final ServiceSign modify = new ServiceSign("TAppTranAE.modify");
    }
}
