/*
 * Serves the change documents that revise a finished product's bill of materials and the material
 * plans of its open orders. A header row in t_ecn_change_h, numbered body rows in t_ecn_change_b
 * and attached order lines are created by append, filled by appendMeterial, save and saveOrder,
 * and applied through update_status. Body rows come in pairs: an 原始数据 snapshot of a BOM line at
 * it_ n followed by its 数据变更, 替换材料 or 删除材料 row at n+1, while 新增材料 rows stand alone; deleteBody,
 * updateBom, updateMakelistb and searchDetail all depend on that adjacency. Confirming moves
 * status from draft 0 to 1 (or to 2 while a workflow is pending), rewrites BOML1 lines and
 * Makelistb plan rows with matching stock plan entries, and queues an MRP job whose stored results
 * searchECNMrp and exportECNMrp render as HTML text.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

import com.sytenix.pdm.entity.ECNChangeMRPEntity;
import com.sytenix.pdm.entity.ECNChangeOrdEntity;
import com.sytenix.pdm.queue.QueueECNChangeMRP;
import com.sytenix.pdm.queue.data.ECNChangeMRPData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableMakelistbByIt;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.make.entity.ECNChangeBEntity;
import site.diteng.common.make.entity.ECNChangeHEntity;
import site.diteng.common.make.entity.MakeListBSecondaryEntity;
import site.diteng.common.make.entity.Makelistb;
import site.diteng.common.make.utils.ManufactureTools;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.other.workflow.WorkflowImpl;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.pdm.entity.BomHEntity;
import site.diteng.common.pdm.entity.BomL1Entity;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.entity.Bomb;
import site.diteng.common.pdm.entity.ECNChangeMRPDetailEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.utils.EntityUtils;
import site.diteng.common.pur.entity.PurHeadEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.bo.GetStockTotal;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;

/**
 * Spring bean whose one injected field is shared by the read methods; every public method receives
 * an IHandle, and its corp number is added to each query and entity lookup so one company never
 * sees another's documents.
 */
@Component
public class SvrECNChange implements IService {
    /**
     * Resolves user codes to display names for the app_user_ and update_user_ columns in download
     * and getPrintData.
     */
    @Autowired
    private UserList userList;

    /**
     * Lists change headers joined to the product's part info, filtered by the corp, a
     * TBDate_From..TBDate_To range, document number, status and two keyword inputs. After the
     * read-only query opens, each row gets a display name for its object code, and rows waiting in
     * workflow (status 2) get their audit record text from the workflow service.
     */
    public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.tb_no_,h.tb_date_,h.part_code_,h.manage_no_,h.remark_,h.status_,h.subject_,h.obj_code_,");
        query.add("p.Desc_,p.Spec_,h.change_bom_,h.change_need_");
        query.add("from %s h", "t_ecn_change_h");
        query.add("inner join %s p on h.corp_no_=p.CorpNo_ and h.part_code_=p.Code_", "PartInfo");
        SqlWhere where = query.addWhere(headIn);
        where.eq("h.corp_no_", handle.getCorpNo()).between("h.tb_date_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        where.eq("h.tb_no_");
        // Status -2 works as "every status except voided": it becomes status_ > -1, which returns
        // drafts (0), confirmed (1) and pending (2) but not -1. Any other value is matched
        // exactly.
        if (headIn.hasValue("status_")) {
            if (headIn.getInt("status_") == -2) {
                where.gt("h.status_", -1);
            } else {
                where.eq("h.status_", headIn.getInt("status_"));
            }
        }
        // The keyword filters go into a nested AND group so their OR-ed likes stay grouped and
        // cannot widen the corp, date and status conditions above.
        SqlWhere whereSearch = where.AND();
        // part_code_ is matched against the product code, description and spec with a
        // contains-style like, so a fragment of a name also finds the document.
        if (headIn.hasValue("part_code_")) {
            whereSearch.like("h.part_code_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Desc_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Spec_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("SearchText_")) {
            // SearchText_ is trimmed before matching, while part_code_ above is used as given.
            String searchText = headIn.getString("SearchText_").trim();
            whereSearch.like("h.manage_no_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("h.remark_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("h.tb_no_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("h.part_code_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Desc_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Spec_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        // MaxRecord_ caps the number of rows read; without it the query returns every match.
        if (headIn.hasValue("MaxRecord_")) {
            query.setMaximum(headIn.getInt("MaxRecord_"));
        }
        query.openReadonly();
        // Both caches are loaded once before the loop instead of once per row.
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(handle, SupInfoEntity.class);
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(handle, CusInfoEntity.class);
        while (query.fetch()) {
            String objCode = query.getString("obj_code_");
            if (!Utils.isEmpty(objCode)) {
                // Object codes that start with "S" are looked up among suppliers and all others
                // among customers; download, getPrintData and the other search methods follow the
                // same rule.
                if (objCode.startsWith("S")) {
                    query.setValue("obj_name_", supList.getOrDefault(SupInfoEntity::getShortName_, objCode));
                } else {
                    query.setValue("obj_name_", cusList.getOrDefault(CusInfoEntity::getShortName_, objCode));
                }
            }
            // Only pending documents (status 2) have an audit trail to show, so the workflow
            // service is called once for each such row.
            if (query.getInt("status_") == 2) {
                String tbNo = query.getString("tb_no_");
                ServiceSign svr = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(handle, DataRow.of("TBNo_", tbNo));
                // A failed audit-record call stops the whole search with the service's message
                // instead of returning a partial list.
                DataValidateException.stopRun(svr.message(), svr.isFail());
                String result = svr.dataOut().head().getString("result");//审核记录
                // Turns the record's <br> breaks into non-breaking spaces so the whole record fits
                // on one grid line.
                query.setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }
        }
        return query.setOk();
    }

    /**
     * 用于ECN变更单上，选择BOM部品用
     *
     * @param handle 句柄
     * @param headIn 传入
     * @return 返回值
     */
    public DataSet searchBOMPart(IHandle handle, DataRow headIn) {
        // Lists the products of final BOMs (BOMB.Final_ true) together with their part info and
        // the BOM header's customer code, for picking the product a change document targets.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select p.Desc_,p.Spec_,b.PartCode_,p.Unit_,p.Brand_,p.Class1_,p.Class2_,p.Class3_,h.CusCode_");
        query.add("from %s b", "BOMB");
        query.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "BOMH");
        query.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        SqlWhere where = query.addWhere(headIn);
        where.eq("b.CorpNo_", handle.getCorpNo()).eq("b.Final_", true);
        where.eq("p.Brand_").eq("p.Class1_").eq("p.Class2_").eq("p.Class3_");
        // Desc_ and Spec_ each add their own AND-ed like, so both must match when both are given.
        if (headIn.hasValue("Desc_")) {
            where.like("p.Desc_", headIn.getString("Desc_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("Spec_")) {
            where.like("p.Spec_", headIn.getString("Spec_"), SqlWhere.LinkOptionEnum.All);
        }
        // SearchText_ adds one grouped OR across code, description, spec and pinyin code, AND-ed
        // with the filters above.
        if (headIn.hasValue("SearchText_")) {
            where.AND().like("b.PartCode_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Desc_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Spec_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.PYCode_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        if (headIn.hasValue("MaxRecord_")) {
            query.setMaximum(headIn.getInt("MaxRecord_"));
        }
        query.openReadonly();
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(handle, SupInfoEntity.class);
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(handle, CusInfoEntity.class);
        while (query.fetch()) {
            // Same supplier/customer rule as search, but the name is written to ObjName here
            // instead of obj_name_.
            if (!Utils.isEmpty(query.getString("CusCode_"))) {
                if (query.getString("CusCode_").startsWith("S")) {
                    query.setValue("ObjName", supList.getOrDefault(SupInfoEntity::getShortName_, query.getString("CusCode_")));
                } else {
                    query.setValue("ObjName", cusList.getOrDefault(CusInfoEntity::getShortName_, query.getString("CusCode_")));
                }
            }
        }
        return query.setOk();
    }

    /**
     * Creates a draft header for part_code_ under a newly generated document number and returns
     * only that number in the head. Defaults set here: status 0 (draft), not final, change_bom_ on
     * and bom_type_ EBOM; change_need_, obj_code_, manage_no_, subject_ and remark_ come from the
     * input. copyECN calls this method for each target product.
     */
    @DataValidate(value = "part_code_", message = "商品编号不允许为空！")
    public DataSet append(IHandle handle, DataRow headIn) throws DataQueryException {
        String partCode = headIn.getString("part_code_");
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.CN);
        // isPresentThrow guards against a generated number that already has a header; the caller
        // is then asked to try again instead of overwriting that document.
        EntityOne.open(handle, ECNChangeHEntity.class, tbNo)
                .isPresentThrow(() -> new DataQueryException(Lang.as("变更单号已存在，请重新尝试新增")))
                .orElseInsert(item -> {
                    item.setTb_date_(new FastDate());
                    item.setTb_no_(tbNo);
                    item.setPart_code_(partCode);
                    if (headIn.hasValue("obj_code_")) {
                        item.setObj_code_(headIn.getString("obj_code_"));
                    }
                    // 0 is the draft status that selectOrder treats as editable and that
                    // update_status leaves for confirming (1), voiding (-1) or workflow (2).
                    item.setStatus_(0);
                    item.setFinal_(false);
                    item.setChange_bom_(true);
                    item.setBom_type_("EBOM");//保存变更BOM类型，创建时默认EBOM
                    item.setChange_need_(headIn.getBoolean("change_need_"));
                    item.setManage_no_(headIn.getString("manage_no_"));
                    item.setSubject_(headIn.getString("subject_"));
                    item.setRemark_(headIn.getString("remark_"));
                });
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("tb_no_", tbNo);
        return dataOut.setOk();
    }

    /**
     * Returns one document for editing: the body rows, ordered by it_, sit in the record list, and
     * the header plus display fields (part description and spec, user names, object name) sit in
     * the head. For a pending document it also reports an order line of the product that is not
     * yet attached.
     */
    @DataValidate(value = "tb_no_", message = "变更单号不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws DataQueryException {
        String tbNo = headIn.getString("tb_no_");
        // The header row is taken from a storage-disabled data set before the display-only fields
        // are added to it below.
        DataRow dsH = EntityOne.open(handle, ECNChangeHEntity.class, tbNo)
                // 找不到数据
                .isEmptyThrow(() -> new DataQueryException(Lang.as("ECN变更单 %s 不存在！"), tbNo))
                .dataSet().disableStorage().current();
        String partCode = dsH.getString("part_code_");
        // The product must still exist in part info; otherwise the whole download fails instead of
        // returning a header without description and spec.
        PartinfoEntity partinfoEntity = EntityQuery.findOne(handle, PartinfoEntity.class, partCode)
                .orElseThrow(() -> new DataQueryException(Lang.as("商品编号 %s 不存在"), partCode));
        dsH.setValue("Desc_", partinfoEntity.getDesc_()).setValue("Spec_", partinfoEntity.getSpec_());
        dsH.setValue("update_name_", userList.getName(dsH.getString("update_user_")));
        dsH.setValue("app_name_", userList.getName(dsH.getString("app_user_")));
        String objCode = dsH.getString("obj_code_");
        if (!Utils.isEmpty(objCode)) {
            if (objCode.startsWith("S")) {
                BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(handle, SupInfoEntity.class);
                dsH.setValue("obj_name_", supList.getOrDefault(SupInfoEntity::getShortName_, objCode));
            } else {
                BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(handle, CusInfoEntity.class);
                dsH.setValue("obj_name_", cusList.getOrDefault(CusInfoEntity::getShortName_, objCode));
            }
        }
        MysqlQuery dsB = new MysqlQuery(handle);
        dsB.add("select b.tb_no_,b.it_,b.part_code_,b.proc_code_,b.ass_num_,b.base_num_,b.lose_rate_,b.fixed_loss_,");
        dsB.add("b.opera_type_,p.Desc_,p.Spec_,b.remark_,b.select_");
        dsB.add("from %s b", "t_ecn_change_b");
        dsB.add("inner join %s p on p.CorpNo_=b.corp_no_ and p.Code_=b.part_code_", "PartInfo");
        dsB.addWhere().eq("b.corp_no_", handle.getCorpNo()).eq("b.tb_no_", tbNo).build();
        dsB.add("order by b.it_");
        dsB.open();
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(handle, BomProcessEntity.class);
        while (dsB.fetch()) {
            // Adds the process name for each row's proc_code_ from a cache loaded once before the
            // loop.
            dsB.setValue("proc_name_", procBatch.getOrDefault(BomProcessEntity::getName_, dsB.getString("proc_code_")));
        }
        // Copies the whole header, including the display fields added above, into the head of the
        // body data set, so the caller gets both in one result.
        dsB.head().copyValues(dsH);
        //审核中的单据，查找未加入变更单的订单明细
        if (dsH.getInt("status_") == 2) {
            // Reads the product's order lines that are final, marked ToMK_ and not yet MKFinish_,
            // which are the lines whose plans a confirmed change could affect.
            MysqlQuery dsOrd = new MysqlQuery(handle);
            dsOrd.add("select TBNo_,It_,PartCode_,InNum_,MakeNum_,MKFinish_ from %s", "OrdB");
            dsOrd.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("PartCode_", partCode).build();
            dsOrd.add("and Final_=1 and ToMK_=1 and MKFinish_=0");
            dsOrd.open().disableStorage();
            Map<String, ECNChangeOrdEntity> map = EntityMany.open(handle, ECNChangeOrdEntity.class, tbNo)
                    .map(e -> String.format("%s;%s", e.getOrd_no_(), e.getOrd_it_()));
            StringBuilder str = new StringBuilder();
            while (dsOrd.fetch()) {
                String ordNos = String.join(";", dsOrd.getString("TBNo_"), dsOrd.getString("It_"));
                boolean containsKey = map.containsKey(ordNos);
                // The loop stops at the first unattached line, so OrdDetails holds at most one
                // entry: with lines A;1 attached and A;2, A;3 not, it becomes "A;2；".
                if (!containsKey) {
                    str.append(ordNos).append("；");//记录第一笔未加入变更单的订单单号+项次
                    break;
                }
            }
            // OrdDetails is set only when such a line was found, so its absence means every open
            // line is attached.
            if (!Utils.isEmpty(str.toString())) {
                dsB.head().setValue("OrdDetails", str.toString());
            }
        }
        return dsB.setOk().disableStorage();
    }

    @DataValidate(value = "part_code_", message = "成品编号不允许为空")
    public DataSet searchMeterial(IHandle handle, DataRow headIn) {
        String partCode = headIn.getString("part_code_");
        String objCode = headIn.getString("obj_code_");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select l.PartCode_,l.ProcCode_,l.AssNum_,l.BaseNum_,l.LoseRate_,l.FixedLoss_,l.Remark_,l.Select_,");
        query.add("p.Desc_,p.Spec_");
        query.add("from %s b", "BOMB");
        query.add("inner join %s l on b.CorpNo_=l.CorpNo_ and b.TBNo_=l.TBNo_", "BOML1");
        query.add("inner join %s p on p.CorpNo_=l.CorpNo_ and p.Code_=l.PartCode_", "PartInfo");
        // The BOM header is joined only when an object code is given, because only then does the
        // customer filter below need it.
        if (!Utils.isEmpty(objCode)) {
            query.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMH");
        }
        SqlWhere where = query.addWhere();
        where.eq("b.CorpNo_", handle.getCorpNo()).eq("b.PartCode_", partCode).eq("b.Final_", true);
        if (!Utils.isEmpty(objCode)) {
            where.eq("h.CusCode_", objCode);
        }
        // A BOML1 line with a blank BomType_ belongs to every BOM type, so with bom_type_ MBOM
        // both blank and MBOM lines are returned.
        if (headIn.hasValue("bom_type_")) {
            //先过滤BOM类型，BOM类型留空或者与当前相同的
            where.AND().eq("l.BomType_", "").or().eq("l.BomType_", headIn.getString("bom_type_"));
        }
        if (headIn.hasValue("SearchText_")) {
            where.AND().like("l.PartCode_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Desc_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Spec_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.PYCode_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        query.openReadonly();
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(handle, BomProcessEntity.class);
        while (query.fetch()) {
            query.setValue("ProcName_", procBatch.getOrDefault(BomProcessEntity::getName_, query.getString("ProcCode_")));
        }
        return query.setOk();
    }

    @DataValidate(value = "tb_no_", message = "变更单号不允许为空")
    public boolean appendMeterial(IHandle handle, DataSet dataIn) throws DataException {
        String tbNo = dataIn.head().getString("tb_no_");
        String partCode = dataIn.head().getString("part_code_");
        // One operation type, read from the head, applies to every input row in this call.
        ECNChangeBEntity.OperaTypeEnum operaType = dataIn.head().getEnum("opera_type_", ECNChangeBEntity.OperaTypeEnum.class);
        // The header is read to get its bom_type_, which picks the BOM lines for the non-new
        // branch.
        ECNChangeHEntity entityH = EntityOne.open(handle, ECNChangeHEntity.class, tbNo).get();
        EntityMany<ECNChangeBEntity> entityMany = EntityMany.open(handle, ECNChangeBEntity.class, tbNo);
        DataSet data = entityMany.dataSet();
        while (dataIn.fetch()) {
            // A material already in the body with the same process code may not be added again,
            // whatever its operation type.
            if (data.locate("part_code_;proc_code_", dataIn.getString("Code_"), dataIn.getString("ProcCode_"))) {
                throw new DataQueryException(Lang.as("材料编号 %s 已添加到变更单中，不允许重复添加！"), dataIn.getString("Code_"));
            }
            // For 替换材料 a replacement code that is already the target of another 替换材料 row is
            // rejected, so one material cannot replace two lines of this document.
            if (operaType == ECNChangeBEntity.OperaTypeEnum.替换材料 && data.locate("opera_type_;part_code_", ECNChangeBEntity.OperaTypeEnum.替换材料.ordinal(), dataIn.getString("ReplaceCode_"))) {
                throw new DataQueryException(Lang.as("替换材料 %s 已添加到变更单中，不允许重复添加！"), dataIn.getString("ReplaceCode_"));
            }
        }
        // An empty body starts at 1; otherwise numbering continues from the last row's it_ + 1.
        // This relies on the stored rows being in it_ order with no gaps, which deleteBody
        // restores by renumbering.
        int it = 1;
        if (!data.eof()) {
            data.last();
            it = data.getInt("it_") + 1;
        }
        List<ECNChangeBEntity> items = new ArrayList<>();
        // Rewinds dataIn, whose cursor the validation loop left at the end.
        dataIn.first();
        // 新增材料 rows have no BOM line to copy, so each one is written alone with an empty process,
        // base 1 and zero for assembly, loss rate and fixed loss.
        if (operaType == ECNChangeBEntity.OperaTypeEnum.新增材料) {
            while (dataIn.fetch()) {
                String code = dataIn.getString("Code_");
                ECNChangeBEntity item1 = new ECNChangeBEntity();
                item1.setTb_no_(tbNo);
                item1.setIt_(it);
                item1.setOpera_type_(operaType);
                item1.setPart_code_(code);
                item1.setProc_code_("");
                item1.setAss_num_(0D);
                // Base 1 keeps the later formulas, which divide by base_num_, defined; the zero
                // assembly number makes updateStatus1 refuse to confirm until the user edits it.
                item1.setBase_num_(1);
                item1.setLose_rate_(0D);
                item1.setFixed_loss_(0D);
                item1.setSelect_(false);
                item1.setFinal_(false);
                item1.setRemark_("");
                items.add(item1);
                it++;
            }
        } else {
            // The other operations copy values from the product's BOM, so the head must name the
            // product.
            DataValidateException.stopRun(Lang.as("成品料号不允许为空！"), Utils.isEmpty(partCode));
            MysqlQuery query = exportBOM(handle, dataIn.head().getString("obj_code_"), partCode, entityH.getBom_type_());
            while (dataIn.fetch()) {
                String code = dataIn.getString("Code_");
                String procCode = dataIn.getString("ProcCode_");
                // Input rows whose material and process are not in that BOM add nothing and raise
                // no error.
                if (query.locate("PartCode_;ProcCode_", code, procCode)) {
                    {
                        // First row of the pair: an 原始数据 snapshot of the BOM line's values, kept
                        // so later steps can tell the old line from its change.
                        ECNChangeBEntity item1 = new ECNChangeBEntity();
                        item1.setTb_no_(tbNo);
                        item1.setIt_(it);
                        item1.setOpera_type_(ECNChangeBEntity.OperaTypeEnum.原始数据);
                        item1.setPart_code_(code);
                        item1.setProc_code_(procCode);
                        item1.setAss_num_(query.getDouble("AssNum_"));
                        item1.setBase_num_(query.getInt("BaseNum_"));
                        item1.setLose_rate_(query.getDouble("LoseRate_"));
                        item1.setFixed_loss_(query.getDouble("FixedLoss_"));
                        item1.setSelect_(query.getBoolean("Select_"));
                        item1.setRemark_(query.getString("Remark_"));
                        item1.setFinal_(false);
                        items.add(item1);
                    }
                    {
                        // Second row of the pair at the next it_: the operation row, starting from
                        // the same BOM values so the user only edits what changes.
                        ECNChangeBEntity item1 = new ECNChangeBEntity();
                        item1.setTb_no_(tbNo);
                        it += 1;
                        item1.setIt_(it);
                        item1.setOpera_type_(operaType);
                        // A 替换材料 row carries the replacement code from ReplaceCode_, while 数据变更
                        // and 删除材料 rows keep the original code.
                        if (operaType == ECNChangeBEntity.OperaTypeEnum.替换材料) {
                            item1.setPart_code_(dataIn.getString("ReplaceCode_"));
                        } else {
                            item1.setPart_code_(code);
                        }
                        item1.setProc_code_(query.getString("ProcCode_"));
                        item1.setAss_num_(query.getDouble("AssNum_"));
                        item1.setBase_num_(query.getInt("BaseNum_"));
                        item1.setLose_rate_(query.getDouble("LoseRate_"));
                        item1.setFixed_loss_(query.getDouble("FixedLoss_"));
                        item1.setSelect_(query.getBoolean("Select_"));
                        item1.setRemark_(query.getString("Remark_"));
                        item1.setFinal_(false);
                        items.add(item1);
                    }
                    // Each pair uses two numbers: with the last it_ at 4, the first pair becomes 5
                    // and 6 and the next starts at 7.
                    it++;
                }
            }
        }
        entityMany.insert(items);
        return true;
    }

    /**
     * Opens the BOML1 lines (code, process, quantities, remark, Select_) of the product's final
     * BOMs, limited to the object's BOMs when objCode is given and to lines whose BomType_ is
     * blank or equals bomType. Callers then locate rows in the returned query by material code.
     */
    private MysqlQuery exportBOM(IHandle handle, String objCode, String partCode, String bomType) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select l.PartCode_,l.ProcCode_,l.AssNum_,l.BaseNum_,l.LoseRate_,l.FixedLoss_,l.Remark_,l.Select_");
        query.add("from %s b", "BOMB");
        query.add("inner join %s l on b.CorpNo_=l.CorpNo_ and b.TBNo_=l.TBNo_", "BOML1");
        if (!Utils.isEmpty(objCode)) {
            query.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMH");
        }
        SqlWhere where = query.addWhere();
        where.eq("b.CorpNo_", handle.getCorpNo()).eq("b.PartCode_", partCode).eq("b.Final_", 1);
        if (!Utils.isEmpty(objCode)) {
            where.eq("h.CusCode_", objCode);
        }
        where.AND().eq("l.BomType_", "").or().eq("l.BomType_", bomType);
        where.build();
        query.openReadonly();
        return query;
    }

    /**
     * Changes a document's status inside one transaction: -1 voids, 1 confirms and 0 is refused,
     * because a document cannot be taken back once changed; any other value throws. The
     * transaction is committed only when the result reports state 1, and only then is an MRP job
     * for the document queued.
     */
    @DataValidates({
            @DataValidate(value = "tb_no_", message = "变更单号不允许为空！"),
            @DataValidate(value = "status_", message = "变更状态不允许为空！")
    })
    public DataSet update_status(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("tb_no_");
        int status = headIn.getInt("status_");
        try (Transaction tx = new Transaction(handle)) {
            DataSet result;
            switch (status) {
                case -1 -> result = updateStatus3(handle, tbNo);
                case 0 ->
                        throw new DataValidateException(Lang.as("ECN变更单不允许撤销，请重新变更"));
                case 1 -> result = updateStatus1(handle, tbNo);
                default -> throw new IllegalArgumentException("Unexpected value: " + status);
            }
            // updateStatus1 also returns an OK result when it only moved the document into
            // workflow, so the commit and the queue message happen in that case too.
            if (result.state() == 1) {
                tx.commit();
                QueueECNChangeMRP queue = SpringBean.get(QueueECNChangeMRP.class);
                queue.appendToLocal(handle, new ECNChangeMRPData().setEcn_no_(tbNo));
            }
            return result;
        }
    }

    /**
     * Voids a document: it needs the recycle permission on make.base.data and refuses a document
     * that is already voided or already final. All body rows are marked final and the header gets
     * status -1; BOM and plan data are not touched.
     */
    private DataSet updateStatus3(IHandle handle, String tbNo) throws DataException {
        //无权限抛出提示信息
        PassportRecord ps = new PassportRecord(handle, "make.base.data");
        DataValidateException.stopRun(Lang.as("您没有ECN变更单作废权限，不允许作废！"), ps.isRecycle() == false);
        //业务逻辑
        EntityOne<ECNChangeHEntity> entityH = EntityOne.open(handle, ECNChangeHEntity.class, tbNo)
                // 找不到数据
                .isEmptyThrow(() -> new DataQueryException(Lang.as("ECN变更单 %s 不存在！"), tbNo));
        ECNChangeHEntity dsH = entityH.get();
        if (dsH.getStatus_() == -1) {
            throw new DataValidateException(Lang.as("不可以重复作废单据！"));
        }
        //这里如果数据已成功更新，则不允许作废单据
        if (dsH.getFinal_()) {
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));
        }
        // Marking the body rows final along with the header status keeps voided rows in the same
        // final state that confirmed rows reach.
        EntityMany.open(handle, ECNChangeBEntity.class, tbNo).updateAll(e -> e.setFinal_(true));
        entityH.update(e -> e.setStatus_(-1));
        return new DataSet().setOk();
    }

    /**
     * Confirms a document, or hands it to the workflow. Checks run in this order: finish
     * permission, existence, not already confirmed or voided, at least one change flag, a subject,
     * a valid BOM, attached orders when change_need_ is set, a non-empty body and non-zero
     * assembly numbers. Then the BOM and plan changes are applied before the header and body are
     * marked final.
     */
    private DataSet updateStatus1(IHandle handle, String tbNo) throws DataException {
        //无权限抛出提示信息
        PassportRecord ps = new PassportRecord(handle, "make.base.data");
        DataValidateException.stopRun(Lang.as("您没有ECN变更单生效权限，不允许生效！"), ps.isFinish() == false);
        //业务逻辑
        EntityOne<ECNChangeHEntity> entityH = EntityOne.open(handle, ECNChangeHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("ECN变更单 %s 不存在！"), tbNo));
        ECNChangeHEntity dsH = entityH.get();
        if (dsH.getStatus_() == 1) {
            throw new DataValidateException(Lang.as("不可以重复生效单据！"));
        }
        if (dsH.getStatus_() == -1) {
            throw new DataValidateException(Lang.as("不可以确认已作废单据！"));
        }
        if (!dsH.getChange_bom_() && !dsH.getChange_need_()) {
            throw new DataValidateException(Lang.as("变更BOM以及变更需求必须勾选一个！"));
        }
        if (Utils.isEmpty(dsH.getSubject_())) {
            throw new DataValidateException(Lang.as("摘要不允许为空！"));
        }
        String objCode = dsH.getObj_code_();
        String partCode = dsH.getPart_code_();
        //获取需要变更的BOM单号
        String bomNo = verifyBOM(handle, objCode, partCode);
        EntityMany<ECNChangeOrdEntity> entityOrd = EntityMany.open(handle, ECNChangeOrdEntity.class, tbNo);
        if (dsH.getChange_need_() && entityOrd.isEmpty()) {//勾选变更需求，需添加需要变更的订单明细
            throw new DataQueryException(Lang.as("勾选变更需求，需添加需要变更的订单明细，请先添加成品的订单明细！"));
        }
        EntityMany<ECNChangeBEntity> entityB = EntityMany.open(handle, ECNChangeBEntity.class, tbNo);
        if (entityB.isEmpty()) {
            throw new DataValidateException(Lang.as("单身不允许为空！"));
        }
        //验证当前变更模式是否正确，同时验证数据是否正确
        for (ECNChangeBEntity item : entityB) {
            if (item.getOpera_type_() == ECNChangeBEntity.OperaTypeEnum.原始数据 || item.getOpera_type_() == ECNChangeBEntity.OperaTypeEnum.原始数据) {
                continue;
            }
            if (item.getAss_num_() == 0) {
                throw new DataValidateException(String.format(Lang.as("单序 %s 用量为0"), item.getIt_()));
            }
        }

        // 检查是否开启工作流审核
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                .callLocal(handle, DataRow.of("tb", TBType.CN.name()))
                .getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        // Stays null when no workflow is enabled and is then passed as such to notifyUsers at the
        // end.
        WorkflowImpl obj = null;
        if (workFlowEnabled) {
            String flowClass = TbUtils.getFlowClass(handle, TBType.CN);
            obj = (WorkflowImpl) Application.getBean(handle, flowClass);
            //返回false则需走工作流
            if (!obj.check(entityH.current())) {
                //设置为待审核
                entityH.update(item -> item.setStatus_(2));
                DataSet dataOut = new DataSet();
                dataOut.head().setValue("WorkFlow_", true);
                //不需要进入then下一步，等待下一次调用
                return dataOut.setOk();
            }
        }
        //根据模式来更新
        String bomType = dsH.getBom_type_();
        // BOM lines are rewritten before the plan rows; a failure in either throws, and the
        // caller's transaction is then not committed.
        if (dsH.getChange_bom_()) {
            updateBom(handle, bomNo, entityB, bomType);
        }
        if (dsH.getChange_need_()) {
            // All plan adjustments go into one UpdateManager booked in the current year-month, and
            // the stock totals are written once after every attached order line has been
            // processed.
            String cwCode = DefaultCWCode.getString(handle);
            UpdateManager um = new UpdateManager(handle);
            um.setBookMonth(new Datetime().getYearMonth());
            um.addBook(new StockTotalBook());
            //是否启用需求 itNo = 0的一单一料功能
            boolean enableMakelistbByIt = EnableMakelistbByIt.isOn(handle);
            // Each attached order line is updated separately with the same body rows, so one
            // document changes the plans of several orders in a single call.
            for (ECNChangeOrdEntity item : entityOrd) {
                updateMakelistb(handle, item.getOrd_no_(), item.getOrd_it_(), entityB, cwCode, um, enableMakelistbByIt);
            }
            um.execute();
        }
        //更新数据
        entityH.update(item -> {
            item.setStatus_(1);
            item.setFinal_(true);
        });
        // Body rows become final only after the BOM and plan updates succeeded, which is what save
        // and saveOrder check before allowing edits.
        entityB.updateAll(item -> item.setFinal_(true));
        //最后，通知下一审核人
        WorkflowConfig.notifyUsers(obj, tbNo, handle.getUserCode());
        //全部处理完成
        return new DataSet().setOk();
    }

    /**
     * 更新需求(工程变更->影响需求)
     * 正常是被审核的成品会生成工单，所以需要更新需求
     *
     * @param handle              句柄
     * @param ordNo               订单单号
     * @param ordIt               订单单序
     * @param entityB             变更单身
     * @param cwCode              仓别
     * @param um                  批处理条件
     * @param enableMakelistbByIt 是否启用需求 itNo = 0的一单一料功能
     * @throws DataException 报错
     */
    private void updateMakelistb(IHandle handle, String ordNo, Integer ordIt, EntityMany<ECNChangeBEntity> entityB
            , String cwCode, UpdateManager um, boolean enableMakelistbByIt) throws DataException {
        //获取订单单身来更新
        OrdBodyEntity ordBodyEntity = EntityOne.open(handle, OrdBodyEntity.class, ordNo, String.valueOf(ordIt))
                //找不到数据
                .isEmptyThrow(() -> new DataQueryException(Lang.as("订单%s-%s不存在，无法回写"), ordNo, ordIt))
                .get();
        // The order line's make quantity is the base of every need formula below: need =
        // round(makeNum × ass / base × (1 + loseRate) + fixedLoss) to the unit's decimals, or 0
        // when Select_ is set. With makeNum 100, ass 2, base 1, loss 0.05 and fixed 3 that gives
        // 213.
        double makeNum = ordBodyEntity.getMakeNum_();
        //更新数据
        ECNChangeBEntity oldEntity = null;
        // Loads every plan row of the order number; the keys built below decide which row belongs
        // to this order line.
        EntityMany<Makelistb> entityML = EntityMany.open(handle, Makelistb.class, ordNo);
        // Tells whether the order's plan rows are already split per order line, that is whether
        // any row has OrdIt_ above 0.
        boolean existsNotZeroIt = entityML.stream().filter(e -> e.getOrdIt_() > 0).findAny().isPresent();
        LinkedHashMap<String, Makelistb> map = entityML.map(Makelistb::getPartCode_);
        // In per-line mode with split rows the key is "part`line", for example "M1`2"; otherwise
        // it is the part code alone, so rows of different lines of the same order share one key.
        if (enableMakelistbByIt && existsNotZeroIt) {
            map = entityML.map(e -> String.join("`", e.getPartCode_(), String.valueOf(e.getOrdIt_())));
        }
        // Body rows are read in stored order, so each operation row sees the 原始数据 row just before
        // it through oldEntity.
        for (ECNChangeBEntity entityOne : entityB) {
            String partCode = entityOne.getPart_code_();//获取料号
            String mapKey = partCode;//map主键
            if (enableMakelistbByIt && existsNotZeroIt) {
                mapKey = String.join("`", partCode, String.valueOf(ordIt));
            }
            // The unit is looked up so the rounding below uses that unit's number of decimals; a
            // part missing from part info makes get() throw.
            String unit = EntityQuery.findOne(handle, PartinfoEntity.class, partCode).get().getUnit_();//单位
            //获取小数位，根据数字来四舍五入取整
            int point = DitengCommon.getPoint(handle, unit);
            switch (entityOne.getOpera_type_()) {
                // A 数据变更 row changes an existing, still open plan row by the difference between
                // the old and new need. The row just before it must be its 原始数据 snapshot,
                // otherwise the change is refused.
                case 数据变更:
                    //匹配生产计划里的料号是否存在，不存在则报错
                    if (!map.containsKey(mapKey)) {
                        throw new DataQueryException(Lang.as("订单 %s 采购计划中不存在料号 %s，不允许执行变更作业"), ordNo, partCode);
                    }
                    Makelistb makelistb = map.get(mapKey);
                    //获取是否结案，如已经结案则不允许继续操作
                    if (makelistb.getFinish_() != 0) {
                        throw new DataQueryException(Lang.as("订单 %s 采购计划中此料号 %s 已结案，不允许执行变更作业"), ordNo, partCode);
                    }
                    if (oldEntity != null && oldEntity.getOpera_type_() == ECNChangeBEntity.OperaTypeEnum.原始数据) {
                        //获取需求数量，变更后的需求数量
                        double newNeedNum = entityOne.isSelect_() ? 0 : Utils.roundTo(makeNum * entityOne.getAss_num_() / entityOne.getBase_num_() * (1 + entityOne.getLose_rate_()) + entityOne.getFixed_loss_(), -point);
                        //变更前的需求数量
                        double oldNeedNum = oldEntity.isSelect_() ? 0 : Utils.roundTo(makeNum * oldEntity.getAss_num_() / oldEntity.getBase_num_() * (1 + oldEntity.getLose_rate_()) + oldEntity.getFixed_loss_(), -point);
                        //更改需求
                        double num = makelistb.getNeedNum_() - (oldNeedNum - newNeedNum);//需求=当前采购需求-新旧需求(计算误差)
                        if (num < 0) {//如需求小于0，则直接报错
                            throw new DataQueryException(Lang.as("料号 %s 变更后的需求不允许小于0"), partCode);
                        }
                        //如变更后的需求小于已领数量，则数量报错，因为已经领过的料是不可以更改的
                        if (num < makelistb.getTakeNum_()) {
                            throw new DataQueryException(Lang.as("料号 %s 变更后的需求不允许小于已领数量"), partCode);
                        }
                        //更新预计进货量(更新差额)
                        double diffNum = num - makelistb.getNeedNum_();//变更需求-采购需求=差额
                        makelistb.setNeedNum_(num);
                        // A row whose new need equals the quantity already taken is marked
                        // finished (1), since nothing remains to supply.
                        if (makelistb.getTakeNum_() == num) {
                            makelistb.setFinish_(1);
                        }
                        entityML.post(makelistb);
                        // 更新预计出货量
                        MrpNumStockData data = um.add(new MrpNumStockData());
                        data.setDate(new FastDate());
                        data.setPartCode(partCode);
                        data.setCwCode(cwCode);
                        data.setPlanNum(diffNum);
                    } else {
                        throw new DataQueryException(Lang.as("数据变更未找到原始数据，无法变更"));
                    }
                    break;
                // A 新增材料 row adds a new plan row for the order, a secondary row with the BOM
                // values, and a planned-quantity entry for the full new need.
                case 新增材料: {
                    //计算待进货的需求量
                    double newNeedNum = entityOne.isSelect_() ? 0 : Utils.roundTo(makeNum * entityOne.getAss_num_() / entityOne.getBase_num_() * (1 + entityOne.getLose_rate_()) + entityOne.getFixed_loss_(), -point);
                    //如料号已存在则直接报错
                    if (map.containsKey(mapKey)) {
                        throw new DataQueryException(Lang.as("订单 %s 采购计划中已存在料号 %s，不允许重复新增"), ordNo, partCode);
                    }
                    Makelistb item = new Makelistb();
                    item.setOrdNo_(ordNo);//订单编号
                    item.setOrdIt_((enableMakelistbByIt && existsNotZeroIt) ? ordIt : 0);//订单序号
                    item.setPurStatus_(Makelistb.PurStatusEnum.待转采购);
                    item.setPartCode_(partCode);
                    item.setNeedNum_(newNeedNum);
                    item.setTakeNum_(0D);
                    item.setReqNum_(0D);
                    item.setCurStock_(GetStockTotal.getStockNum(handle, handle.getCorpNo(), partCode));
                    item.setDullAdd_(0D);
                    item.setDullDel_(0D);
                    item.setFinal_(false);
                    entityML.post(item);
                    //变更需求的同时，获取数据到影子表
                    EntityOne.open(handle, MakeListBSecondaryEntity.class, ordNo, String.valueOf(ordIt), partCode).orElseInsert(obj -> {
                        obj.setTb_no_(ordNo);
                        obj.setIt_(ordIt);
                        obj.setPart_code_(partCode);
                        obj.setProc_code_(entityOne.getProc_code_());
                        obj.setAss_num_(entityOne.getAss_num_());
                        obj.setBase_num_(entityOne.getBase_num_());
                        obj.setLose_rate_(entityOne.getLose_rate_());
                        obj.setFixed_loss_(entityOne.getFixed_loss_());
                    });
                    // 添加影子库存（新增量=采购需要量）
                    MrpNumStockData data = um.add(new MrpNumStockData());
                    data.setDate(new FastDate());
                    data.setPartCode(partCode);
                    data.setCwCode(cwCode);
                    data.setPlanNum(newNeedNum);
                    break;
                }
                // A 删除材料 row marks the plan row deleted (Finish_ 2) and takes its untaken
                // remainder out of the stock plan. A row already marked 2 is left as it is and
                // adds no entry.
                case 删除材料: {
                    if (!map.containsKey(mapKey)) {
                        throw new DataQueryException(Lang.as("订单 %s 采购计划中不存在料号 %s，不允许执行删除作业"), ordNo, partCode);
                    }
                    makelistb = map.get(mapKey);
                    //如为已删除则不允许再次删除
                    if (makelistb.getFinish_() != 2) {
                        //删除状态变更
                        makelistb.setFinish_(2);
                        entityML.post(makelistb);//再保存
                        //更新预计出货量
                        MrpNumStockData data = um.add(new MrpNumStockData());
                        data.setDate(new FastDate());
                        data.setPartCode(partCode);
                        data.setCwCode(cwCode);
                        // The planned quantity falls by the part not yet taken: with need 50 and
                        // 20 taken it is −30.
                        data.setPlanNum((makelistb.getNeedNum_() - makelistb.getTakeNum_()) * -1.0);
                    }
                    break;
                }
                // A 替换材料 row moves demand from the original material's plan row to the
                // replacement's. The row just before it must be the 原始数据 snapshot, and the
                // original plan row must exist and be open.
                case 替换材料:
                    if (oldEntity == null || oldEntity.getOpera_type_() != ECNChangeBEntity.OperaTypeEnum.原始数据) {
                        //替换材料找不到原始数据，无法执行替换
                        throw new DataQueryException(Lang.as("替换材料未找到原始数据，无法变更"));
                    }
                    String oldPartCode = oldEntity.getPart_code_();//获取原始料号
                    String oldMapKey = oldPartCode;
                    if (enableMakelistbByIt && existsNotZeroIt) {
                        oldMapKey = String.join("`", oldPartCode, String.valueOf(ordIt));
                    }
                    if (!map.containsKey(oldMapKey)) {
                        throw new DataQueryException(Lang.as("订单 %s 采购计划中不存在原始料号 %s，不允许执行替换作业"), ordNo, oldPartCode);
                    }
                    Makelistb oldMakelistb = map.get(oldMapKey);
                    if (oldMakelistb.getFinish_() != 0) {
                        throw new DataQueryException(Lang.as("订单 %s 采购计划中原始料号 %s 已结案，不允许执行替换作业"), ordNo, oldPartCode);
                    }
                    //计算待进货的需求量
                    double newQinR = entityOne.isSelect_() ? 0 : Utils.roundTo(makeNum * entityOne.getAss_num_() / entityOne.getBase_num_() * (1 + entityOne.getLose_rate_()) + entityOne.getFixed_loss_(), -point);
                    //变更前的需求数量
                    double oldQinR = oldEntity.isSelect_() ? 0 : Utils.roundTo(makeNum * oldEntity.getAss_num_() / oldEntity.getBase_num_() * (1 + oldEntity.getLose_rate_()) + oldEntity.getFixed_loss_(), -point);
                    //还需求的数量
                    double remainNum = oldMakelistb.getNeedNum_() - oldMakelistb.getTakeNum_();
                    // The original row keeps what is left after removing the old need from its
                    // remainder, or just the taken quantity when the old need exceeds that
                    // remainder. Example: need 200, taken 0, old need 120 gives 80, and the
                    // difference −120 goes to the stock plan.
                    double num = oldQinR > remainNum ? oldMakelistb.getTakeNum_() : remainNum - oldQinR;
                    double diffNum = num - oldMakelistb.getNeedNum_();//采购需求-原始数量=变更差额
                    oldMakelistb.setNeedNum_(num);
                    // A row left with no more than its taken quantity is marked finished.
                    if (num <= oldMakelistb.getTakeNum_()) {
                        oldMakelistb.setFinish_(1);
                    }
                    entityML.post(oldMakelistb);
                    //更新预计进货量
                    MrpNumStockData data = um.add(new MrpNumStockData());
                    data.setDate(new FastDate());
                    data.setPartCode(oldPartCode);
                    data.setCwCode(cwCode);
                    data.setPlanNum(diffNum);
                    Makelistb newMakelistb;
                    // When the replacement material already has a plan row, its need grows by the
                    // new need plus the quantity kept on the original row; in the example, a new
                    // need of 150 adds 230.
                    if (map.containsKey(mapKey)) {
                        // 找到替换料号
                        newMakelistb = map.get(mapKey);
                        newMakelistb.setNeedNum_(newMakelistb.getNeedNum_() + newQinR + num);
                        if (newMakelistb.getTakeNum_() >= newMakelistb.getNeedNum_()) {
                            newMakelistb.setFinish_(1);
                        }
                        // 更新预计出货量
                        MrpNumStockData data2 = um.add(new MrpNumStockData());
                        data2.setDate(new FastDate());
                        data2.setPartCode(partCode);
                        data2.setCwCode(cwCode);
                        data2.setPlanNum(newQinR + num);
                    } else {
                        newMakelistb = new Makelistb();
                        newMakelistb.setOrdNo_(ordNo);//订单编号
                        newMakelistb.setOrdIt_((enableMakelistbByIt && existsNotZeroIt) ? ordIt : 0);//订单序号
                        newMakelistb.setPurStatus_(Makelistb.PurStatusEnum.待转采购);
                        newMakelistb.setPartCode_(partCode);
                        newMakelistb.setNeedNum_(newQinR + num);
                        newMakelistb.setTakeNum_(0D);
                        newMakelistb.setReqNum_(0D);
                        newMakelistb.setCurStock_(GetStockTotal.getStockNum(handle, handle.getCorpNo(), partCode));
                        newMakelistb.setDullAdd_(0D);
                        newMakelistb.setDullDel_(0D);
                        newMakelistb.setFinal_(false);
                        entityML.post(newMakelistb);
                        //变更需求的同时，获取数据到影子表
                        EntityOne.open(handle, MakeListBSecondaryEntity.class, ordNo, String.valueOf(ordIt), partCode).orElseInsert(obj -> {
                            obj.setTb_no_(ordNo);
                            obj.setIt_(ordIt);
                            obj.setPart_code_(partCode);
                            obj.setProc_code_(entityOne.getProc_code_());
                            obj.setAss_num_(entityOne.getAss_num_());
                            obj.setBase_num_(entityOne.getBase_num_());
                            obj.setLose_rate_(entityOne.getLose_rate_());
                            obj.setFixed_loss_(entityOne.getFixed_loss_());
                        });
                        // 更新预计出货量: 为了算出预计进货量
                        MrpNumStockData data2 = um.add(new MrpNumStockData());
                        data2.setDate(new FastDate());
                        data2.setPartCode(partCode);
                        data2.setCwCode(cwCode);
                        data2.setPlanNum(newQinR + num);
                    }
                    // This post is the one that saves an existing replacement row's changed need
                    // and finish flag; a newly created row is posted again here.
                    entityML.post(newMakelistb);
                    break;
                // 原始数据 rows, and any other type, change nothing themselves; they only become
                // oldEntity for the operation row after them.
                default:
                    //记录原始数据，供后续的变更使用
                    oldEntity = entityOne;
                    break;
            }
        }
    }

    /**
     * 更新(工程变更->影响单身BOM)
     * 批准通过后，更新单身bom
     *
     * @param handle  句柄
     * @param bomNo   BOM单号
     * @param entityB 单身
     * @param bomType BOM类型
     * @throws DataQueryException     报错
     * @throws DataValidateException  报错
     */
    private void updateBom(IHandle handle, String bomNo, EntityMany<ECNChangeBEntity> entityB
            , String bomType) throws DataQueryException, DataValidateException {
        // Loads the BOM's material lines of the document's type plus the blank-type lines shared
        // by all types, keyed "part`process", for example "M1`P10".
        EntityMany<BomL1Entity> entityBomL1 = EntityMany.open(handle, BomL1Entity.class, where -> {
            where.eq("TBNo_", bomNo).AND().eq("BomType_", "").or().eq("BomType_", bomType);
        });
        LinkedHashMap<String, BomL1Entity> map = entityBomL1.map(item -> {
            return String.join("`", item.getPartCode_(), item.getProcCode_());
        });
        // These three hold the type, code and process of the last 原始数据 row, which the operation
        // row after it needs.
        int operaType = -1;
        String oldPartCode = "";
        String oldProcCode = "";
        //是否要更新bom层级/ 判断下物料有更新就要更新！
        boolean updateBomLevel = false;
        for (ECNChangeBEntity entityOne : entityB) {
            String partCode = entityOne.getPart_code_();
            String procCode = entityOne.getProc_code_();
            // The document number is appended to each remark, so the written remark is validated
            // for field length before any line is changed.
            String remark = entityOne.getRemark_() + entityOne.getTb_no_();
            switch (entityOne.getOpera_type_()) {
                // A 数据变更 row finds its BOM line by its own code and the process of the snapshot
                // before it, because the change row may carry a new process; the line is then
                // rewritten with the change row's values.
                case 数据变更:
                    // 按原始数据的工序匹配，未匹配则报错
                    if (!map.containsKey(partCode + "`" + oldProcCode)) {
                        throw new DataQueryException(Lang.as("在成品对应BOM %s 中，找不到材料 %s，无法更改"), bomNo, partCode);
                    }
                    String unit = EntityQuery.findOne(handle, PartinfoEntity.class, partCode).get().getUnit_();
                    //数据验证，备注不能超字段长度
                    EntityUtils.validateEntityFieldLength(BomL1Entity.class, "Remark_", remark.length());
                    BomL1Entity entity = map.get(partCode + "`" + oldProcCode);
                    entity.setUnit_(unit);
                    entity.setProcCode_(procCode);
                    entity.setAssNum_(entityOne.getAss_num_());
                    entity.setBaseNum_(entityOne.getBase_num_());
                    entity.setLoseRate_(entityOne.getLose_rate_());
                    entity.setFixedLoss_(entityOne.getFixed_loss_());
                    entity.setSelect_(entityOne.isSelect_());
                    entity.setRemark_(remark);
                    entityBomL1.post(entity);
                    break;
                // A 新增材料 row creates a new BOM line when its material and process are not already
                // present.
                case 新增材料:
                    if (map.containsKey(partCode + "`" + procCode)) {
                        throw new DataQueryException(Lang.as("在成品对应BOM %s 中，已存在材料 %s，不允许重复增加"), bomNo, partCode);
                    }
                    EntityMany<BomL1Entity> entityMany = EntityMany.open(handle, BomL1Entity.class, bomNo);
                    Optional<BomL1Entity> existsMBOM = entityMany.stream().filter(item -> item.getBomType_().equals("MBOM")).findAny();
                    int it = entityMany.stream().mapToInt(BomL1Entity::getIt_).max().orElse(0) + 1;//获取最大序号并+1
                    unit = EntityQuery.findOne(handle, PartinfoEntity.class, partCode).get().getUnit_();
                    //数据验证，备注不能超字段长度
                    EntityUtils.validateEntityFieldLength(BomL1Entity.class, "Remark_", remark.length());
                    entity = new BomL1Entity();
                    entity.setCorpNo_(handle.getCorpNo());
                    entity.setTBNo_(bomNo);
                    entity.setIt_(it);
                    entity.setPartCode_(partCode);
                    // With MBOM lines present the new line takes the document's type; otherwise it
                    // gets a blank type shared by all types.
                    entity.setBomType_(existsMBOM.isPresent() ? bomType : "");
                    entity.setUnit_(unit);
                    entity.setProcCode_(entityOne.getProc_code_());
                    entity.setAssNum_(entityOne.getAss_num_());
                    entity.setBaseNum_(entityOne.getBase_num_());
                    entity.setLoseRate_(entityOne.getLose_rate_());
                    entity.setFixedLoss_(entityOne.getFixed_loss_());
                    entity.setSelect_(entityOne.isSelect_());
                    entity.setRemark_(remark);
                    entity.setFinal_(true);
                    entity.setMainMaterial_(false);
                    entity.setAxleNum_(0D);
                    entity.setAppUser_(handle.getUserCode());
                    entity.setAppDate_(new Datetime());
                    entity.setUpdateUser_(handle.getUserCode());
                    entity.setUpdateDate_(new Datetime());
                    entityBomL1.post(entity);
                    updateBomLevel = true;
                    break;
                // A 删除材料 row removes the BOM line that matches its own material and process.
                case 删除材料:
                    if (!map.containsKey(partCode + "`" + procCode)) {
                        throw new DataQueryException(Lang.as("在成品对应BOM %s 中，找不到材料 %s，无法删除"), bomNo, partCode);
                    }
                    entity = map.get(partCode + "`" + procCode);
                    List<BomL1Entity> items = new ArrayList<>();
                    items.add(entity);
                    entityBomL1.deleteAll(items);
                    updateBomLevel = true;
                    break;
                // A 替换材料 row rewrites the snapshot's BOM line in place with the new material and
                // values; the new material must not already be on the BOM with the same process.
                case 替换材料:
                    if (operaType != ECNChangeBEntity.OperaTypeEnum.原始数据.ordinal()) {
                        //替换材料找不到原始数据，无法执行替换
                        throw new DataQueryException(Lang.as("替换材料找不到原始数据，无法执行替换"));
                    }
                    if (!map.containsKey(oldPartCode + "`" + oldProcCode)) {
                        throw new DataQueryException(Lang.as("在成品对应BOM %s 中，找不到材料 %s，无法更改"), bomNo, oldPartCode);
                    }
                    if (map.containsKey(partCode + "`" + procCode)) {
                        throw new DataQueryException(Lang.as("在成品对应BOM %s 中，已存在材料 %s，无法替换"), bomNo, partCode);
                    }
                    unit = EntityQuery.findOne(handle, PartinfoEntity.class, partCode).get().getUnit_();
                    //数据验证，备注不能超字段长度
                    EntityUtils.validateEntityFieldLength(BomL1Entity.class, "Remark_", remark.length());
                    entity = map.get(oldPartCode + "`" + oldProcCode);
                    entity.setPartCode_(partCode);
                    entity.setUnit_(unit);
                    entity.setProcCode_(procCode);
                    entity.setAssNum_(entityOne.getAss_num_());
                    entity.setBaseNum_(entityOne.getBase_num_());
                    entity.setLoseRate_(entityOne.getLose_rate_());
                    entity.setFixedLoss_(entityOne.getFixed_loss_());
                    entity.setSelect_(entityOne.isSelect_());
                    entity.setRemark_(remark);
                    entityBomL1.post(entity);
                    updateBomLevel = true;
                    break;
                // 原始数据 rows only record their type, code and process for the operation row that
                // follows.
                default://原始数据
                    //记录原始的料号和工序，后续需要使用
                    operaType = entityOne.getOpera_type_().ordinal();
                    oldPartCode = partCode;
                    oldProcCode = procCode;
                    break;
            }
        }
        {
            // Part levels are recalculated only after lines were added, deleted or replaced, and
            // only when the BOM header's UpdatePartLevel_ flag is on; a 数据变更 does not trigger it.
            if (updateBomLevel) {
                Boolean updatePartLevel = EntityOne.open(handle, BomHEntity.class, bomNo).get().getUpdatePartLevel_();
                if (updatePartLevel) {
                    // Passes the BOM's product codes and the material codes of the lines loaded
                    // above to the level update.
                    List<String> partCodes = EntityMany.open(handle, Bomb.class, bomNo).stream().map(e -> e.getPartCode_()).toList();
                    List<String> codes = entityBomL1.stream().map(e -> e.getPartCode_()).toList();
                    ManufactureTools.updateBomLevel(handle, codes, partCodes);
                }
            }
        }
    }

    /**
     * 获取需要变更的BOM单号
     *
     * @param handle    句柄
     * @param objCode   成品对象
     * @param partCode  成品编号
     * @return 返回生产的BOM单号，唯一
     * @throws DataQueryException 报错
     */
    private String verifyBOM(IHandle handle, String objCode, String partCode) throws DataQueryException {
        //需要变更的BOM
        MysqlQuery query = new MysqlQuery(handle);
        // Finds the non-voided BOMs (Status_ > -1) whose body lists the product, limited to the
        // object's BOMs when one is set.
        query.add("select h.TBNo_ from %s h", "BOMH");
        query.add("inner join %s b on b.CorpNo_=h.CorpNo_ and h.TBNo_=b.TBNo_", "BOMB");
        SqlWhere where = query.addWhere();
        where.eq("b.CorpNo_", handle.getCorpNo())
                .eq("b.PartCode_", partCode)
                .gt("h.Status_", -1);
        if (!Utils.isEmpty(objCode)) {
            where.eq("h.CusCode_", objCode);
        }
        where.build();
        query.openReadonly();
        // No match stops confirmation, with a message that says whether the object filter was the
        // reason.
        if (query.eof()) {
            String msg = Lang.as("当前变更单的成品，不存在有效的BOM，无法执行变更！");
            if (!Utils.isEmpty(objCode)) {
                msg = String.format(Lang.as("当前变更单的成品，不存在已选择适用对象的BOM，无法执行变更！"));
            }
            throw new DataQueryException(msg);
        }
        // The first row's number is returned; the query has no ordering, so with several matching
        // BOMs the database decides which one.
        return query.getString("TBNo_");
    }

    /**
     * 删除单身
     *
     * @param handle 句柄
     * @param headIn head.tb_no_ 单据
     *               head.it_    序号
     * @return 是否成功
     * @throws DataException 报错
     */
    public DataSet deleteBody(IHandle handle, DataRow headIn) throws DataException {
        // The number and it_ are checked before the transaction opens; a missing it_ is refused
        // even though getInt has already read it.
        String tbNo = headIn.getString("tb_no_");
        DataValidateException.stopRun(Lang.as("单据编号不允许为空！"), Utils.isEmpty(tbNo));
        int it = headIn.getInt("it_");
        DataValidateException.stopRun(Lang.as("需要删除的序号不允许为空！"), !headIn.hasValue("it_"));
        try (Transaction tx = new Transaction(handle)) {
            EntityMany<ECNChangeBEntity> manyB = EntityMany.open(handle, ECNChangeBEntity.class, tbNo);
            Map<Integer, ECNChangeBEntity> map = manyB.map(ECNChangeBEntity::getIt_);
            // The row must exist, so a stale screen cannot delete a row that was renumbered in the
            // meantime.
            DataValidateException.stopRun(String.format(Lang.as("单序 %d 的数据不存在，请刷新后重试！"), it), !map.containsKey(it));
            ECNChangeBEntity encB = map.get(it);
            ECNChangeBEntity.OperaTypeEnum operaType = encB.getOpera_type_();
            List<Integer> deleteIt = new ArrayList<>();
            deleteIt.add(it);//删除本身
            // Deleting one row of a pair deletes both: a 原始数据 row takes the row after it, and a
            // 数据变更, 替换材料 or 删除材料 row takes the one before it. A 新增材料 row goes alone.
            if (operaType == ECNChangeBEntity.OperaTypeEnum.原始数据) {//原始数据需增加操作类型（数据变更和替换材料）
                deleteIt.add(it + 1);
            }
            if (operaType == ECNChangeBEntity.OperaTypeEnum.数据变更 || operaType == ECNChangeBEntity.OperaTypeEnum.替换材料
                    || operaType == ECNChangeBEntity.OperaTypeEnum.删除材料) {//如为操作类型，删除多一个原始数据
                deleteIt.add(it - 1);
            }
            //执行删除操作
            manyB.deleteIf(item -> deleteIt.contains(item.getIt_()));
            //按当前记录顺序重新编排it_
            manyB.updateAll(item -> item.setIt_(item.findRecNo()));
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /**
     * 保存当前数据->主附表关联
     *
     * @param handle 句柄
     * @param dataIn 传入
     * @return 返回值
     * @throws DataException 报错
     */
    public DataSet save(IHandle handle, DataSet dataIn) throws DataException {
        // Saves header edits and, when dataIn has records, body rows in one transaction; the
        // result holds the saved body rows and the header values in its head.
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("tb_no_");
        DataValidateException.stopRun(Lang.as("变更单号不允许为空！"), Utils.isEmpty(tbNo));
        DataSet dataOut = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            //更新主表身
            EntityOne<ECNChangeHEntity> oneH = EntityOne.open(handle, ECNChangeHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号%s"), tbNo));
            //如已生效则不允许再次编辑
            DataValidateException.stopRun(Lang.as("变更单已生效！保存失败！"),
                    oneH.get().getFinal_());
            //判断是否可以切换类型
            EntityMany<ECNChangeBEntity> entityMany = EntityMany.open(handle, ECNChangeBEntity.class, tbNo);
            // Once body rows exist the BOM type cannot change, because those rows were copied from
            // lines of the old type.
            if (entityMany.size() > 0 && !headIn.getString("bom_type_").equals(oneH.get().getBom_type_())) {
                throw new DataQueryException(Lang.as("已存在单身明细，不允许修改变更类型"));
            }
            // Only input columns that exist on the header entity are copied, so extra display
            // fields in the head are dropped before posting.
            FieldDefs fields = oneH.dataSet().fields();
            DataRow drH = new DataRow(fields);
            drH.copyValues(headIn, fields);
            ECNChangeHEntity entityH = drH.asEntity(ECNChangeHEntity.class);
            entityH.setEntityHome(oneH);
            // A zero UID_ from the input becomes null before posting; saveBody does the same for
            // body rows.
            entityH.setUID_(entityH.getUID_() == 0 ? null : entityH.getUID_());
            // The body is saved before the header is posted, so a body validation error throws
            // before the header changes.
            if (!dataIn.eof()) {
                dataOut.appendDataSet(saveBody(handle, entityH, dataIn));
            }
            oneH.post(entityH);
            dataOut.head().copyValues(drH);
            tx.commit();
        }
        return dataOut.setOk();
    }

    /**
     * 保存-单身
     *
     * @param handle 句柄
     * @param oneH   主表单据
     * @param dataIn 传入
     * @return 单身数据
     * @throws DataValidateException 数据校验
     */
    private DataSet saveBody(IHandle handle, ECNChangeHEntity oneH, DataSet dataIn) throws DataValidateException {
        EntityMany<ECNChangeBEntity> manyB = EntityMany.open(handle, ECNChangeBEntity.class, oneH.getTb_no_());
        Map<Integer, ECNChangeBEntity> map = manyB.map(ECNChangeBEntity::getIt_);
        // Every input column must be a body entity column, otherwise the whole save is refused
        // before any row is written.
        if (!manyB.dataSet().fields().names().containsAll(dataIn.fields().names())) {
            throw new DataValidateException(Lang.as("传递的数据字段必须与实体中的字段对应，否则不要使用此方法！"));
        }
        while (dataIn.fetch()) {
            int it = dataIn.getInt("it_");
            // The remark length limit comes from the entity's field definition; when none is
            // defined the check is skipped.
            Optional<Integer> fieldLength = EntityUtils.getEntityFieldLength(ECNChangeBEntity.class, "remark_");
            if (fieldLength.isPresent()) {
                DataValidateException.stopRun(String.format(Lang.as("%s-%s 的备注目前只支持%s个字符，请勿超出长度！"), oneH.getTb_no_(), it, fieldLength.get()), fieldLength.get() < dataIn.getString("remark_").length());
            }
            // Rows are matched by it_: a known number updates that row and an unknown number
            // creates a new one, so this method never deletes rows.
            ECNChangeBEntity entityB = map.containsKey(it) ? map.get(it) : manyB.newEntity();//先查询并赋值给实体类
            DataRow drB = new DataRow().loadFromEntity(entityB);//赋值到数据行上
            // Input values overwrite the stored values column by column, so columns the input
            // leaves out keep their stored values.
            drB.copyValues(dataIn.current());//获取到值
            entityB = drB.asEntity(ECNChangeBEntity.class);//转为实体类
            entityB.setUID_(entityB.getUID_() == 0 ? null : entityB.getUID_());
            // A base of 0 or less is refused because the need formulas in updateMakelistb divide
            // by it.
            if (entityB.getBase_num_() <= 0) {
                throw new DataValidateException(String.format(Lang.as("序 %s 底数不允许小于等于0！"), entityB.getIt_()));
            }
            entityB.setEntityHome(manyB);
            manyB.post(entityB);//再保存
        }
        return manyB.dataSet();
    }

    /**
     * 选择订单
     *
     * @param handle 句柄
     * @param headIn head.tbNo   单据
     *               head.no_finish_  未结案
     * @return 列出的数据
     * @throws DataException 事务
     */
    public DataSet selectOrder(IHandle handle, DataRow headIn) throws DataException {
        // Lists the product's order lines for attaching to a document, with checkBoxName true for
        // lines already attached. The document number is read from "tbNo", not from tb_no_ as in
        // the other methods.
        String tbNo = headIn.getString("tbNo");
        DataValidateException.stopRun(Lang.as("单据编号不允许为空！"), Utils.isEmpty(tbNo));
        EntityOne<ECNChangeHEntity> oneH = EntityOne.open(handle, ECNChangeHEntity.class, tbNo)
                // 找不到数据
                .isEmptyThrow(() -> new DataQueryException(Lang.as("ECN变更单 %s 不存在！"), tbNo));
        String partCode = oneH.get().getPart_code_();
        Integer status = oneH.get().getStatus_();
        Map<String, ECNChangeOrdEntity> map = EntityMany.open(handle, ECNChangeOrdEntity.class, tbNo)
                .map(e -> String.format("%s;%s", e.getOrd_no_(), e.getOrd_it_()));
        //未结案
        boolean onFinish = headIn.getBoolean("no_finish_");
        MysqlQuery dsOrd = new MysqlQuery(handle);
        dsOrd.add("select b.TBNo_,b.It_,b.PartCode_,b.InNum_,b.MakeNum_,b.MKFinish_,h.ManageNo_");
        dsOrd.add("from %s b", "OrdB");
        dsOrd.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH");
        dsOrd.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("b.PartCode_", partCode).build();
        // With no_finish_ set only open lines are shown ("in (0)"); otherwise finished lines are
        // included too ("in (0,1)").
        dsOrd.add("and b.Final_=1 and b.ToMK_=1 and b.MKFinish_ in (0%s)", onFinish ? "" : ",1");
        dsOrd.openReadonly().disableStorage();
        while (dsOrd.fetch()) {
            String locate = String.join(";", dsOrd.getString("TBNo_"), dsOrd.getString("It_"));
            boolean containsKey = map.containsKey(locate);
            dsOrd.setValue("checkBoxName", containsKey);//勾选框字段，false-未勾选 true-勾选
            //非草稿状态则只保留已加入变更的订单
            if (status != 0 && !containsKey) {
                dsOrd.delete();
            }
        }
        dsOrd.head().setValue("status_", status);
        return dsOrd.disableStorage().setOk();
    }

    /**
     * 保存订单
     *
     * @param handle 句柄
     * @param dataIn 传入
     * @return 返回值
     * @throws DataException 报错
     */
    public DataSet saveOrder(IHandle handle, DataSet dataIn) throws DataException {
        // Replaces a document's attached order lines with the input rows, each of which gives an
        // order number in TBNo_ and a line in It_.
        String tbNo = dataIn.head().getString("tb_no_");
        DataValidateException.stopRun(Lang.as("单据编号不允许为空！"), Utils.isEmpty(tbNo));
        EntityOne<ECNChangeHEntity> oneH = EntityOne.open(handle, ECNChangeHEntity.class, tbNo)
                // 找不到数据
                .isEmptyThrow(() -> new DataQueryException(Lang.as("ECN变更单 %s 不存在！"), tbNo));
        //如已生效则不允许再次编辑
        DataValidateException.stopRun(Lang.as("变更单已生效！保存失败！"), oneH.get().getFinal_());
        DataSet dataOut = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            //先清空再重新写入
            EntityMany<ECNChangeOrdEntity> manyOrd = EntityMany.open(handle, ECNChangeOrdEntity.class, tbNo);
            // Clearing first makes the input the complete new list; a line left out of the input
            // is detached.
            manyOrd.deleteAll();
            while (dataIn.fetch()) {
                manyOrd.insert(item -> {
                    item.setTb_no_(tbNo);
                    // Numbers rows by the current count, so after the clear they get 1, 2, 3 in
                    // input order.
                    item.setIt_(manyOrd.size() + 1);
                    item.setOrd_no_(dataIn.getString("TBNo_"));
                    item.setOrd_it_(dataIn.getInt("It_"));
                });
            }
            tx.commit();
        }
        return dataOut.setOk();
    }

    @DataValidate(value = "tb_no_", name = "单据编号")
    public boolean updateFlowH_B(IHandle handle, DataRow headIn) throws DataException, WorkingException {
        String tbNo = headIn.getString("tb_no_");
        WorkflowConfig.updateFlowH_B(handle, tbNo);
        EntityOne<ECNChangeHEntity> oneH = EntityOne.open(handle, ECNChangeHEntity.class, tbNo)
                // 找不到数据
                .isEmptyThrow(() -> new DataQueryException(Lang.as("ECN变更单 %s 不存在！"), tbNo));
        //更新
        if (oneH.get().getStatus_() == 1) {
            throw new DataValidateException(String.format(Lang.as("单据 %s 已生效，不允许撤销，请重新进入此页面！"), tbNo));
        } else {
            oneH.update(item -> item.setStatus_(0));
        }
        return true;
    }

    /**
     * 复制ECN搜索。在原有基础上增加搜索条件
     *
     * @param handle 句柄
     * @param headIn 传入
     * @return 返回值
     * @throws DataQueryException 查询
     */
    @DataValidate(value = "tb_no_", message = "变更单号不允许为空")
    public DataSet copyECNSearch(IHandle handle, DataRow headIn) throws DataQueryException {
        String tbNo = headIn.getString("tb_no_");
        ECNChangeHEntity entityH = EntityOne.open(handle, ECNChangeHEntity.class, tbNo)
                //找不到数据
                .isEmptyThrow(() -> new DataQueryException(Lang.as("ECN变更单 %s 不存在！"), tbNo))
                .get();
        String partCode = entityH.getPart_code_();
        EntityMany<ECNChangeBEntity> entityMany = EntityMany.open(handle, ECNChangeBEntity.class, tbNo);
        // The codes of the 原始数据 rows are the materials a target BOM must contain; with no such
        // rows the material filter is left out.
        List<String> list = entityMany.stream().filter(item -> item.getOpera_type_() == ECNChangeBEntity.OperaTypeEnum.原始数据)
                .map(item -> item.getPart_code_()).toList();
        String bomType = entityH.getBom_type_();
        MysqlQuery ds = new MysqlQuery(handle);
        // distinct keeps one row per product and customer even when a BOM contains several of the
        // listed materials.
        ds.add("select distinct b.PartCode_,h.CusCode_,p.Desc_,p.Spec_,p.Unit_,p.Brand_,p.Class1_,p.Class2_,p.Class3_");
        ds.add("from %s b", "BOMB");
        ds.add("inner join %s l on b.CorpNo_=l.CorpNo_ and b.TBNo_=l.TBNo_", "BOML1");
        ds.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "BOMH");
        ds.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        SqlWhere where = ds.addWhere(headIn);
        where.eq("b.CorpNo_", handle.getCorpNo()).neq("b.PartCode_", partCode)
                .AND().eq("l.BomType_", "").or().eq("l.BomType_", bomType);
        if (!list.isEmpty()) {
            where.in("l.PartCode_", list);
        }
        where.eq("b.Final_", true);
        where.eq("p.Brand_").eq("p.Class1_").eq("p.Class2_").eq("p.Class3_");
        if (headIn.hasValue("SearchText_")) {
            where.AND().like("b.PartCode_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Desc_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Spec_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.PYCode_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        ds.openReadonly();
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(handle, SupInfoEntity.class);
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(handle, CusInfoEntity.class);
        while (ds.fetch()) {
            if (!Utils.isEmpty(ds.getString("CusCode_"))) {
                if (ds.getString("CusCode_").startsWith("S")) {
                    ds.setValue("ObjName", supList.getOrDefault(SupInfoEntity::getShortName_, ds.getString("CusCode_")));
                } else {
                    ds.setValue("ObjName", cusList.getOrDefault(CusInfoEntity::getShortName_, ds.getString("CusCode_")));
                }
            }
        }
        return ds.setOk();
    }

    /**
     * 复制ECN
     *
     * @param handle 句柄
     * @param dataIn 传入
     * @return 返回值
     * @throws DataQueryException 报错，查询
     */
    @DataValidate(value = "tb_no_", message = "变更单号不允许为空")
    public boolean copyECN(IHandle handle, DataSet dataIn) throws DataQueryException {
        String tbNo = dataIn.head().getString("tb_no_");//复制ECN的单号
        boolean onlyChangePartCode = dataIn.head().getBoolean("OnlyCopyPartCode");//替换材料只复制料号，其余沿用原始数据
        // The source header is expected to exist; get() is called without a presence check.
        ECNChangeHEntity oldH = EntityOne.open(handle, ECNChangeHEntity.class, tbNo).get();
        EntityMany<ECNChangeBEntity> entityMany = EntityMany.open(handle, ECNChangeBEntity.class, tbNo);
        try (Transaction tx = new Transaction(handle)) {
            while (dataIn.fetch()) {
                String partCode = dataIn.getString("part_code_");//成品编号
                String objCode = dataIn.getString("obj_code_");//对象编号
                DataSet dataSet = append(handle, DataRow.of("part_code_", partCode, "obj_code_", objCode));
                String newTBNo = dataSet.head().getString("tb_no_");
                EntityMany<ECNChangeBEntity> newMany = EntityMany.open(handle, ECNChangeBEntity.class, newTBNo);
                //更新head数据
                EntityOne.open(handle, ECNChangeHEntity.class, newTBNo).update(item -> {
                    item.setManage_no_(oldH.getManage_no_());
                    item.setRemark_(oldH.getRemark_());
                    item.setSubject_(oldH.getSubject_());
                    item.setChange_bom_(oldH.getChange_bom_());
                    item.setChange_need_(oldH.getChange_need_());
                    item.setBom_type_(oldH.getBom_type_());
                });
                // The target product's BOM lines, filtered by the source document's BOM type,
                // supply the quantities for copied snapshots.
                MysqlQuery bom = exportBOM(handle, objCode, partCode, oldH.getBom_type_());//当前成品的原始数据，按照目标接收
                List<ECNChangeBEntity> lists = new ArrayList<>();
                ECNChangeBEntity oldEntity = null;
                for (ECNChangeBEntity entity : entityMany) {
                    // A 原始数据 row is copied only when the target BOM has that material, and then
                    // takes the target BOM's quantities; otherwise oldEntity is cleared so a
                    // following 替换材料 row does not pair with it.
                    if (entity.getOpera_type_() == ECNChangeBEntity.OperaTypeEnum.原始数据) {
                        // 原始数据只复制目标BOM中存在的材料
                        if (bom.locate("PartCode_", entity.getPart_code_())) {
                            ECNChangeBEntity obj = new ECNChangeBEntity();
                            obj.setTb_no_(newTBNo);
                            obj.setIt_(entity.getIt_());
                            obj.setOpera_type_(ECNChangeBEntity.OperaTypeEnum.原始数据);
                            obj.setPart_code_(entity.getPart_code_());
                            obj.setProc_code_(entity.getProc_code_());
                            obj.setAss_num_(bom.getDouble("AssNum_"));
                            obj.setBase_num_(bom.getInt("BaseNum_"));
                            obj.setLose_rate_(bom.getDouble("LoseRate_"));
                            obj.setFixed_loss_(bom.getDouble("FixedLoss_"));
                            obj.setRemark_(entity.getRemark_());
                            obj.setFinal_(false);
                            lists.add(obj);
                            oldEntity = entity;
                        } else {
                            oldEntity = null;
                        }
                    } else if (entity.getOpera_type_() == ECNChangeBEntity.OperaTypeEnum.替换材料) {
                        // With OnlyCopyPartCode set and a copied snapshot before it, a 替换材料 row
                        // takes only its new code and copies process, quantities and remark from
                        // the source snapshot row.
                        if (onlyChangePartCode && oldEntity != null) {
                            ECNChangeBEntity obj = new ECNChangeBEntity();
                            obj.setTb_no_(newTBNo);
                            obj.setIt_(entity.getIt_());
                            obj.setOpera_type_(ECNChangeBEntity.OperaTypeEnum.替换材料);
                            obj.setPart_code_(entity.getPart_code_());
                            obj.setProc_code_(oldEntity.getProc_code_());
                            obj.setAss_num_(oldEntity.getAss_num_());
                            obj.setBase_num_(oldEntity.getBase_num_());
                            obj.setLose_rate_(oldEntity.getLose_rate_());
                            obj.setFixed_loss_(oldEntity.getFixed_loss_());
                            obj.setRemark_(oldEntity.getRemark_());
                            obj.setFinal_(false);
                            lists.add(obj);
                        } else {
                            // Without that flag, or without a copied snapshot, the 替换材料 row is
                            // copied as it stands.
                            ECNChangeBEntity obj = new ECNChangeBEntity();
                            obj.setTb_no_(newTBNo);
                            obj.setIt_(entity.getIt_());
                            obj.setOpera_type_(ECNChangeBEntity.OperaTypeEnum.替换材料);
                            obj.setPart_code_(entity.getPart_code_());
                            obj.setProc_code_(entity.getProc_code_());
                            obj.setAss_num_(entity.getAss_num_());
                            obj.setBase_num_(entity.getBase_num_());
                            obj.setLose_rate_(entity.getLose_rate_());
                            obj.setFixed_loss_(entity.getFixed_loss_());
                            obj.setRemark_(entity.getRemark_());
                            obj.setFinal_(false);
                            lists.add(obj);
                        }
                    } else {
                        // 数据变更, 删除材料 and 新增材料 rows are copied unchanged, even when their snapshot
                        // was left out.
                        ECNChangeBEntity obj = new ECNChangeBEntity();
                        obj.setTb_no_(newTBNo);
                        // it_ values are kept from the source, so the copy can have gaps where
                        // snapshots were left out.
                        obj.setIt_(entity.getIt_());
                        obj.setOpera_type_(entity.getOpera_type_());
                        obj.setPart_code_(entity.getPart_code_());
                        obj.setProc_code_(entity.getProc_code_());
                        obj.setAss_num_(entity.getAss_num_());
                        obj.setBase_num_(entity.getBase_num_());
                        obj.setLose_rate_(entity.getLose_rate_());
                        obj.setFixed_loss_(entity.getFixed_loss_());
                        obj.setRemark_(entity.getRemark_());
                        obj.setFinal_(false);
                        lists.add(obj);
                    }
                }
                newMany.insert(lists);
            }
            tx.commit();
        }
        return true;
    }

    /**
     * 导出生效后的数据
     *
     * @param handle 句柄
     * @param headIn tb_no_ 单据
     * @return 返回值
     * @throws DataException 带数据
     */
    @DataValidate(value = "tb_no_", message = "变更单号不允许为空")
    public DataSet searchECNMrp(IHandle handle, DataRow headIn) throws DataException {
        // Builds the view of a confirmed document's stored MRP results: one row per material with
        // an HTML Description_ and its detail rows as JSON in MrpDetail.
        String tbNo = headIn.getString("tb_no_");
        //是否为原始数据
        MysqlQuery data = new MysqlQuery(handle);
        // Groups body rows by material and keeps the highest OperaTypeEnum ordinal, which decides
        // the operation label shown for a material that appears in several rows.
        data.add("select part_code_,max(opera_type_) as opera_type_ from %s", "t_ecn_change_b");
        data.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tb_no_", tbNo).build();
        data.add("group by part_code_");
        data.add("order by UID_");
        data.openReadonly();
        MysqlQuery query4 = new MysqlQuery(handle);
        query4.add("select part_code_,desc_,spec_,unit_,cur_stock_,warn_num_,max_stock_,pur_num_,ord_num_,make_num_,");
        query4.add("plan_num_,balance_num_,suggest_back_,suggest_pur_,update_date_,update_user_,bom_level_");
        query4.add("from %s", "t_ecn_change_mrp");
        query4.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tb_no_", tbNo).build();
        query4.openReadonly();
        // All detail rows of the document are loaded once and scanned again for each material
        // below.
        DataSet dataSet = EntityMany.open(handle, ECNChangeMRPDetailEntity.class, tbNo).dataSet().disableStorage();
        BatchCache<PurHeadEntity> purhList = EntityQuery.findBatch(handle, PurHeadEntity.class);
        while (query4.fetch()) {
            query4.setValue("tb_no_", headIn.getString("tb_no_"));
            //原始数据
            ECNChangeBEntity.OperaTypeEnum opera = null;
            if (data.locate("part_code_", query4.getString("part_code_"))) {
                opera = data.getEnum("opera_type_", ECNChangeBEntity.OperaTypeEnum.class);
            }
            //增加超链接
            UrlRecord url = new UrlRecord();
            url.setSite("PartInfo");
            url.putParam("code", query4.getString("part_code_"));
            //拼接说明字段描述
            StringBuilder str = new StringBuilder();
            // The description is HTML: Desc_ and Spec_ are escaped because they are placed inside
            // a link to the part page.
            str.append(String.format("%s<strong>%s</strong>；", Lang.as("操作类型："), opera == null ? "" : Lang.as(opera.name())));
            str.append(String.format(Lang.as("料品编号：%s；"), query4.getString("part_code_")));
            str.append(String.format("%s<a href=\"%s\">%s</a> %s；", Lang.as("品名规格："), url.getUrl(), UIComponent.escape(query4.getString("desc_")), UIComponent.escape(query4.getString("spec_"))));
            str.append(String.format(Lang.as("单位：%s；"), query4.getString("unit_")));
            str.append(String.format(Lang.as("库存：%s；"), Utils.formatFloat("#.####", query4.getDouble("cur_stock_"))));
            str.append(String.format(Lang.as("安全库存下限：%s；"), Utils.formatFloat("#.####", query4.getDouble("warn_num_"))));
            str.append(String.format(Lang.as("安全库存上限：%s；"), Utils.formatFloat("#.####", query4.getDouble("max_stock_"))));
            str.append(String.format(Lang.as("待进货量：%s；"), Utils.formatFloat("#.####", query4.getDouble("pur_num_"))));
            str.append(String.format(Lang.as("待出货量：%s；"), Utils.formatFloat("#.####", query4.getDouble("ord_num_"))));
            str.append(String.format(Lang.as("待生产量：%s；"), Utils.formatFloat("#.####", query4.getDouble("make_num_"))));
            str.append(String.format(Lang.as("待领料量：%s；"), Utils.formatFloat("#.####", query4.getDouble("plan_num_"))));
            str.append(String.format("%s<strong style='color:black'>%s</strong>；", Lang.as("平衡量："), Utils.formatFloat("#.####", query4.getDouble("balance_num_"))));
            // A positive suggestion is shown in bold red; a bom_level_ above 0 switches the labels
            // from return and purchase to stop and production.
            str.append(String.format("<span style=\"%s\">%s：%s</span>；", query4.getDouble("suggest_back_") > 0 ? "color:red;font-weight: bold" : ""
                    , query4.getInt("bom_level_") > 0 ? Lang.as("建议停产") : Lang.as("建议退货"), Utils.formatFloat("#.####", query4.getDouble("suggest_back_"))));
            str.append(String.format("<span style=\"%s\">%s：%s</span>；", query4.getDouble("suggest_pur_") > 0 ? "color:red;font-weight: bold" : ""
                    , query4.getInt("bom_level_") > 0 ? Lang.as("建议生产") : Lang.as("建议采购"), Utils.formatFloat("#.####", query4.getDouble("suggest_pur_"))));
            // A non-zero purchase suggestion adds a link that passes the document, material and
            // quantity to FrmECNChange.createTB.
            if (query4.getDouble("suggest_pur_") != 0) {
                str.append(String.format("（<a href=\"FrmECNChange.createTB?tbNo=%s&partCode=%s&reqNum=%s\">%s</a>）",
                        tbNo, query4.getString("part_code_"), query4.getDouble("suggest_pur_"), query4.getInt("bom_level_") > 0 ? Lang.as("转生产订单") : Lang.as("转采购订单")));
            }
            query4.setValue("Description_", str.toString());
            //收集当前料号的MRP明细
            DataSet dataDetail = new DataSet();
            // Rewinds the detail set, because the previous material's scan left its cursor at the
            // end.
            dataSet.first();
            while (dataSet.fetch()) {
                if (dataSet.getString("part_code_").equals(query4.getString("part_code_"))) {
                    // Matching details are copied into the per-material set, and the checks below
                    // read that copied row.
                    dataDetail.append().copyRecord(dataSet.current());
                    //操作按钮
                    ECNChangeMRPDetailEntity.SrcTypeEnum srcType = dataDetail.getEnum("src_type_", ECNChangeMRPDetailEntity.SrcTypeEnum.class);
                    String objNo = dataDetail.getString("src_no_");
                    int objIt = dataDetail.getInt("src_it_");
                    String partCode = query4.getString("part_code_");
                    //判断下是否能作废发单
                    if (ECNChangeBEntity.OperaTypeEnum.原始数据 == opera &&
                            srcType == ECNChangeMRPDetailEntity.SrcTypeEnum.待进货量 &&
                            objNo.startsWith(TBType.DA.name())) {
                        Optional<PurHeadEntity> option = purhList.get(objNo);
                        if (option.isPresent()) {
                            PurHeadEntity purHeadEntity = option.get();
                            if (purHeadEntity.getStatus_() == 1) {
                                dataDetail.setValue("opera", String.format("<a href='javascript:updateFinish(\"%s\",\"%s\",2)'>%s</a>"
                                        , objNo, objIt, Lang.as("结案")));
                            } else if (objIt > 0) {//多项次更新
                                dataDetail.setValue("opera", String.format("<a href='javascript:alertDeleteDA(\"%s\",\"%s\")'>%s</a>"
                                        , objNo, objIt, Lang.as("删除")));
                            }
                        }
                        // Such a detail skips the next check whether or not a link was added.
                        continue;
                    }
                    // 判断操作类型：替换材料或者新增材料==待领料
                    if ((ECNChangeBEntity.OperaTypeEnum.替换材料 == opera || ECNChangeBEntity.OperaTypeEnum.新增材料 == opera)
                            && srcType == ECNChangeMRPDetailEntity.SrcTypeEnum.待领料量) {
                        EntityOne<Makelistb> one = EntityOne.open(handle, Makelistb.class, where -> {
                            //按订单序号过滤，一单一料
                            where.eq("OrdNo_", objNo).eq("PartCode_", partCode).eq("OrdIt_", objIt);
                        });
                        if (one.isPresent()) {
                            Makelistb makelistb = one.get();
                            //弹窗点击显示创建采购单
                            if (makelistb.getPurStatus_() == Makelistb.PurStatusEnum.待转采购) {
                                // Plan rows still 待转采购 get an order link; the corps listed here
                                // get createDA and all others submitDA, with the same arguments.
                                if ("164003".equals(handle.getCorpNo()) || "184022".equals(handle.getCorpNo())) {
                                    //发单动作
                                    dataDetail.setValue("opera", String.format("<a href='javascript:createDA(\"%s\",\"%s\",\"%s\",\"%s\")'>%s</a>",
                                            objNo, objIt, partCode, dataDetail.getDouble("remain_num_"), query4.getInt("bom_level_") > 0 ? Lang.as("转生产订单") : Lang.as("转采购订单")));
                                } else {
                                    dataDetail.setValue("opera", String.format("<a href='javascript:submitDA(\"%s\",\"%s\",\"%s\",\"%s\")'>%s</a>",
                                            objNo, objIt, partCode, dataDetail.getDouble("remain_num_"), query4.getInt("bom_level_") > 0 ? Lang.as("转生产订单") : Lang.as("转采购订单")));
                                }
                            }
                            //需要把生管号转出
                            if (query4.getInt("bom_level_") == 0) {
                                dataDetail.setValue("ordNum", makelistb.getOrdNum_());
                            }
                        }
                    }
                }
            }
            query4.setValue("MrpDetail", dataDetail.json());
        }
        return query4.setOk();
    }

    /**
     * 导出单个生效ECN的MRP计算数据
     *
     * @param handle 句柄
     * @param headIn tb_no_    单据号码
     *               part_code_    成品料号
     * @return 返回值
     */
    @DataValidates({
            @DataValidate(value = "tb_no_", message = "变更单号不允许为空！"),
            @DataValidate(value = "part_code_", message = "料品编号不允许为空！")
    })
    public DataSet exportECNMrp(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("tb_no_");
        String partCode = headIn.getString("part_code_");
        //是否为原始数据
        MysqlQuery data = new MysqlQuery(handle);
        data.add("select part_code_,max(opera_type_) as opera_type_ from %s", "t_ecn_change_b");
        data.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tb_no_", tbNo).build();
        data.add("group by part_code_");
        data.openReadonly();
        DataSet dataSet = new DataSet();
        EntityOne<ECNChangeMRPEntity> ecnOne = EntityOne.open(handle, ECNChangeMRPEntity.class, tbNo, partCode);
        if (ecnOne.isPresent()) {
            DataRow query3 = ecnOne.dataSet().current();
            dataSet = EntityMany.open(handle, ECNChangeMRPDetailEntity.class, tbNo, partCode).dataSet().disableStorage();
            if (headIn.hasValue("part_code_")) {
                StringBuilder str1 = new StringBuilder();
                String operaName = "";
                // The operation name comes from the highest OperaTypeEnum ordinal among the
                // material's body rows, as in searchECNMrp, and stays empty when the material is
                // not in the body.
                if (data.locate("part_code_", query3.getString("part_code_"))) {
                    operaName = data.getEnum("opera_type_", ECNChangeBEntity.OperaTypeEnum.class).name();
                }
                str1.append(String.format(Lang.as("品名规格：%s %s；"), query3.getString("desc_"), query3.getString("spec_")));
                str1.append(String.format(Lang.as("单位：%s；"), query3.getString("unit_")));
                str1.append(String.format(Lang.as("库存：%s；"), Utils.formatFloat("#.####", query3.getDouble("cur_stock_"))));
                str1.append(String.format(Lang.as("安全库存下限：%s；"), Utils.formatFloat("#.####", query3.getDouble("warn_num_"))));
                str1.append(String.format(Lang.as("安全库存上限：%s；"), Utils.formatFloat("#.####", query3.getDouble("max_stock_"))));
                str1.append(String.format(Lang.as("待进货量：%s；"), Utils.formatFloat("#.####", query3.getDouble("pur_num_"))));
                str1.append(String.format(Lang.as("待出货量：%s；"), Utils.formatFloat("#.####", query3.getDouble("ord_num_"))));
                str1.append(String.format(Lang.as("待生产量：%s；"), Utils.formatFloat("#.####", query3.getDouble("make_num_"))));
                str1.append(String.format(Lang.as("待领料量：%s；"), Utils.formatFloat("#.####", query3.getDouble("plan_num_"))));
                str1.append(String.format(Lang.as("平衡量：%s；"), Utils.formatFloat("#.####", query3.getDouble("balance_num_"))));
                str1.append(String.format("%s：%s；", query3.getInt("bom_level_") > 0 ? Lang.as("建议停产") : Lang.as("建议退货"), Utils.formatFloat("#.####", query3.getDouble("suggest_back_"))));
                str1.append(String.format("%s：%s；", query3.getInt("bom_level_") > 0 ? Lang.as("建议生产") : Lang.as("建议采购"), Utils.formatFloat("#.####", query3.getDouble("suggest_pur_"))));
                dataSet.head().setValue("Description_", operaName + "；" + str1.toString());
            }
            // Replaces each stored src_type_ with its enum name for display.
            while (dataSet.fetch()) {
                dataSet.setValue("src_type_", dataSet.getEnum("src_type_", ECNChangeMRPDetailEntity.SrcTypeEnum.class).name());
            }
        }
        return dataSet.setOk();
    }

    /**
     * 获取可打印data数据
     *
     * @param handle 句柄
     * @param headIn tb_no_ 单据编号
     * @return 打印数据
     * @throws DataException 报错
     */
    @DataValidate(value = "tb_no_", name = "单据编号")
    public DataSet getPrintData(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("tb_no_");
        // 查询主表数据
        Optional<ECNChangeHEntity> headOption = EntityQuery.findOne(handle, ECNChangeHEntity.class, tbNo);
        if (headOption.isEmpty()) {
            throw new DataQueryException(Lang.as("找不到单据编号 %s"), tbNo);
        }
        ECNChangeHEntity headEntity = headOption.get();
        DataSet dataOut = new DataSet();
        // 加载表头主数据
        dataOut.head().loadFromEntity(headEntity);
        //查询成品数据
        BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
        // A product or material missing from part info leaves those columns unset instead of
        // failing the print.
        partList.get(headEntity.getPart_code_()).ifPresent(item -> {
            dataOut.head().setValue("Desc_", item.getDesc_());
            dataOut.head().setValue("Spec_", item.getSpec_());
            dataOut.head().setValue("Unit_", item.getUnit_());
        });
        //查询客供商
        String objCode = headEntity.getObj_code_();
        if (!Utils.isEmpty(objCode)) {
            if (objCode.startsWith("S")) {
                BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(handle, SupInfoEntity.class);
                dataOut.head().setValue("obj_name_", supList.getOrDefault(SupInfoEntity::getShortName_, objCode));
            } else {
                BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(handle, CusInfoEntity.class);
                dataOut.head().setValue("obj_name_", cusList.getOrDefault(CusInfoEntity::getShortName_, objCode));
            }
        }
        //设置其他默认信息
        dataOut.head().setValue("app_name_", userList.getName(headEntity.getApp_user_()));
        dataOut.head().setValue("update_name_", userList.getName(headEntity.getUpdate_user_()));
        ReportOptions app = new ReportOptions(handle);
        dataOut.head().setValue("CorpName", app.getCorpName());
        // 查询单身数据
        Set<ECNChangeBEntity> bodySet = EntityQuery.findMany(handle, ECNChangeBEntity.class, tbNo);
        BatchCache<BomProcessEntity> processList = EntityQuery.findBatch(handle, BomProcessEntity.class);
        for (ECNChangeBEntity entity : bodySet) {
            dataOut.createDataRow().loadFromEntity(entity);
            //带入部份值
            partList.get(entity.getPart_code_()).ifPresent(item -> {
                dataOut.setValue("Desc_", item.getDesc_());
                dataOut.setValue("Spec_", item.getSpec_());
                dataOut.setValue("Unit_", item.getUnit_());
            });
            // The operation type is written as its enum name so the printout shows text instead of
            // a number.
            dataOut.setValue("opera_type_", entity.getOpera_type_().name());
            String procName = processList.getOrDefault(BomProcessEntity::getName_, entity.getProc_code_());
            dataOut.setValue("proc_name_", procName);
            dataOut.setValue("app_name_", userList.getName(entity.getApp_user_()));
            dataOut.setValue("update_name_", userList.getName(entity.getUpdate_user_()));
        }
        return dataOut.setOk();
    }

    /**
     * Flattens headers and body rows of confirmed and pending documents (status 1 and 2) into one
     * list for detail search, sorted by document and row, with header columns blanked after the
     * first row of each document.
     */
    public DataSet searchDetail(IHandle handle, DataRow headIn) {
        BuildQuery f = new BuildQuery(handle);
        f.byField("h.corp_no_", handle.getCorpNo());
        f.byBetween("h.tb_date_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("tb_no_")) {
            f.byField("h.tb_no_", headIn.getString("tb_no_"));
        }
        if (headIn.hasValue("part_code_")) {
            // Each byLink matches its text against several columns, such as product code,
            // description and spec.
            f.byLink(new String[]{"h.part_code_", "p1.Desc_", "p1.Spec_"}, headIn.getString("part_code_"));
        }
        if (headIn.hasValue("meterial_code_")) {
            f.byLink(new String[]{"b.part_code_", "p2.Desc_", "p2.Spec_"}, headIn.getString("meterial_code_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"h.subject_", "h.manage_no_", "h.remark_", "b.remark_"}, headIn.getString("SearchText_"));
        }
        f.byRange("h.status_", new int[]{1, 2});
        f.add("select h.tb_no_,h.tb_date_,h.part_code_,h.manage_no_,h.subject_,h.change_bom_,h.change_need_,b.it_,");
        f.add("b.part_code_ as lpart_code_,b.proc_code_,b.opera_type_,b.ass_num_,b.base_num_,b.lose_rate_,b.select_,");
        f.add("p1.Desc_,p1.Spec_,p2.Desc_ as lDesc_,p2.Spec_ as lSpec_,h.tb_no_ as tb_no");
        f.add("from %s h", "t_ecn_change_h");
        f.add("inner join %s b on h.corp_no_=b.corp_no_ and h.tb_no_=b.tb_no_", "t_ecn_change_b");
        f.add("inner join %s p1 on h.corp_no_=p1.CorpNo_ and h.part_code_=p1.Code_", "PartInfo");
        f.add("inner join %s p2 on b.corp_no_=p2.CorpNo_ and b.part_code_=p2.Code_", "PartInfo");
        f.setOrderText("order by b.tb_no_,b.it_");
        MysqlQuery query9 = f.openReadonly();
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(handle, BomProcessEntity.class);
        DataSet dataOut = new DataSet();
        while (query9.fetch()) {
            // When the search names a material, only matching body rows come back, so the other
            // row of each pair is added too: the snapshot before a 替换材料 row, or the operation row
            // after a 原始数据 row.
            if (headIn.hasValue("meterial_code_")) {
                if (query9.getEnum("opera_type_", ECNChangeBEntity.OperaTypeEnum.class) == ECNChangeBEntity.OperaTypeEnum.替换材料) {
                    // 压入原始数据
                    addOriginal(handle, dataOut, query9.getString("tb_no_"), query9.getInt("it_") - 1, procBatch);
                }
                if (query9.getEnum("opera_type_", ECNChangeBEntity.OperaTypeEnum.class) == ECNChangeBEntity.OperaTypeEnum.原始数据) {
                    // 压入对应的变更数据
                    addOriginal(handle, dataOut, query9.getString("tb_no_"), query9.getInt("it_") + 1, procBatch);
                }
            }
            dataOut.append().copyRecord(query9.current());
            // The three flags are turned into the localized 是/否 texts.
            dataOut.setValue("change_bom", query9.getBoolean("change_bom_") ? Lang.as("是") : Lang.as("否"));
            dataOut.setValue("change_need", query9.getBoolean("change_need_") ? Lang.as("是") : Lang.as("否"));
            dataOut.setValue("select", query9.getBoolean("select_") ? Lang.as("是") : Lang.as("否"));
            dataOut.setValue("proc_name_", procBatch.getOrDefault(BomProcessEntity::getName_, query9.getString("proc_code_")));
        }
        String oldTBNo = "";
        // Sorting by tb_no_ and it_ places rows added by addOriginal next to the rows they pair
        // with.
        dataOut.setSort(new String[]{"tb_no_", "it_"});
        dataOut.first();
        while (dataOut.fetch()) {
            // Header columns are blanked on all but the first row of a document. The alias tb_no
            // is cleared and tb_no_ is kept, so the comparison key survives the blanking.
            if (oldTBNo.equals(dataOut.getString("tb_no_"))) {
                dataOut.setValue("tb_no", "").setValue("tb_date_", "").setValue("part_code_", "")
                        .setValue("manage_no_", "").setValue("subject_", "").setValue("change_bom", "")
                        .setValue("change_need", "").setValue("Desc_", "").setValue("Spec_", "");
            }
            oldTBNo = dataOut.getString("tb_no_");
        }
        return dataOut.setOk();
    }

    /**
     * Appends the single body row at the given number, with the same columns and formatting as
     * searchDetail's own rows; when no row exists nothing is added.
     */
    private void addOriginal(IHandle handle, DataSet dataOut, String tbNo, int it, BatchCache<BomProcessEntity> procBatch) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select h.tb_no_,h.tb_date_,h.part_code_,h.manage_no_,h.subject_,h.change_bom_,h.change_need_,b.it_,");
        ds.add("b.part_code_ as lpart_code_,b.proc_code_,b.opera_type_,b.ass_num_,b.base_num_,b.lose_rate_,b.select_,");
        ds.add("p1.Desc_,p1.Spec_,p2.Desc_ as lDesc_,p2.Spec_ as lSpec_,h.tb_no_ as tb_no");
        ds.add("from %s h", "t_ecn_change_h");
        ds.add("inner join %s b on h.corp_no_=b.corp_no_ and h.tb_no_=b.tb_no_", "t_ecn_change_b");
        ds.add("inner join %s p1 on h.corp_no_=p1.CorpNo_ and h.part_code_=p1.Code_", "PartInfo");
        ds.add("inner join %s p2 on b.corp_no_=p2.CorpNo_ and b.part_code_=p2.Code_", "PartInfo");
        ds.addWhere().eq("b.corp_no_", handle.getCorpNo()).eq("b.tb_no_", tbNo).eq("b.it_", it).build();
        ds.openReadonly();
        if (!ds.eof()) {
            dataOut.append().copyRecord(ds.current());
            dataOut.setValue("change_bom", ds.getBoolean("change_bom_") ? Lang.as("是") : Lang.as("否"));
            dataOut.setValue("change_need", ds.getBoolean("change_need_") ? Lang.as("是") : Lang.as("否"));
            dataOut.setValue("select", ds.getBoolean("select_") ? Lang.as("是") : Lang.as("否"));
            dataOut.setValue("proc_name_", procBatch.getOrDefault(BomProcessEntity::getName_, ds.getString("proc_code_")));
        }
    }

    /**
     * Standalone entry point that hands this class to ServiceSign.buildSourceCode.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrECNChange.class);
    }
}
