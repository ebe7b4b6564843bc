/*
 * ServiceSign constants for many service names, one nested class per name, referenced as
 * PdmServices, then the class, then the field. In most entries the key is the nested class name, a
 * dot and the field name, copied with the same letter case and underscores, so the field shows the
 * method part of its key. Three SvrECNChange fields and five TAppBOM fields break this pattern
 * with keys that have no dot. A nested class creates all its signs when it is first accessed, and
 * every caller then shares them.
 */
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

public class PdmServices {
    /**
     * Three signs whose field names and keys keep the _Cus suffix; appendPart_Cus and
     * appendPart_CusBySync are separate keys, so choosing one field never reaches the other.
     */
    public static class ApiCusPart {
        public static final ServiceSign appendPart_Cus = new ServiceSign("ApiCusPart.appendPart_Cus");
        public static final ServiceSign appendPart_CusBySync = new ServiceSign("ApiCusPart.appendPart_CusBySync");
        public static final ServiceSign deletePart_Cus = new ServiceSign("ApiCusPart.deletePart_Cus");
    }
    /**
     * Two signs; search and searchVipDetail differ only in the key text after the dot.
     */
    public static class SvrAllianceVipManage {
        public static final ServiceSign search = new ServiceSign("SvrAllianceVipManage.search");
        public static final ServiceSign searchVipDetail = new ServiceSign("SvrAllianceVipManage.searchVipDetail");
    }
    /**
     * Nine signs keyed SvrAssemblyChange plus the field name. updateFlowHB here has no underscore,
     * unlike updateFlowH_B in SvrECNChange, while update_status keeps one; each key follows its
     * field exactly.
     */
    public static class SvrAssemblyChange {
        public static final ServiceSign append = new ServiceSign("SvrAssemblyChange.append");
        public static final ServiceSign appendMeterial = new ServiceSign("SvrAssemblyChange.appendMeterial");
        public static final ServiceSign deleteBody = new ServiceSign("SvrAssemblyChange.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrAssemblyChange.download");
        public static final ServiceSign save = new ServiceSign("SvrAssemblyChange.save");
        public static final ServiceSign search = new ServiceSign("SvrAssemblyChange.search");
        public static final ServiceSign searchMeterial = new ServiceSign("SvrAssemblyChange.searchMeterial");
        public static final ServiceSign updateFlowHB = new ServiceSign("SvrAssemblyChange.updateFlowHB");
        public static final ServiceSign update_status = new ServiceSign("SvrAssemblyChange.update_status");
    }
    /**
     * Six signs; serialNumber and cancelSerialNumber are distinct keys, and this class is separate
     * from SvrSearchSerialNumber further down, whose download is a key of its own.
     */
    public static class SvrBatchNumber {
        public static final ServiceSign append = new ServiceSign("SvrBatchNumber.append");
        public static final ServiceSign cancelSerialNumber = new ServiceSign("SvrBatchNumber.cancelSerialNumber");
        public static final ServiceSign delete = new ServiceSign("SvrBatchNumber.delete");
        public static final ServiceSign download = new ServiceSign("SvrBatchNumber.download");
        public static final ServiceSign scanDetail = new ServiceSign("SvrBatchNumber.scanDetail");
        public static final ServiceSign serialNumber = new ServiceSign("SvrBatchNumber.serialNumber");
    }
    /**
     * Two signs under the SvrBlankQRcode prefix, spelled with a lower-case c in both the class
     * name and the keys.
     */
    public static class SvrBlankQRcode {
        public static final ServiceSign appendBody = new ServiceSign("SvrBlankQRcode.appendBody");
        public static final ServiceSign search = new ServiceSign("SvrBlankQRcode.search");
    }
    /**
     * Five signs covering append, delete, download, modify and search, each keyed SvrClassAttr
     * plus the field name.
     */
    public static class SvrClassAttr {
        public static final ServiceSign append = new ServiceSign("SvrClassAttr.append");
        public static final ServiceSign delete = new ServiceSign("SvrClassAttr.delete");
        public static final ServiceSign download = new ServiceSign("SvrClassAttr.download");
        public static final ServiceSign modify = new ServiceSign("SvrClassAttr.modify");
        public static final ServiceSign search = new ServiceSign("SvrClassAttr.search");
    }
    /**
     * Ten signs. download and downloadCodeClass, and modify and modifyCodeClass, are pairs of
     * separate keys; getSortData and importMaterial also appear in SvrPartSpec and TAppBOM, so the
     * nested class named in a reference decides which key is used.
     */
    public static class SvrCodeClass {
        public static final ServiceSign append = new ServiceSign("SvrCodeClass.append");
        public static final ServiceSign delete = new ServiceSign("SvrCodeClass.delete");
        public static final ServiceSign download = new ServiceSign("SvrCodeClass.download");
        public static final ServiceSign downloadCodeClass = new ServiceSign("SvrCodeClass.downloadCodeClass");
        public static final ServiceSign getSortData = new ServiceSign("SvrCodeClass.getSortData");
        public static final ServiceSign importMaterial = new ServiceSign("SvrCodeClass.importMaterial");
        public static final ServiceSign modify = new ServiceSign("SvrCodeClass.modify");
        public static final ServiceSign modifyCodeClass = new ServiceSign("SvrCodeClass.modifyCodeClass");
        public static final ServiceSign search = new ServiceSign("SvrCodeClass.search");
        public static final ServiceSign updateFinal = new ServiceSign("SvrCodeClass.updateFinal");
    }
    /**
     * Twenty-one signs, the most after TAppBOM. Most keys are SvrECNChange, a dot and the field
     * name, but three are bare names with no dot, noted on their fields.
     */
    public static class SvrECNChange {
        public static final ServiceSign append = new ServiceSign("SvrECNChange.append");
        public static final ServiceSign appendMeterial = new ServiceSign("SvrECNChange.appendMeterial");
        public static final ServiceSign copyECN = new ServiceSign("SvrECNChange.copyECN");
        public static final ServiceSign copyECNSearch = new ServiceSign("SvrECNChange.copyECNSearch");
        public static final ServiceSign deleteBody = new ServiceSign("SvrECNChange.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrECNChange.download");
        public static final ServiceSign exportECNMrp = new ServiceSign("SvrECNChange.exportECNMrp");
        public static final ServiceSign getPrintData = new ServiceSign("SvrECNChange.getPrintData");
        /**
         * The key is the single name SvrECNChangeReplaceOD, not SvrECNChange.replaceOD, so the
         * field name alone does not give the key.
         */
        public static final ServiceSign replaceOD = new ServiceSign("SvrECNChangeReplaceOD");
        public static final ServiceSign save = new ServiceSign("SvrECNChange.save");
        public static final ServiceSign saveOrder = new ServiceSign("SvrECNChange.saveOrder");
        public static final ServiceSign search = new ServiceSign("SvrECNChange.search");
        /**
         * Also a dotless key, SvrECNChangeSearchBA, reached through the field searchBA.
         */
        public static final ServiceSign searchBA = new ServiceSign("SvrECNChangeSearchBA");
        public static final ServiceSign searchBOMPart = new ServiceSign("SvrECNChange.searchBOMPart");
        public static final ServiceSign searchDetail = new ServiceSign("SvrECNChange.searchDetail");
        public static final ServiceSign searchECNMrp = new ServiceSign("SvrECNChange.searchECNMrp");
        public static final ServiceSign searchMeterial = new ServiceSign("SvrECNChange.searchMeterial");
        /**
         * The third dotless key in this class; searchReplaceOD and replaceOD point to different
         * names, SvrECNChangeSearchReplaceOD and SvrECNChangeReplaceOD.
         */
        public static final ServiceSign searchReplaceOD = new ServiceSign("SvrECNChangeSearchReplaceOD");
        public static final ServiceSign selectOrder = new ServiceSign("SvrECNChange.selectOrder");
        public static final ServiceSign updateFlowH_B = new ServiceSign("SvrECNChange.updateFlowH_B");
        public static final ServiceSign update_status = new ServiceSign("SvrECNChange.update_status");
    }
    /**
     * SvrFieldDictionary and SvrImage below each hold one sign, so first touching either creates
     * just that one key.
     */
    public static class SvrFieldDictionary {
        public static final ServiceSign modify = new ServiceSign("SvrFieldDictionary.modify");
    }
    public static class SvrImage {
        public static final ServiceSign search = new ServiceSign("SvrImage.search");
    }
    /**
     * Four signs, append, download, modify and search, all prefixed SvrMaterialReplace in their
     * keys.
     */
    public static class SvrMaterialReplace {
        public static final ServiceSign append = new ServiceSign("SvrMaterialReplace.append");
        public static final ServiceSign download = new ServiceSign("SvrMaterialReplace.download");
        public static final ServiceSign modify = new ServiceSign("SvrMaterialReplace.modify");
        public static final ServiceSign search = new ServiceSign("SvrMaterialReplace.search");
    }
    /**
     * Eight signs; appendHead and appendBody are separate keys, and copy and importExcel sit
     * beside the usual append, modify and search entries.
     */
    public static class SvrPartAssembly {
        public static final ServiceSign appendBody = new ServiceSign("SvrPartAssembly.appendBody");
        public static final ServiceSign appendHead = new ServiceSign("SvrPartAssembly.appendHead");
        public static final ServiceSign copy = new ServiceSign("SvrPartAssembly.copy");
        public static final ServiceSign deleteBody = new ServiceSign("SvrPartAssembly.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrPartAssembly.download");
        public static final ServiceSign importExcel = new ServiceSign("SvrPartAssembly.importExcel");
        public static final ServiceSign modify = new ServiceSign("SvrPartAssembly.modify");
        public static final ServiceSign search = new ServiceSign("SvrPartAssembly.search");
    }
    /**
     * Four signs; importExcel shares its field name with SvrPartAssembly.importExcel but its key
     * prefix differs, so the class qualifier must stay on every reference.
     */
    public static class SvrPartAttr {
        public static final ServiceSign getPartAttrData = new ServiceSign("SvrPartAttr.getPartAttrData");
        public static final ServiceSign importExcel = new ServiceSign("SvrPartAttr.importExcel");
        public static final ServiceSign save = new ServiceSign("SvrPartAttr.save");
        public static final ServiceSign search = new ServiceSign("SvrPartAttr.search");
    }
    /**
     * Ten signs, five of them import keys ending in Excel, such as SvrPartDayTarget.importCWExcel.
     * append, delete, importBatchExcel, save, search and searchPart reappear in
     * SvrPartPeriodTarget under that class's prefix.
     */
    public static class SvrPartDayTarget {
        public static final ServiceSign append = new ServiceSign("SvrPartDayTarget.append");
        public static final ServiceSign delete = new ServiceSign("SvrPartDayTarget.delete");
        public static final ServiceSign importBackDetailExcel = new ServiceSign("SvrPartDayTarget.importBackDetailExcel");
        public static final ServiceSign importBatchExcel = new ServiceSign("SvrPartDayTarget.importBatchExcel");
        public static final ServiceSign importCWExcel = new ServiceSign("SvrPartDayTarget.importCWExcel");
        public static final ServiceSign importPartSkuExcel = new ServiceSign("SvrPartDayTarget.importPartSkuExcel");
        public static final ServiceSign importStockDetailExcel = new ServiceSign("SvrPartDayTarget.importStockDetailExcel");
        public static final ServiceSign save = new ServiceSign("SvrPartDayTarget.save");
        public static final ServiceSign search = new ServiceSign("SvrPartDayTarget.search");
        public static final ServiceSign searchPart = new ServiceSign("SvrPartDayTarget.searchPart");
    }
    /**
     * Eight signs; countPeriodPart and updateFnl have no match in SvrPartDayTarget, while the
     * other six field names are shared with it, so statically importing both classes' fields would
     * make those names ambiguous.
     */
    public static class SvrPartPeriodTarget {
        public static final ServiceSign append = new ServiceSign("SvrPartPeriodTarget.append");
        public static final ServiceSign countPeriodPart = new ServiceSign("SvrPartPeriodTarget.countPeriodPart");
        public static final ServiceSign delete = new ServiceSign("SvrPartPeriodTarget.delete");
        public static final ServiceSign importBatchExcel = new ServiceSign("SvrPartPeriodTarget.importBatchExcel");
        public static final ServiceSign save = new ServiceSign("SvrPartPeriodTarget.save");
        public static final ServiceSign search = new ServiceSign("SvrPartPeriodTarget.search");
        public static final ServiceSign searchPart = new ServiceSign("SvrPartPeriodTarget.searchPart");
        public static final ServiceSign updateFnl = new ServiceSign("SvrPartPeriodTarget.updateFnl");
    }
    /**
     * Five signs; search and searchByLotNo are separate keys, and appendHistory is the only append
     * entry in this class.
     */
    public static class SvrPartSecurity {
        public static final ServiceSign appendHistory = new ServiceSign("SvrPartSecurity.appendHistory");
        public static final ServiceSign delete = new ServiceSign("SvrPartSecurity.delete");
        public static final ServiceSign detail = new ServiceSign("SvrPartSecurity.detail");
        public static final ServiceSign search = new ServiceSign("SvrPartSecurity.search");
        public static final ServiceSign searchByLotNo = new ServiceSign("SvrPartSecurity.searchByLotNo");
    }
    /**
     * Four signs following the append, download, modify and search pattern, keyed under
     * SvrPartShopChannel.
     */
    public static class SvrPartShopChannel {
        public static final ServiceSign append = new ServiceSign("SvrPartShopChannel.append");
        public static final ServiceSign download = new ServiceSign("SvrPartShopChannel.download");
        public static final ServiceSign modify = new ServiceSign("SvrPartShopChannel.modify");
        public static final ServiceSign search = new ServiceSign("SvrPartShopChannel.search");
    }
    /**
     * Nine signs where download and downloadList, and modify and modifyList, are distinct key
     * pairs; getSortData and importMaterial repeat names also used in SvrCodeClass.
     */
    public static class SvrPartSpec {
        public static final ServiceSign append = new ServiceSign("SvrPartSpec.append");
        public static final ServiceSign delete = new ServiceSign("SvrPartSpec.delete");
        public static final ServiceSign download = new ServiceSign("SvrPartSpec.download");
        public static final ServiceSign downloadList = new ServiceSign("SvrPartSpec.downloadList");
        public static final ServiceSign getSortData = new ServiceSign("SvrPartSpec.getSortData");
        public static final ServiceSign importMaterial = new ServiceSign("SvrPartSpec.importMaterial");
        public static final ServiceSign modify = new ServiceSign("SvrPartSpec.modify");
        public static final ServiceSign modifyList = new ServiceSign("SvrPartSpec.modifyList");
        public static final ServiceSign search = new ServiceSign("SvrPartSpec.search");
    }
    /**
     * SvrPartSyncInfo, SvrProcessDetail and SvrSearchSerialNumber hold one or two signs each, all
     * following the class, dot, field key rule.
     */
    public static class SvrPartSyncInfo {
        public static final ServiceSign search = new ServiceSign("SvrPartSyncInfo.search");
    }
    public static class SvrProcessDetail {
        public static final ServiceSign download = new ServiceSign("SvrProcessDetail.download");
        public static final ServiceSign modify = new ServiceSign("SvrProcessDetail.modify");
    }
    public static class SvrSearchSerialNumber {
        public static final ServiceSign download = new ServiceSign("SvrSearchSerialNumber.download");
    }
    /**
     * Four signs; bind and cancel are keys separate from download and search under the same
     * SvrSetPartBind prefix.
     */
    public static class SvrSetPartBind {
        public static final ServiceSign bind = new ServiceSign("SvrSetPartBind.bind");
        public static final ServiceSign cancel = new ServiceSign("SvrSetPartBind.cancel");
        public static final ServiceSign download = new ServiceSign("SvrSetPartBind.download");
        public static final ServiceSign search = new ServiceSign("SvrSetPartBind.search");
    }
    /**
     * Three signs, delete, download and save, keyed under SvrSetPartPoint.
     */
    public static class SvrSetPartPoint {
        public static final ServiceSign delete = new ServiceSign("SvrSetPartPoint.delete");
        public static final ServiceSign download = new ServiceSign("SvrSetPartPoint.download");
        public static final ServiceSign save = new ServiceSign("SvrSetPartPoint.save");
    }
    /**
     * Four signs; updateFinal here and updateFinal in SvrCodeClass are different keys because
     * their prefixes differ.
     */
    public static class SvrStudentFileManage {
        public static final ServiceSign download = new ServiceSign("SvrStudentFileManage.download");
        public static final ServiceSign save = new ServiceSign("SvrStudentFileManage.save");
        public static final ServiceSign search = new ServiceSign("SvrStudentFileManage.search");
        public static final ServiceSign updateFinal = new ServiceSign("SvrStudentFileManage.updateFinal");
    }
    /**
     * Four signs; SvrSupContact below uses the same four field names, so only the nested class
     * distinguishes SvrSupBank.append from SvrSupContact.append.
     */
    public static class SvrSupBank {
        public static final ServiceSign append = new ServiceSign("SvrSupBank.append");
        public static final ServiceSign delete = new ServiceSign("SvrSupBank.delete");
        public static final ServiceSign download = new ServiceSign("SvrSupBank.download");
        public static final ServiceSign modify = new ServiceSign("SvrSupBank.modify");
    }
    public static class SvrSupContact {
        public static final ServiceSign append = new ServiceSign("SvrSupContact.append");
        public static final ServiceSign delete = new ServiceSign("SvrSupContact.delete");
        public static final ServiceSign download = new ServiceSign("SvrSupContact.download");
        public static final ServiceSign modify = new ServiceSign("SvrSupContact.modify");
    }
    /**
     * Eleven signs. updateStatus is written in camel case here, unlike update_status in other
     * classes, and saveHead and saveBody are separate keys.
     */
    public static class SvrTranCO {
        public static final ServiceSign batchUpdateObj = new ServiceSign("SvrTranCO.batchUpdateObj");
        public static final ServiceSign clearObj = new ServiceSign("SvrTranCO.clearObj");
        public static final ServiceSign deleteBody = new ServiceSign("SvrTranCO.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrTranCO.download");
        public static final ServiceSign exportExcel = new ServiceSign("SvrTranCO.exportExcel");
        public static final ServiceSign modify = new ServiceSign("SvrTranCO.modify");
        public static final ServiceSign saveBody = new ServiceSign("SvrTranCO.saveBody");
        public static final ServiceSign saveHead = new ServiceSign("SvrTranCO.saveHead");
        public static final ServiceSign search = new ServiceSign("SvrTranCO.search");
        public static final ServiceSign updateFlowHB = new ServiceSign("SvrTranCO.updateFlowHB");
        public static final ServiceSign updateStatus = new ServiceSign("SvrTranCO.updateStatus");
    }
    /**
     * SvrUnitDictionary and SvrWorkStep below keep class, dot, field keys; SvrWorkStep has two,
     * getProcess and search.
     */
    public static class SvrUnitDictionary {
        public static final ServiceSign append = new ServiceSign("SvrUnitDictionary.append");
        public static final ServiceSign download = new ServiceSign("SvrUnitDictionary.download");
        public static final ServiceSign modify = new ServiceSign("SvrUnitDictionary.modify");
        public static final ServiceSign search = new ServiceSign("SvrUnitDictionary.search");
    }
    public static class SvrWorkStep {
        public static final ServiceSign getProcess = new ServiceSign("SvrWorkStep.getProcess");
        public static final ServiceSign search = new ServiceSign("SvrWorkStep.search");
    }
    /**
     * Forty-nine signs, the largest group. Forty-four keys start with TAppBOM and a dot; the other
     * five are dotless names beginning SvrBOM or SvrBom, marked on their fields. Several keys
     * differ only in case or underscores, so field names must be copied exactly.
     */
    public static class TAppBOM {
        public static final ServiceSign AppendBOM = new ServiceSign("TAppBOM.AppendBOM");
        public static final ServiceSign AppendBOMH_B = new ServiceSign("TAppBOM.AppendBOMH_B");
        public static final ServiceSign AppendBOMProcess = new ServiceSign("TAppBOM.AppendBOMProcess");
        public static final ServiceSign DeleteBOMPartList = new ServiceSign("TAppBOM.DeleteBOMPartList");
        public static final ServiceSign DeleteBOMProc = new ServiceSign("TAppBOM.DeleteBOMProc");
        /**
         * DownLoadBOMH_L2 has a capital L in Load, unlike DownloadBOMH_B and DownloadBOMH_L1;
         * field and key agree, so references must use this spelling.
         */
        public static final ServiceSign DownLoadBOMH_L2 = new ServiceSign("TAppBOM.DownLoadBOMH_L2");
        public static final ServiceSign DownloadBOMH_B = new ServiceSign("TAppBOM.DownloadBOMH_B");
        public static final ServiceSign DownloadBOMH_L1 = new ServiceSign("TAppBOM.DownloadBOMH_L1");
        public static final ServiceSign DownloadBOMProcess = new ServiceSign("TAppBOM.DownloadBOMProcess");
        public static final ServiceSign GetBOMBDetail = new ServiceSign("TAppBOM.GetBOMBDetail");
        public static final ServiceSign GetIt = new ServiceSign("TAppBOM.GetIt");
        public static final ServiceSign ModifyBOMH_B = new ServiceSign("TAppBOM.ModifyBOMH_B");
        /**
         * ModifyBOMH_L1 and modifyBOMHL1 further down are two keys that differ in the first letter
         * and the underscore; picking the wrong field reaches the other key.
         */
        public static final ServiceSign ModifyBOMH_L1 = new ServiceSign("TAppBOM.ModifyBOMH_L1");
        public static final ServiceSign ModifyBOMH_L1_body = new ServiceSign("TAppBOM.ModifyBOMH_L1_body");
        public static final ServiceSign ModifyBOMH_L2 = new ServiceSign("TAppBOM.ModifyBOMH_L2");
        public static final ServiceSign ModifyBOMH_L2_body = new ServiceSign("TAppBOM.ModifyBOMH_L2_body");
        public static final ServiceSign ModifyBOMProcess = new ServiceSign("TAppBOM.ModifyBOMProcess");
        public static final ServiceSign SearchBOM = new ServiceSign("TAppBOM.SearchBOM");
        public static final ServiceSign SearchBOMProcess = new ServiceSign("TAppBOM.SearchBOMProcess");
        public static final ServiceSign Update_Disable = new ServiceSign("TAppBOM.Update_Disable");
        public static final ServiceSign appendFormula = new ServiceSign("TAppBOM.appendFormula");
        public static final ServiceSign batchAppendBOMPart = new ServiceSign("TAppBOM.batchAppendBOMPart");
        public static final ServiceSign batchAppendBOMProc = new ServiceSign("TAppBOM.batchAppendBOMProc");
        /**
         * batchDownloadBOMH_L1 and batchModifyBOMH_L1 are keys distinct from DownloadBOMH_L1 and
         * ModifyBOMH_L1.
         */
        public static final ServiceSign batchDownloadBOMH_L1 = new ServiceSign("TAppBOM.batchDownloadBOMH_L1");
        public static final ServiceSign batchImportBom = new ServiceSign("TAppBOM.batchImportBom");
        public static final ServiceSign batchModifyBOMH_L1 = new ServiceSign("TAppBOM.batchModifyBOMH_L1");
        /**
         * Dotless key SvrBOMBatchUpdateUnit; updateUnit further down maps to SvrBomUpdateUnit,
         * with Bom in mixed case.
         */
        public static final ServiceSign batchUpdateUnit = new ServiceSign("SvrBOMBatchUpdateUnit");
        /**
         * Dotless key SvrBOMCompareToBOM rather than a TAppBOM-prefixed one.
         */
        public static final ServiceSign compareToBOM = new ServiceSign("SvrBOMCompareToBOM");
        public static final ServiceSign deleteFormula = new ServiceSign("TAppBOM.deleteFormula");
        public static final ServiceSign getBomDetailData = new ServiceSign("TAppBOM.getBomDetailData");
        public static final ServiceSign getProcUp = new ServiceSign("TAppBOM.getProcUp");
        public static final ServiceSign getReportData2 = new ServiceSign("TAppBOM.getReportData2");
        public static final ServiceSign getSortData = new ServiceSign("TAppBOM.getSortData");
        public static final ServiceSign importMaterial = new ServiceSign("TAppBOM.importMaterial");
        public static final ServiceSign modifyBOMHL1 = new ServiceSign("TAppBOM.modifyBOMHL1");
        public static final ServiceSign modifyBOMHL1List = new ServiceSign("TAppBOM.modifyBOMHL1List");
        public static final ServiceSign modifyFormula = new ServiceSign("TAppBOM.modifyFormula");
        public static final ServiceSign multipleBOM = new ServiceSign("TAppBOM.multipleBOM");
        /**
         * Dotless key SvrBomRemoveAssembly, with Bom in mixed case like the updateUnit key.
         */
        public static final ServiceSign removeAssembly = new ServiceSign("SvrBomRemoveAssembly");
        public static final ServiceSign searchAppendBOMB = new ServiceSign("TAppBOM.searchAppendBOMB");
        /**
         * searchBOMHL1 and the list variant below it are separate keys, and each field mirrors its
         * key.
         */
        public static final ServiceSign searchBOMHL1 = new ServiceSign("TAppBOM.searchBOMHL1");
        public static final ServiceSign searchBOMHL1Lsit = new ServiceSign("TAppBOM.searchBOMHL1Lsit");
        public static final ServiceSign searchMaterialCal = new ServiceSign("TAppBOM.searchMaterialCal");
        public static final ServiceSign searchNoBOM = new ServiceSign("TAppBOM.searchNoBOM");
        public static final ServiceSign searchNoBOMByNotFinishOD = new ServiceSign("TAppBOM.searchNoBOMByNotFinishOD");
        public static final ServiceSign searchSupUnDownloadBOM = new ServiceSign("TAppBOM.searchSupUnDownloadBOM");
        /**
         * Dotless key SvrBOMUpdateAllBOMProcess, unlike the neighbouring update_status, which
         * keeps the TAppBOM prefix.
         */
        public static final ServiceSign updateAllBOMProcess = new ServiceSign("SvrBOMUpdateAllBOMProcess");
        public static final ServiceSign updateUnit = new ServiceSign("SvrBomUpdateUnit");
        public static final ServiceSign update_status = new ServiceSign("TAppBOM.update_status");
    }
    /**
     * Two signs; Download is capitalized in both field and key, while appendDeputeDept is not.
     */
    public static class TAppDept {
        public static final ServiceSign Download = new ServiceSign("TAppDept.Download");
        public static final ServiceSign appendDeputeDept = new ServiceSign("TAppDept.appendDeputeDept");
    }
    /**
     * Three signs with capitalized method parts: Append, Delete and GetTypeList.
     */
    public static class TAppObjType {
        public static final ServiceSign Append = new ServiceSign("TAppObjType.Append");
        public static final ServiceSign Delete = new ServiceSign("TAppObjType.Delete");
        public static final ServiceSign GetTypeList = new ServiceSign("TAppObjType.GetTypeList");
    }
    /**
     * TAppPartBrand holds only UpdateBrand, capitalized as in its key.
     */
    public static class TAppPartBrand {
        public static final ServiceSign UpdateBrand = new ServiceSign("TAppPartBrand.UpdateBrand");
    }
    /**
     * Two signs, getShoppingDetail and modify, keyed under TAppPartCatalog.
     */
    public static class TAppPartCatalog {
        public static final ServiceSign getShoppingDetail = new ServiceSign("TAppPartCatalog.getShoppingDetail");
        public static final ServiceSign modify = new ServiceSign("TAppPartCatalog.modify");
    }
    /**
     * Five signs; UpdatePartClass starts with a capital and the four others do not, and
     * updatePartSales and updatePartSalesIt are separate keys.
     */
    public static class TAppPartClass {
        public static final ServiceSign UpdatePartClass = new ServiceSign("TAppPartClass.UpdatePartClass");
        public static final ServiceSign searchPartSales = new ServiceSign("TAppPartClass.searchPartSales");
        public static final ServiceSign updateLowerShelf = new ServiceSign("TAppPartClass.updateLowerShelf");
        public static final ServiceSign updatePartSales = new ServiceSign("TAppPartClass.updatePartSales");
        public static final ServiceSign updatePartSalesIt = new ServiceSign("TAppPartClass.updatePartSalesIt");
    }
    /**
     * Three signs with mixed case: DuplicateProduct and GetPartInfoDetail are capitalized,
     * getOrdInfo is not.
     */
    public static class TAppPartInfo {
        public static final ServiceSign DuplicateProduct = new ServiceSign("TAppPartInfo.DuplicateProduct");
        public static final ServiceSign GetPartInfoDetail = new ServiceSign("TAppPartInfo.GetPartInfoDetail");
        public static final ServiceSign getOrdInfo = new ServiceSign("TAppPartInfo.getOrdInfo");
    }
    /**
     * The underscore belongs to the class name, so this is its own nested class, not a member of
     * TAppPartInfo; its key is TAppPartInfo_mrpDetail.execute.
     */
    public static class TAppPartInfo_mrpDetail {
        public static final ServiceSign execute = new ServiceSign("TAppPartInfo_mrpDetail.execute");
    }
    /**
     * Same shape as the class above: one execute sign whose key prefix TAppPartInfo_searchMRP
     * includes the underscore.
     */
    public static class TAppPartInfo_searchMRP {
        public static final ServiceSign execute = new ServiceSign("TAppPartInfo_searchMRP.execute");
    }
    /**
     * Eight signs; append_PartInfoModel, download_PartInfo and modify_PartInfoModel carry
     * underscores in their keys and are distinct from append, download and modify.
     */
    public static class TAppPartModel {
        public static final ServiceSign append = new ServiceSign("TAppPartModel.append");
        public static final ServiceSign append_PartInfoModel = new ServiceSign("TAppPartModel.append_PartInfoModel");
        public static final ServiceSign delete = new ServiceSign("TAppPartModel.delete");
        public static final ServiceSign download = new ServiceSign("TAppPartModel.download");
        public static final ServiceSign downloadModel = new ServiceSign("TAppPartModel.downloadModel");
        public static final ServiceSign download_PartInfo = new ServiceSign("TAppPartModel.download_PartInfo");
        public static final ServiceSign modify = new ServiceSign("TAppPartModel.modify");
        public static final ServiceSign modify_PartInfoModel = new ServiceSign("TAppPartModel.modify_PartInfoModel");
    }
    /**
     * Eight signs; Search_PartSupply and Search_PartSupplyBDetail start with a capital and contain
     * an underscore, the rest are lower camel case, and update_status keeps its underscore.
     */
    public static class TAppPartSupply {
        public static final ServiceSign Search_PartSupply = new ServiceSign("TAppPartSupply.Search_PartSupply");
        public static final ServiceSign Search_PartSupplyBDetail = new ServiceSign("TAppPartSupply.Search_PartSupplyBDetail");
        public static final ServiceSign append = new ServiceSign("TAppPartSupply.append");
        public static final ServiceSign download = new ServiceSign("TAppPartSupply.download");
        public static final ServiceSign modify = new ServiceSign("TAppPartSupply.modify");
        public static final ServiceSign searchQuotePartDetail = new ServiceSign("TAppPartSupply.searchQuotePartDetail");
        public static final ServiceSign searchQuotePartSum = new ServiceSign("TAppPartSupply.searchQuotePartSum");
        public static final ServiceSign update_status = new ServiceSign("TAppPartSupply.update_status");
    }
    /**
     * TAppPriceChange, TAppRptBomDetail and TAppSCMSupBrand each hold one sign; the Bom and SCM
     * casing in their class names is copied into the keys.
     */
    public static class TAppPriceChange {
        public static final ServiceSign download = new ServiceSign("TAppPriceChange.download");
    }
    public static class TAppRptBomDetail {
        public static final ServiceSign GetBOMReportDetail = new ServiceSign("TAppRptBomDetail.GetBOMReportDetail");
    }
    public static class TAppSCMSupBrand {
        public static final ServiceSign Download = new ServiceSign("TAppSCMSupBrand.Download");
    }
    /**
     * TAppTaskBOM is a prefix separate from TAppBOM, so its two keys begin with TAppTaskBOM and
     * not TAppBOM.
     */
    public static class TAppTaskBOM {
        public static final ServiceSign repairPartInfoBomLevel = new ServiceSign("TAppTaskBOM.repairPartInfoBomLevel");
        public static final ServiceSign syncSupBOM = new ServiceSign("TAppTaskBOM.syncSupBOM");
    }
    /**
     * Six signs; search and searchTranB are separate keys under TAppTranCC.
     */
    public static class TAppTranCC {
        public static final ServiceSign append = new ServiceSign("TAppTranCC.append");
        public static final ServiceSign delete = new ServiceSign("TAppTranCC.delete");
        public static final ServiceSign download = new ServiceSign("TAppTranCC.download");
        public static final ServiceSign modify = new ServiceSign("TAppTranCC.modify");
        public static final ServiceSign search = new ServiceSign("TAppTranCC.search");
        public static final ServiceSign searchTranB = new ServiceSign("TAppTranCC.searchTranB");
    }
    /**
     * Seven signs; six method parts are capitalized and searchPartDetail is not, matching their
     * keys.
     */
    public static class TAppTranSP {
        public static final ServiceSign Append = new ServiceSign("TAppTranSP.Append");
        public static final ServiceSign Download = new ServiceSign("TAppTranSP.Download");
        public static final ServiceSign GetSPDetail = new ServiceSign("TAppTranSP.GetSPDetail");
        public static final ServiceSign GetSPPart = new ServiceSign("TAppTranSP.GetSPPart");
        public static final ServiceSign Modify = new ServiceSign("TAppTranSP.Modify");
        public static final ServiceSign Search = new ServiceSign("TAppTranSP.Search");
        public static final ServiceSign searchPartDetail = new ServiceSign("TAppTranSP.searchPartDetail");
    }
}
