/*
 * Keeps barcode-collector projects and their scanned rows, and turns them into retail (BE) and
 * stocktake (AE) documents through local trade and stock services. append stores a scanned batch,
 * and depending on the online flag and object type it rewrites an existing document whose number
 * is the project code. For a general project that carries a logistics code, it instead creates,
 * fills and confirms a new retail document. callBack, searchCollectorDetail, importProject and
 * createTranBE all map a scanned code to a part by matching IDCode_, Barcode_, OldBarcode_ or
 * BoxCode_, and multiply the quantity by BoxNum_ for box codes. The private helpers modifyTranBE,
 * modifyTranAE and addPartBE rewrite documents in memory, and append, deleteProject and
 * importProject commit their Transaction only as their last step.
 */
package com.sytenix.pur.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.MD5;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;

import com.sytenix.pur.entity.CollectorDetailEntity;
import com.sytenix.pur.entity.LogisticsCompany;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.PathVariable;

import site.diteng.common.admin.entity.QRCodeEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableStockLessControl;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.user.LocalDefaultWHOut;
import site.diteng.common.admin.services.options.user.SalesValueByCusInfo;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.forms.TVirtualProduct;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.GetVipProductPrice;
import site.diteng.common.pur.entity.CollectorProjectEntity;
import site.diteng.common.pur.utils.CollectorUtils;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.csp.api.ApiCollector;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.CspServer;

/**
 * Prototype scope gives every injection point or lookup a fresh instance, so the injected userList
 * is the only per-instance state and no scan data is kept between calls.
 */
@Component
@Scope("prototype")
@Description(value = "采集器服务")
@LastModified(name = "张三", date = "2023-12-06")
public class SvrCollector implements ApiCollector {
    private static final Logger log = LoggerFactory.getLogger(SvrCollector.class);
    /**
     * Status codes that callBack writes into status_: 1 when exactly one part matched, 0 when
     * several matched and the newest was used, and -1 when the code was not found.
     */
    public enum CollectorStatus {
        成功(1), 警告(0), 错误(-1);
        private int sign;

        CollectorStatus(int sign) {
            this.sign = sign;
        }

        public int getSign() {
            return sign;
        }
    }

    /**
     * Used only by createTranBE to turn a customer's salesman code into the seller name written on
     * the new retail document.
     */
    @Autowired
    private UserList userList;

    @Description(value = "查询采集项目以及数据,用于采集器接口返回")
    @DataValidate(value = "code_", name = "项目编号", message = "%s 不能为空")
    public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException {
        String projCode = headIn.getString("code_");
        DataSet dataOut = EntityMany.open(handle, CollectorDetailEntity.class, projCode).
                dataSet().
                disableStorage();

        DataRow head = EntityOne
                .open(handle, CollectorProjectEntity.class, projCode)
                .isEmptyThrow(() -> new DataValidateException(String
                        .format(Lang.as("本帐套下找不到项目 %s ，请检查二维码所属帐套与扫码机登录帐套是否一致"),
                                projCode)))
                .dataSet()
                .current();
        // Merging the project record into the head lets the caller read the project settings and
        // its scanned rows from a single data set.
        dataOut.head().copyValues(head);
        return dataOut.setOk();
    }

    @Description(value = "新增/修改采集项目以及数据")
    @DataValidates({
            @DataValidate(value = "code_", name = "项目编号", message = "%s 不能为空"),
            @DataValidate(value = "name_", name = "项目名称", message = "%s 不能为空"),
            @DataValidate(value = "type_", name = "项目类别(登记/审核)", message = "%s 不能为空"),
            @DataValidate(value = "obj_type_", name = "对象类型", message = "%s 不能为空"),
    })
    public boolean append(IHandle handle, DataSet dataIn) throws ServiceExecuteException, PartNotFindException, CusNotFindException, WorkingException, DataValidateException {

        DataRow headIn = dataIn.head();
        String projCode = headIn.getString("code_");

        // Writes the whole incoming batch to the log as JSON at info level, including every
        // scanned row.
        log.info("dataIn {} ", dataIn.json());
        // Everything below, including the trade and stock service calls, commits together at the
        // end; an exception closes the transaction without commit.
        try (Transaction tx = new Transaction(handle)) {
            //检查是否有运送单号,如果有运送单号的话就不生成采集项目
            String logisticsCode = null; //物流单号

            // Finds the first row that is a logistics code, either by carrier prefix or because
            // its remark equals the translated label for a logistics number. The loop stops at
            // that first match. A found code sends general projects in offline mode to
            // createTranBE, and in every mode it skips storing the project.
            dataIn.first();
            while (dataIn.fetch()) {
                if (isLogisticsCode(dataIn.getString("code_"))
                        || Lang.as("物流单号").equals(dataIn.getString("remark_"))) {
                    logisticsCode = dataIn.getString("code_");
                    break;
                }
            }
            // A set, so duplicate scanned codes collapse into one entry; the logistics code, if
            // any, is included too. modifyTranBE uses it to find document lines that were not
            // scanned, and createTranBE uses it to batch-load part info.
            Set<String> partCodes = dataIn.records().stream()
                    .map(row -> row.getString("code_"))
                    .collect(Collectors.toSet());

            //找一下没有匹配上的数据
            SqlText sql = new SqlText(SqlServerType.Mysql);
            sql.add("select * from %s", "t_collector_detail");
            sql.addWhere().eq("corp_no_", handle.getCorpNo())
                    .eq("proj_code_", projCode)
                    .build();
            sql.add("and code_ not in ('" + String.join("','", partCodes) + "')");

            //云端手持端数据同步逻辑
            if (headIn.getBoolean("isOnline")) {//云端模式
                // Retail: modifyTranBE with isNeedDel true replaces each line quantity with the
                // scanned one and drops unscanned lines, and the modify service then saves the
                // result. Stocktake: modifyTranAE uses the row's old_num_ as the baseline, ignores
                // unknown codes and saves itself. Any other object type throws, which rolls the
                // transaction back.
                switch (headIn.getEnum("obj_type_", CollectorProjectEntity.CollectorObjTypeEnum.class)) {
                    case 零售单:
                        DataSet tranBEData = modifyTranBE(handle, projCode, headIn, dataIn, partCodes, true);

                        TradeServices.TAppTranBE.modify.callLocal(handle, tranBEData).isOkElseThrow();
                        break;
                    case 盘点单:
                        modifyTranAE(handle, projCode, headIn, dataIn, true, false);
                        break;
                    default:
                        throw new IllegalArgumentException("Unexpected value: " + headIn.getEnum("obj_type_", CollectorProjectEntity.CollectorObjTypeEnum.class));
                }
            } else {//采集器模式
                // Offline mode touches documents only for general projects that carry a logistics
                // code; every other offline batch is just stored as a project below.
                if (headIn.getEnum("obj_type_", CollectorProjectEntity.CollectorObjTypeEnum.class) == CollectorProjectEntity.CollectorObjTypeEnum.通用) {
                    if (logisticsCode != null) {
                        createTranBE(handle, headIn, dataIn, partCodes, logisticsCode);
                    }
                }
            }

            // When a logistics code was found, the batch becomes a retail document and no
            // collector project or detail row is written for it.
            if (logisticsCode == null) {
                String name = headIn.getString("name_");
                // Names are cut to their first 20 characters, so a 25-character name keeps
                // characters 1 to 20.
                if (name.length() > 20)
                    name = name.substring(0, 20);
                String projName = name;
                // Upsert keyed by project code. An existing project gets only its name and, if
                // given, its remark refreshed. type_, obj_type_, confirm_ and callback_ are
                // written only when the project is first inserted.
                EntityOne.open(handle, CollectorProjectEntity.class, projCode)
                        .update(item -> {
                            item.setName_(projName);
                            if (headIn.hasValue("remark_"))
                                item.setRemark_(headIn.getString("remark_"));
                        })
                        .orElseInsert(item -> {
                            item.setCode_(projCode);
                            item.setName_(projName);
                            item.setType_(headIn.getEnum("type_", CollectorProjectEntity.CollectorTypeEnum.class));
                            item.setObj_type_(headIn.getEnum("obj_type_", CollectorProjectEntity.CollectorObjTypeEnum.class));
                            item.setConfirm_(headIn.getString("confirm_"));
                            if (headIn.hasValue("callback_"))
                                item.setCallback_(headIn.getString("callback_"));
                            if (headIn.hasValue("remark_"))
                                item.setRemark_(headIn.getString("remark_"));
                        });
                // Each row is upserted by project code and scanned code, and num_ overwrites the
                // stored count rather than adding to it. If one batch repeats a code, the last row
                // with that code wins.
                dataIn.first();
                while (dataIn.fetch()) {
                    DataRow current = dataIn.current();
                    String partCode = current.getString("code_");
                    EntityOne
                            .open(handle, CollectorDetailEntity.class, projCode, partCode)
                            .update(item -> {
                                item.setNum_(current.getDouble("num_"));
                                if (current.hasValue("last_scan_time_"))
                                    item.setLast_scan_time_(current.getDatetime("last_scan_time_"));
                                if (current.hasValue("desc_")) {
                                    String desc = current.getString("desc_");
                                    // Descriptions longer than 99 characters keep only their first
                                    // 99; the same rule applies on insert below.
                                    item.setDesc_(desc.length() > 99 ? desc.substring(0, 99) : desc);
                                }
                                if (current.hasValue("remark_"))
                                    item.setRemark_(current.getString("remark_"));
                            })
                            .orElseInsert(item -> {
                                item.setProj_code_(projCode);
                                item.setCode_(partCode);
                                item.setNum_(current.getDouble("num_"));
                                if (current.hasValue("last_scan_time_"))
                                    item.setLast_scan_time_(current.getDatetime("last_scan_time_"));
                                if (current.hasValue("desc_")) {
                                    String desc = current.getString("desc_");
                                    item.setDesc_(desc.length() > 99 ? desc.substring(0, 99) : desc);
                                }
                                if (current.hasValue("remark_"))
                                    item.setRemark_(current.getString("remark_"));
                            });
                }
            }

            tx.commit();
        }
        return true;
    }


    /**
     * Loads retail document tbNo and applies the scanned rows to it in memory; the caller must
     * save the returned set through the modify service. With isNeedDel true a scanned quantity
     * replaces the line quantity; with false it is added. For example, a line with Num_ 3, a scan
     * of 2 and OriUP_ 10 ends with Num_ 5 and OriAmount_ 50 when adding. Codes not already on the
     * document go to addPartBE.
     */
    private DataSet modifyTranBE(IHandle handle, String tbNo, DataRow headIn, DataSet dataIn, Collection<String> partCodes, boolean isNeedDel) throws ServiceExecuteException, WorkingException, DataValidateException, PartNotFindException, CusNotFindException {
        // 查出零售单数据
        DataSet tranBEData = TradeServices.TAppTranBE.download.callLocal(handle, DataRow.of("TBNo_", tbNo)).elseThrow();
        // A document whose Status_ is 1 is treated as already effective, and no quantities may be
        // changed on it.
        if (tranBEData.head().getInt("Status_") == 1) {
            throw new DataValidateException(Lang.as("单据已生效,无法再导入数据"));
        }
        if (headIn.hasValue("remark_"))
            tranBEData.head().setValue("Remark_", headIn.getString("remark_"));

        dataIn.first();
        while (dataIn.fetch()) {
            // locate moves the document cursor onto the matching line, so the setValue calls below
            // edit that line.
            if (tranBEData.locate("PartCode_", dataIn.getString("code_"))) {
                double num;
                if (isNeedDel)
                    num = dataIn.getDouble("num_");
                else
                    num = dataIn.getDouble("num_") + tranBEData.getDouble("Num_");
                double oriAmount = num * tranBEData.getDouble("OriUP_");
                // A zero unit rate is stored as 1 before dividing, so Num1_ equals Num_ instead of
                // dividing by zero.
                if (tranBEData.getDouble("Rate1_") == 0)
                    tranBEData.setValue("Rate1_", 1);
                tranBEData.setValue("Num1_", num / tranBEData.getDouble("Rate1_"))
                        .setValue("Num_", num)
                        .setValue("OriAmount_", oriAmount);
            } else {
                // Passes the whole input row; addPartBE reads code_, num_ and remark_ from it.
                addPartBE(handle, tranBEData, dataIn.current());
            }
        }
        //需要将不存在的数据删除
        if (isNeedDel) {
            tranBEData.first();
            while (tranBEData.fetch())
                if (!partCodes.contains(tranBEData.getString("PartCode_")))
                    tranBEData.delete();
        }
        return tranBEData;
    }

    /**
     * Loads stocktake document tbNo, applies the scanned counts to it and saves it through the
     * modify service. isHasOld selects the baseline for the change quantity: old_num_ from the
     * input row, or the line's CurStock_. isImport lets codes that are not yet on the document be
     * added as new lines; without it such codes are skipped.
     */
    private void modifyTranAE(IHandle handle, String tbNo, DataRow headIn, DataSet dataIn, boolean isHasOld, boolean isImport) throws ServiceExecuteException, WorkingException {
        // 查询盘点单数据
        DataSet tranAEData = StockServices.TAppTranAE.download.callLocal(handle, DataRow.of("TBNo_", tbNo)).elseThrow();
        // A document with no lines and an empty head is taken as not found, and the method returns
        // without saving anything.
        if (tranAEData.eof() && tranAEData.head().size() == 0)
            return;

        if (headIn.hasValue("remark_"))
            tranAEData.head().setValue("Remark_", headIn.getString("remark_"));
        dataIn.first();
        double TOriAmount = 0;
        // The document warehouse is both the stock lookup location for new products and the
        // CWCode_ written on added lines.
        String WHCode = tranAEData.head().getString("WHCode_");
        while (dataIn.fetch()) {
            if (tranAEData.locate("PartCode_", dataIn.getString("code_"))) {
                double newNum = dataIn.getDouble("num_");
                // Change quantity is the counted quantity minus the baseline. For example,
                // CurStock_ 8 with a scan of 5 gives NewStock_ 5, Num_ -3, and with OriUP_ 2 an
                // OriAmount_ of -6.
                double oldNum = (isHasOld ? dataIn.getDouble("old_num_") : tranAEData.getDouble("CurStock_"));
                double changeNum = newNum - oldNum;
                double oriAmount = changeNum * tranAEData.getDouble("OriUP_");
                tranAEData
                        .setValue("NewStock_", newNum)
                        .setValue("Num_", changeNum)
                        .setValue("OriAmount_", oriAmount);
                // Adds up the amount of each line that this call updates or adds; the sum is
                // written to the head as TOriAmount_ before saving.
                TOriAmount += oriAmount;
            } else {
                if (isImport) {
                    String partCode = dataIn.getString("code_");
                    double newStock = dataIn.getDouble("num_");
                    // Looks up the product for a stocktake in the document warehouse. A failed
                    // call or an empty result throws, so one unknown code aborts the whole import.
                    ServiceSign svr = StockServices.TAppPartStock.SelectProduct.callLocal(handle,
                            DataRow.of(
                                    "PartCode_", partCode,
                                    "TB_", TBType.AE.name(),
                                    "CWCode_", WHCode));
                    if (svr.isFail()) {
                        throw new WorkingException(svr.message());
                    }
                    DataSet data = svr.dataOut();
                    if (data.eof()) {
                        throw new WorkingException(String.format(Lang.as("未查询到商品%s，请检查其是否停用！"), partCode));
                    }
                    if (tranAEData.locate("PartCode_", partCode)) {
                        tranAEData.setValue("NewStock_", tranAEData.getDouble("NewStock_") + newStock);
                    } else {
                        // The new line takes its fields from the product lookup, mapped by
                        // position: Code_ becomes PartCode_ and Stock_ becomes CurStock_. It_ is
                        // the record number of the appended line, and cost and spare quantity
                        // start at zero.
                        tranAEData.append();
                        tranAEData.copyRecord(data.current(),
                                new String[]{"Code_", "Desc_", "Spec_", "Unit_", "OriUP_", "UPControl_", "Stock_", "Remark_"},
                                new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "OriUP_", "UPControl_", "CurStock_", "Remark_"});
                        tranAEData.setValue("It_", tranAEData.recNo());
                        tranAEData.setValue("CostUP_", 0);
                        tranAEData.setValue("SpareNum_", 0);
                        tranAEData.setValue("NewStock_", newStock);
                        tranAEData.setValue("CWCode_", WHCode);
                        tranAEData.setValue("Remark_", headIn.getString("remark_"));
                        tranAEData.setValue("Final_", false);
                    }
                    // Recomputed from the line itself. For example, CurStock_ 4 and a scanned 10
                    // give Num_ 6, and OriAmount_ is Num_ times OriUP_.
                    tranAEData.setValue("Num_", tranAEData.getDouble("NewStock_") - tranAEData.getDouble("CurStock_"));
                    tranAEData.setValue("OriAmount_", tranAEData.getDouble("Num_") * tranAEData.getDouble("OriUP_"));
                    TOriAmount += tranAEData.getDouble("OriAmount_");
                }
            }
        }

        // The header total is written and the modified document is saved; a failed save throws.
        tranAEData.head().setValue("TOriAmount_", TOriAmount);
        StockServices.TAppTranAE.modify.callLocal(handle, tranAEData).isOkElseThrow();
    }

    /**
     * Appends one retail line for a code that is not yet on the document, priced for the
     * document's card number. If the product lookup returns no rows, the method returns without
     * adding a line, so that scanned code is dropped silently. If stock control rejects the
     * quantity, it throws.
     */
    private void addPartBE(IHandle handle, DataSet dsBE, DataRow headIn) throws PartNotFindException, CusNotFindException, WorkingException, DataValidateException {
        DataRow headBE = dsBE.head();
        String tbNo = headBE.getString("TBNo_");
        String cardNo = headBE.getString("CardNo_");

        //商品导入操作
        String partCode = headIn.getString("code_");
        // The product lookup uses the document's customer and warehouse, so price and stock fields
        // come back for that customer and location.
        ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(handle,
                DataRow.of("TB_", "BE",
                        "Code_", partCode,
                        "CusCode_", headBE.getString("CusCode_"),
                        "CWCode_", headBE.getString("WHCode_")));
        if (svr.isFail()) {
            throw new DataValidateException(String.format(Lang.as("获取商品数据失败 %s"), svr.dataOut().message()));
        }
        DataSet parts = svr.dataOut();
        if (parts.eof()) {
            return;
        }

        // The two arrays are paired by index; only the last pair renames a field, copying the
        // product's Stock_ into the line's CurStock_.
        String[] sourceFields = {"GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_", "Unit1_", "Rate1_", "UPControl_", "InNum_", "AllowDiscount_", "Stock_"};
        String[] targetFields = {"GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_", "Unit1_", "Rate1_", "UPControl_", "InNum_", "AllowDiscount_", "CurStock_"};

        // 小工具，用来计算折扣
        GetVipProductPrice price = new GetVipProductPrice(handle);
        TVirtualProduct vp = new TVirtualProduct();

        // Both corp options are read once per added line.
        boolean enableStockLessControl = EnableStockLessControl.isOn(handle);    // 库存不足不允许销售
        boolean cwctrl = EnableTranDetailCW.isOn(handle);

        double num = headIn.getDouble("num_");
        String remark = headIn.getString("remark_");

        dsBE.append();
        dsBE.copyRecord(parts.current(), sourceFields, targetFields);
        // 计算折扣
        dsBE.setValue("OriUP_", Utils.formatFloat("0.####", price.get(cardNo, partCode, dsBE.getDouble("OriUP_"))));
        // Discount_ is OriUP_ divided by GoodUP_, to two decimals. For example, GoodUP_ 50 and
        // OriUP_ 40 give 0.8. If either price is zero, the discount is set to 1 to avoid dividing
        // by zero.
        if (dsBE.getDouble("OriUP_") == 0 || dsBE.getDouble("GoodUP_") == 0) {
            dsBE.setValue("Discount_", 1);
        } else {
            dsBE.setValue("Discount_", Utils.formatFloat("0.##", dsBE.getDouble("OriUP_") / dsBE.getDouble("GoodUP_")));
        }
        dsBE.setValue("Num_", num);
        dsBE.setValue("CostUP_", 0);
        dsBE.setValue("CorpNo_", headBE.getString("CorpNo_"));
        // It_ is the position of the appended record within the document's lines.
        dsBE.setValue("It_", dsBE.recNo());
        dsBE.setValue("TBNo_", tbNo);
        dsBE.setValue("PartCode_", partCode);
        dsBE.setValue("CusPart_", partCode);
        //商品是否控制仓别，控制则读取商品的默认仓，反之读取单据上的仓别,
        if (cwctrl) {
            dsBE.setValue("CWCode_", parts.getString("CWCode_"));
        } else {
            dsBE.setValue("CWCode_", headBE.getString("WHCode_"));
        }
        dsBE.setValue("Final_", false);
        // A line counts as free when its SpareNum_ is positive, and free lines get OriAmount_ 0
        // below.
        dsBE.setValue("IsFree_", dsBE.getDouble("SpareNum_") > 0);
        if (!Utils.isEmpty(remark))
            dsBE.setValue("Remark_", remark);
        // 计算原币金额
        if (dsBE.getBoolean("IsFree_")) {
            dsBE.setValue("OriAmount_", 0);
        } else {
            dsBE.setValue("OriAmount_", dsBE.getDouble("OriUP_") * dsBE.getDouble("Num_"));
        }
        // 计算实收数量
        if (dsBE.getDouble("Rate1_") == 0)
            dsBE.setValue("Rate1_", 1);
        dsBE.setValue("Num1_", dsBE.getDouble("Num_") / dsBE.getDouble("Rate1_"));

        //虚拟商品不进行库存控制
        if (enableStockLessControl && dsBE.getDouble("Num_") > parts.getDouble("Stock_") && !vp.IsVirtual(partCode)) {
            String msg = String.format(Lang.as("商品【%s，%s】数量 %s 大于总库存数量%s，不允许执行！"), parts.getString("Desc_"),
                    parts.getString("Spec_"), dsBE.getDouble("Num_"), parts.getDouble("Stock_"));
            throw new DataValidateException(msg);
        }
    }

    @Description(value = "删除采集项目(采集的数据也会一起删除)")
    @DataValidate(value = "code_", name = "项目编号", message = "%s 不能为空")
    public boolean deleteProject(IHandle handle, DataRow headIn) throws WorkingException {
        List<String> codeList = Arrays.asList(headIn.getString("code_").split(","));
        try (Transaction tx = new Transaction(handle)) {
            EntityMany.open(handle, CollectorDetailEntity.class, where -> where.in("proj_code_", codeList)).deleteAll();
            EntityMany.open(handle, CollectorProjectEntity.class, where -> where.in("code_", codeList)).deleteAll();

            tx.commit();
        }
        return true;
    }

    @Description(value = "删除采集数据")
    @DataValidates({
            @DataValidate(value = "proj_code_", name = "项目编号", message = "%s不能为空"),
            @DataValidate(value = "code_", name = "商品编码", message = "%s不能为空"),
    })
    public DataSet deleteDetail(IHandle handle, DataRow headIn) {
        List<String> codeList = new ArrayList<>();
        for (String split : headIn.getString("code_").split(",")) {
            codeList.add(split.split("`")[0]);
        }
        EntityMany.open(handle, CollectorDetailEntity.class, where ->
                where.eq("proj_code_", headIn.getString("proj_code_")).in("code_", codeList)).deleteAll();
        return new DataSet().setOk();
    }

    @Description(value = "获取二维码连接")
    @Override
    @DataValidates({
            @DataValidate(value = "code_"),
            @DataValidate(value = "obj_type_"),
            @DataValidate(value = "class_")
    })
    public DataSet buildQrCode(IHandle handle, @PathVariable("dataIn") DataSet dataIn) {
        DataRow headIn = dataIn.head();
        String projCode = headIn.getString("code_");
        String objType = headIn.getString("obj_type_");
        String clazz = headIn.getString("class_");

        // The lookup key is a fixed slice of the MD5 of the project code, so the same project
        // always maps to the same key and repeated calls find the earlier record.
        String qrCode = MD5.get(projCode).substring(10, 20);
        DataSet dataOut = CspServer.target(ApiQRCode.class).download(handle,
                DataRow.of("code_", qrCode));
        // A failed lookup returns a data set that carries only the error message and is not marked
        // OK.
        if (dataOut.isFail())
            return new DataSet().setMessage(dataOut.message());

        // eof is checked first, so the expiry field is read only when a record exists. A record
        // counts as expired from the moment the current time reaches its expiration_time_.
        if (dataOut.eof() || new Datetime().compareTo(dataOut.getDatetime("expiration_time_")) >= 0) {
            DataRow data = new DataRow();
            data.setValue("code_", projCode);
            data.setValue("obj_type_", objType);

            QRCodeEntity qrEntity = new QRCodeEntity();
            qrEntity.setCorpNo_(handle.getCorpNo());
            // The QR payload is the JSON of a row holding only the project code and object type.
            qrEntity.setData_(data.json());
            qrEntity.setCode_(qrCode);
            qrEntity.setName_(String.join("-", Lang.as("采集项目二维码"), projCode));
            // New codes are set to expire 99 years from now.
            qrEntity.setExpirationTime_(new Datetime().inc(Datetime.DateType.Year, 99));
            qrEntity.setClass_(clazz);

            DataRow qrHeadIn = new DataRow();
            qrHeadIn.loadFromEntity(qrEntity);
            DataSet dataSet = CspServer.target(ApiQRCode.class).create(handle, qrHeadIn)
                    .elseThrow();
            return dataSet.setOk();
        }
        return dataOut.setOk();
    }

    @Description(value = "回调地址(查询商品等...)")
    @DataValidates({
            @DataValidate(value = "proj_code_", name = "项目代码", message = "%s 不能为空"),
            @DataValidate(value = "obj_code_", name = "对象代码(条形码)", message = "%s 不能为空"),
            @DataValidate(value = "obj_type_", name = "对象类型", message = "%s 不能为空"),
            @DataValidate(value = "num_", name = "数量", message = "%s 不能为空"),
    })
    public DataSet callBack(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        String projCode = headIn.getString("proj_code_");
        String objCode = headIn.getString("obj_code_");
        double num = headIn.getDouble("num_");

        CollectorProjectEntity.CollectorObjTypeEnum type = headIn.getEnum("obj_type_", CollectorProjectEntity.CollectorObjTypeEnum.class);
        switch (type) {
            case 零售单:
            case 通用:
                MysqlQuery query = new MysqlQuery(handle);
                query.add("select Code_,Desc_,Spec_,IDCode_,BoxCode_,Barcode_,OldBarcode_,BoxNum_ from %s", "PartInfo");
                query.addWhere()
                        .eq("CorpNo_", handle.getCorpNo())
                        .AND()
                        .eq("IDCode_", objCode)
                        .or()
                        .eq("Barcode_", objCode)
                        .or()
                        .eq("OldBarcode_", objCode)
                        .or()
                        .eq("BoxCode_", objCode)
                        .build();
                // Newest update first, so when several parts share the code, the first row, the
                // one reported, is the most recently modified part.
                query.add("order by UpdateDate_ desc");
                query.openReadonly();
                DataRow headOut = new DataRow();
                headOut.setValue("proj_code_", projCode);
                if (query.eof()) {
                    headOut.setValue("status_", CollectorStatus.错误.getSign());
                    headOut.setValue("msg_", Lang.as("此条码不存在"));
                } else {
                    //判断是否是箱码
                    if (objCode.equals(query.getString("BoxCode_"))) {
                        num += query.current().getDouble("BoxNum_");
                    } else {
                        num += 1;
                    }
                    headOut.setValue("num_", num);
                    headOut.setValue("part_code_", query.getString("Code_"));
                    // Description and specification are joined with no separator.
                    headOut.setValue("desc_", String.join("", query.getString("Desc_"), query.getString("Spec_")));
                    if (query.size() > 1) {
                        headOut.setValue("status_", CollectorStatus.警告.getSign());
                        headOut.setValue("msg_", Lang.as("找到此条码匹配的多个目标，已获取最新修改的一项"));
                    } else {
                        headOut.setValue("status_", CollectorStatus.成功.getSign());
                        headOut.setValue("msg_", Lang.as("此条码存在，查询成功"));
                    }
                }
                dataOut.head().copyValues(headOut);
                break;
            default:
                break;
        }
        return dataOut.setOk();
    }

    @Description(value = "获取采集器创建的通用单据")
    public DataSet searchCollectorProject(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_collector_project");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo())
                .eq("obj_type_", CollectorProjectEntity.CollectorObjTypeEnum.通用.name());
        if (headIn.hasValue("start_time_") && headIn.hasValue("end_time_")) {
            where.between("create_time_", headIn.getDatetime("start_time_").toDayStart(), headIn.getDatetime("end_time_").toDayEnd());
        }
        if (headIn.hasValue("code_"))
            where.eq("code_", headIn.getString("code_"));
        if (headIn.hasValue("SearchText_"))
            where.like("name_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        where.build();
        query.add("order by create_time_ desc");
        if (headIn.hasValue("maxRecord")) {
            // maxRecord must be numeric after trimming, or the call fails with a validation error;
            // when valid, it caps the number of rows returned.
            if (Utils.isNotNumeric(headIn.getString("maxRecord").trim())) {
                throw new DataValidateException(Lang.as("传入的分页数错误"));
            }
            query.setMaximum(headIn.getInt("maxRecord"));
        }
        query.openReadonly();
        return query.setOk();
    }

    @Description(value = "获取单据详情")
    @DataValidate(value = "code_", name = "单号", message = "%s 不能为空")
    public DataSet searchCollectorDetail(IHandle handle, DataRow headIn) {
        EntityMany<CollectorDetailEntity> many = EntityMany
                .open(handle, CollectorDetailEntity.class, where -> where
                        .eq("proj_code_", headIn.getString("code_"))
                );

        //整理输出
        DataSet query = new DataSet();
        SqlQuery colData = many.dataSet();
        // With no scanned rows, an empty OK data set is returned, and the part lookup below never
        // runs with an empty code list.
        if (colData.size() == 0)
            return query.setOk();

        //查询出系统中所有相关的数据
        List<String> codes = many.stream().map(CollectorDetailEntity::getCode_).toList();
        // One batch query loads every part whose ID code, barcode, old barcode or box code equals
        // any scanned code, instead of one query per row.
        SqlQuery dbData = EntityMany
                .open(handle, PartinfoEntity.class, where -> where
                        .AND().in("IDCode_", codes)
                        .or().in("Barcode_", codes)
                        .or().in("OldBarcode_", codes)
                        .or().in("BoxCode_", codes)).dataSet();

        colData.first();
        while (colData.fetch()) {
            String code = colData.getString("code_");
            DataRow current = query.append().current();
            current.copyValues(colData.current());
            current.setValue("col_code_", current.getString("code_"));
            current.setValue("code_", "");
            current.setValue("desc_", Lang.as("系统无该商品"));

            dbData.first();
            // Each scanned row is compared with every loaded part. If several parts match, the
            // last match overwrites code_ and desc_.
            while (dbData.fetch()) {
                if (dbData.getString("IDCode_").equals(code)
                        || dbData.getString("BoxCode_").equals(code)
                        || dbData.getString("OldBarcode_").equals(code)
                        || dbData.getString("Barcode_").equals(code)) {

                    String partCode = dbData.getString("Code_");
                    current.setValue("code_", partCode);
                    current.setValue("desc_", dbData.getString("Desc_"));
                    current.setValue("is_exist_", true);
                    // A box-code match multiplies the stored count by BoxNum_; for example, 2
                    // scanned boxes of 6 give num_ 12. The product uses the original scanned
                    // count, so repeated matches do not compound.
                    if (dbData.getString("BoxCode_").equals(code))
                        current.setValue("num_", colData.getDouble("num_") * dbData.getDouble("BoxNum_"));
                }
            }
        }
        // Output is ordered by scan time, newest first.
        query.setSort("last_scan_time_ desc");
        return query.setOk();
    }

    @Description(value = "采集器单据数据导入单据")
    @DataValidates({
            @DataValidate(value = "tb_", name = "单据类型", message = "%s 不能为空"),
            @DataValidate(value = "tb_no_", name = "系统单号", message = "%s 不能为空")
    })
    public DataSet importProject(IHandle handle, DataRow headIn) throws WorkingException, PartNotFindException, CusNotFindException, ServiceExecuteException, DataValidateException {
        //查询数据
        String tbNo = headIn.getString("tb_no_");
        DataSet parts = new DataSet();

        if (headIn.hasValue("proj_code_")) {
            List<String> projCodes = Arrays.asList(headIn.getString("proj_code_").split(","));
            EntityMany<CollectorDetailEntity> colMany = EntityMany
                    .open(handle, CollectorDetailEntity.class, where -> where.in("proj_code_", projCodes));
            SqlQuery colParts = colMany.dataSet();
            // The selected projects must have at least one stored row between them.
            if (colParts.size() == 0) {
                throw new WorkingException(Lang.as("采集器单据中数据为空"));
            }
            //查询出系统中所有相关的数据
            List<String> codes = colMany.stream().map(CollectorDetailEntity::getCode_).toList();
            SqlQuery dbParts = EntityMany
                    .open(handle, PartinfoEntity.class, where -> where
                            .AND().in("IDCode_", codes)
                            .or().in("Barcode_", codes)
                            .or().in("OldBarcode_", codes)
                            .or().in("BoxCode_", codes)).dataSet();
            colParts.first();
            while (colParts.fetch()) {
                String code = colParts.getString("code_");
                // Every collected code must match a part in one of the four code columns, or the
                // whole import stops and names the project and code. The chain stops at the first
                // successful locate, and Code_ is read from that row.
                if (!dbParts.locate("IDCode_", code)
                        && !dbParts.locate("BoxCode_", code)
                        && !dbParts.locate("OldBarcode_", code)
                        && !dbParts.locate("Barcode_", code)) {
                    throw new WorkingException(String.format(Lang.as("采集单据【%s】中,【%s】商品导入异常，请到单据详情查看"),
                            colParts.getString("proj_code_"),
                            code));
                } else {
                    String partCode = dbParts.getString("Code_");
                    double num = colParts.getDouble("num_");
                    // A box-code match multiplies the count by BoxNum_, for example 3 boxes of 10
                    // give 30.
                    if (dbParts.locate("BoxCode_", code)) {
                        num = colParts.getDouble("num_") * dbParts.getDouble("BoxNum_");
                    }

                    // Counts for the same part from different projects or codes are summed; P1
                    // collected as 2 in one project and 3 in another becomes one row with 5.
                    if (parts.locate("code_", partCode)) {
                        parts.setValue("num_", parts.getDouble("num_") + num);
                    } else {
                        parts.append()
                                .setValue("code_", partCode)
                                .setValue("num_", num)
                                .setValue("callBacked", true);
                    }
                }
            }
        } else {
            //处理通用单据导入
            if (!headIn.hasValue("part_code_"))
                throw new WorkingException(Lang.as("传入的数据有误"));
            // Each item must have exactly three backtick-separated fields, with the code second
            // and the quantity third. Items of any other shape are skipped, and a non-numeric
            // quantity throws NumberFormatException. For example, a`P1`2,a`P1`3 yields P1 with 5.
            String[] datas = headIn.getString("part_code_").split(",");
            for (String part : datas) {
                Object[] split = part.split("`");
                if (split.length == 3) {
                    String code = (String) split[1];
                    String num = (String) split[2];

                    if (parts.locate("code_", code)) {
                        parts.setValue("num_", parts.getDouble("num_") + Double.parseDouble(num));
                    } else {
                        parts.append()
                                .setValue("code_", code)
                                .setValue("num_", Double.valueOf(num))
                                .setValue("callBacked", true);
                    }

                }
            }
        }
        //更新单据
        TBType tb = TBType.of(headIn.getString("tb_"));

        try (Transaction tx = new Transaction(handle)) {
            switch (tb) {
                case BE:
                    // Retail import adds to existing line quantities, since isNeedDel is false.
                    // The empty head row leaves the document remark unchanged, and the empty code
                    // list is never used.
                    DataSet tranBEData = modifyTranBE(handle, tbNo, new DataRow(), parts, new ArrayList<>(), false);
                    TradeServices.TAppTranBE.modify.callLocal(handle, tranBEData).isOkElseThrow();
                    break;
                case AE:
                    // Stocktake import uses each line's CurStock_ as the baseline and may add new
                    // lines for parts not yet on the document.
                    modifyTranAE(handle, tbNo, new DataRow(), parts, false, true);
                    break;
                default:
                    throw new IllegalArgumentException(Lang.as("传入的单据类型有误: ") + tb);
            }
            tx.commit();
        }
        return new DataSet().setOk();
    }

    @Description(value = "根据单号生成采集器单据，并且返回给前端")
    @DataValidates({
            @DataValidate(value = "type", name = "单据类型", message = "%s 不能为空"),
            @DataValidate(value = "obj_type_", name = "数据类型", message = "%s 不能为空"),
            @DataValidate(value = "tb_no_", name = "系统单号", message = "%s 不能为空"),
    })
    public DataSet downloadCollectorProject(IHandle handle, DataRow headIn) throws WorkingException, DataValidateException, PartNotFindException, CusNotFindException, ServiceExecuteException {
        String type = headIn.getString("type");
        String tbNo = headIn.getString("tb_no_");
        String objType = headIn.getString("obj_type_");

        EntityOne<CollectorProjectEntity> projOne = EntityOne.open(handle, CollectorProjectEntity.class, tbNo);
        EntityMany<CollectorDetailEntity> detailOne = EntityMany.open(handle, CollectorDetailEntity.class, where -> where.eq("proj_code_", tbNo));

        if (projOne.isEmpty()) {
            ServiceSign svr;
            DataSet dataSet;
            switch (CollectorProjectEntity.CollectorObjTypeEnum.of(objType)) {
                case 零售单:
                    svr = TradeServices.TAppTranBE.download.callLocal(handle, DataRow.of("TBNo_", tbNo));
                    dataSet = CollectorUtils.converToCollectField(svr.dataOut(), CollectorProjectEntity.CollectorTypeEnum.of(type), CollectorProjectEntity.CollectorObjTypeEnum.零售单);
                    break;
                case 盘点单:
                    svr = StockServices.TAppTranAE.download.callLocal(handle, DataRow.of("TBNo_", tbNo));
                    dataSet = CollectorUtils.converToCollectField(svr.dataOut(), CollectorProjectEntity.CollectorTypeEnum.of(type), CollectorProjectEntity.CollectorObjTypeEnum.盘点单);
                    break;
                default:
                    throw new DataValidateException(Lang.as("传入的数据类型有误"));
            }
            // The fail check comes after the conversion, so conversion runs on whatever data the
            // failed call returned before the error is raised.
            if (svr.isFail()) {
                throw new WorkingException(Lang.as("获取单据失败 %s"), svr.dataOut().message());
            }
            // The converted head and rows are saved as a new project in append's own transaction,
            // and the same data set is returned to the caller with obj_type_ set.
            boolean append = append(handle, dataSet);
            if (append) {
                dataSet.head().setValue("obj_type_", objType);
                return dataSet.setOk();
            } else {
                throw new WorkingException(Lang.as("生成单据失败"));
            }
        } else {
            DataSet detail = detailOne.dataSet().disableStorage();
            DataSet proj = projOne.dataSet().disableStorage();
            detail.head().copyValues(proj.current());

            return detail.setOk();
        }
    }

    /**
     * Turns an offline general scan that carries a logistics code into a confirmed retail
     * document. The steps are: fetch the default member card, create an empty retail head, map
     * scanned codes to part codes, add the lines, save with the logistics code as FastMail_, then
     * confirm. Any failing step throws, which rolls back the caller's transaction.
     */
    private void createTranBE(IHandle handle, DataRow headIn, DataSet dataIn, Collection<String> partCodes, String logisticsCode) throws CusNotFindException, ServiceExecuteException, WorkingException, DataValidateException, PartNotFindException {
        //1.通过vipcode 先获取会员卡和会员代码
        ServiceSign vipSvr = CrmServices.TAppVipCard.getDefaultVipCard.callLocal(handle);
        if (vipSvr.isFail()) {
            throw new DataValidateException(String.format(Lang.as("获取默认会员失败 %s"), vipSvr.dataOut().message()));
        }

        DataSet vipDataOut = vipSvr.dataOut();
        String vipCard = vipDataOut.head().getString("CardNo_");
        String cusCode = vipDataOut.head().getString("CusCode_");
        //2.创建零售单,header来自于采集
        String localWH = Application.getBean(LocalDefaultWHOut.class).getValue(handle);
        // The user's local default outgoing warehouse is used unless it is blank after trimming,
        // in which case the corp default warehouse is used.
        String whCode = localWH.trim().isEmpty() ? DefaultCWCode.getString(handle) : localWH;
        DataRow head = new DataRow();
        head.setValue("ID_", Utils.newGuid());
        head.setValue("TB_", TBType.BE.name());
        head.setValue("CusCode_", cusCode);
        head.setValue("RecCode_", cusCode);
        head.setValue("SalesCode_", handle.getUserCode());
        head.setValue("SellsName_", handle.getSession().getUserName());
        // With this option on, the customer's own salesman replaces the current user as salesman,
        // but only when that salesman code is non-empty. A customer missing from the cache throws
        // CusNotFindException.
        if (SalesValueByCusInfo.isOn(handle)) {
            // 获取相应的业务员,如果遇到系统中有定义业务员的信息就采用定义的
            BatchCache<CusInfoEntity> cus = EntityQuery.findBatch(handle, CusInfoEntity.class);
            String code = cus.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode)).getSalesCode_();
            if (!"".equals(code) && code != null) {
                head.setValue("SalesCode_", code);
                head.setValue("SellsName_", userList.getName(code));
            }
        }
        head.setValue("WHCode_", whCode);
        head.setValue("TOriAmount_", 0);
        head.setValue("PayType_", 1);
        head.setValue("OrdType_", 0);
        head.setValue("Currency_", "CNY");
        head.setValue("Tax_", 0);
        head.setValue("ExRate_", 1);
        head.setValue("CashAmount_", 0);
        head.setValue("Status_", 0);
        head.setValue("TBDate_", new FastDate());
        head.setValue("CorpNo_", handle.getCorpNo());
        head.setValue("Final_", false);
        head.setValue("CardNo_", vipCard);
        ServiceSign appendSvr = TradeServices.TAppTranBE.append.callLocal(handle, head);
        if (appendSvr.isFail()) {
            throw new DataValidateException(String.format(Lang.as("创建零售单据失败 %s"), appendSvr.dataOut().message()));
        }
        // The number assigned by the append service identifies the new document for the line
        // import and the confirm step.
        String tbNo = appendSvr.dataOut().head().getString("TBNo_");

        //3.查询是否有需要 箱码转换为商品编码,因为零售单添加商品不支持商品,箱码直接录入
        //因为零售单不支持箱码,需要处理一次 箱条码的数据
        SqlQuery dbData = EntityMany
                .open(handle, PartinfoEntity.class, where -> where
                        .AND().in("IDCode_", partCodes)
                        .or().in("Barcode_", partCodes)
                        .or().in("OldBarcode_", partCodes)
                        .or().in("BoxCode_", partCodes)).dataSet();
        dataIn.first();
        while (dataIn.fetch()) {
            String code = dataIn.getString("code_");
            // Rewrites code_ and num_ on the caller's rows in place; for example, 2 scans of a box
            // code with BoxNum_ 24 become the part code with 48. append does not store these rows
            // afterwards, because a logistics code skips the project upsert.
            if (dbData.locate("IDCode_", code)
                    || dbData.locate("Barcode_", code)
                    || dbData.locate("OldBarcode_", code)
                    || dbData.locate("BoxCode_", code)) {
                dataIn.setValue("code_", dbData.getString("Code_"));
                if (dbData.locate("BoxCode_", code)) {
                    dataIn.setValue("num_", dataIn.getDouble("num_") * dbData.getDouble("BoxNum_"));
                }
            } else {
                // The logistics code itself is the only unmatched code allowed; any other unknown
                // code fails the whole batch.
                if (!code.equals(logisticsCode)) {
                    throw new DataValidateException(String.format(Lang.as("单据【%s】商品编号【%s】商品不存在"), headIn.getString("code_"), code));
                }
            }
        }

        //4.导入采集到的商品数据,并且物流单号为零售单的 fastMail
        DataSet tranBEData = modifyTranBE(handle, tbNo, headIn, dataIn, partCodes, false);
        tranBEData.head().setValue("FastMail_", logisticsCode);
        ServiceSign svr = TradeServices.TAppTranBE.modify.callLocal(handle, tranBEData);
        if (svr.isFail()) {
            throw new DataValidateException(svr.dataOut().message());
        }

        //5.审核零售单
        ServiceSign updateSvr = TradeServices.TAppTranBE.update_status_1.callLocal(handle,
                DataRow.of("TBNo_", tbNo));
        if (updateSvr.isFail()) {
            throw new DataValidateException(String.format(Lang.as("零售单生效失败 %s"), updateSvr.dataOut().message()));
        }
    }

    /**
     * 根据Prefix判断是否是物流单号
     */
    private boolean isLogisticsCode(String code) {
        for (LogisticsCompany logistics : LogisticsCompany.values()) {

            if (!Utils.isEmpty(code) && code.toUpperCase().startsWith(logistics.name()))
                return true;
        }
        return false;
    }

    /**
     * Entry point that passes this class to ServiceSign.buildSourceCode; it plays no part in
     * handling requests.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrCollector.class);
    }
}
