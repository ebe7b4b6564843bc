package com.sytenix.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.plugins.Plugin;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.pdm.entity.BomHEntity;
import site.diteng.common.pdm.entity.BomL1Entity;
import site.diteng.common.pdm.entity.BomL2Entity;
import site.diteng.common.pdm.entity.BomProcessEncodeEntity;
import site.diteng.trade.api.ApiBomInfo;

@Component
@Scope("prototype")
public class TAppBOM extends CustomService implements ApiBomInfo {

    @DataValidate(value = "Code_", name = "制程代码")
    public DataSet appendProcessEncode(IHandle handle, DataRow headIn) throws WorkingException {
        String code = headIn.getString("Code_");
        String partCode = headIn.getString("PartCode_");
        String cusCode = headIn.getString("CusCode_");
        // A process encode is unique per company, process code, part code and customer code. If a
        // match exists, WorkingException is thrown and nothing is inserted.
        EntityOne.open(handle, BomProcessEncodeEntity.class, where -> {
            where.eq("CorpNo_", handle.getCorpNo());
            where.eq("Code_", code);
            where.eq("PartCode_", partCode);
            where.eq("CusCode_", cusCode);
        }).isPresentThrow(
            () -> new WorkingException(
                String.format(Lang.as("制程代码 %s 下已经存在料号 %s 客户代码 %s 的一物一码编码。"), code, partCode, cusCode))
        ).orElseInsert(item -> {
            item.setCorpNo_(handle.getCorpNo());
            item.setCode_(code);
            item.setPartCode_(partCode);
            item.setCusCode_(cusCode);
            // Remark_ is optional on insert.
            if (headIn.hasValue("Remark_")) {
                item.setRemark_(headIn.getString("Remark_"));
            }
        });
        return new DataSet().setOk();
    }

    @DataValidates({
            @DataValidate(value = "Code_", name = "制程代码"),
            @DataValidate(value = "UID_", name = "一物一码编号")
    })
    public DataSet modifyProcessEncode(IHandle handle, DataRow headIn) throws WorkingException {
        String uid = headIn.getString("UID_");
        // The record is looked up by UID_ alone, so Code_, PartCode_ and CusCode_ may all change.
        // Only Code_ and UID_ are validated; PartCode_ and CusCode_ are written as received.
        EntityOne.open(handle, BomProcessEncodeEntity.class, uid).isEmptyThrow(
                () -> new WorkingException(String.format(Lang.as("一物一码编号 %s 不存在。"), uid))
        ).update(item -> {
            item.setCorpNo_(handle.getCorpNo());
            item.setCode_(headIn.getString("Code_"));
            item.setPartCode_(headIn.getString("PartCode_"));
            item.setCusCode_(headIn.getString("CusCode_"));
            // Omitting Remark_ keeps the stored remark instead of clearing it.
            if (headIn.hasValue("Remark_")) {
                item.setRemark_(headIn.getString("Remark_"));
            }
        });
        return new DataSet().setOk();
    }

    public static void main(String[] args) {
        // Generates service-sign source code from this class's service methods.
        ServiceSign.buildSourceCode(TAppBOM.class);
    }

    @Override
    @DataValidate("TBNo_")
    public DataSet getBOMH(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");
        return EntityOne.open(handle, BomHEntity.class, tbNo).dataSet().disableStorage().setOk();
    }

    @Override
    @DataValidates({ @DataValidate("TBNo_"), @DataValidate("CusCorpNo_") })
    public DataSet getBOMB(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");
        String cusCorpNo = headIn.getString("CusCorpNo_");
        MysqlQuery ds = new MysqlQuery(handle);
        // The left join keeps every BOMB line even when part_cus has no mapping for CusCorpNo_;
        // such lines return a null CusPartCode_.
        ds.add("select b.*,pc.CusPart_ as CusPartCode_");
        ds.add("from %s b", "BOMB");
        // escape the value placed inside the quoted literal of the join condition
        ds.add("left join %s pc on pc.CorpNo_=b.CorpNo_ and pc.CusCorpNo_='%s' and pc.PartCode_=b.PartCode_", "part_cus",
                cusCorpNo.replace("\\", "\\\\").replace("'", "''"));
        // Rows are limited to the caller's company. The join also matches on CorpNo_, so mappings
        // from another company never attach.
        ds.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("b.TBNo_", tbNo).build();
        ds.open();
        return ds.disableStorage().setOk();
    }

    @Override
    @DataValidates({ @DataValidate("TBNo_"), @DataValidate("CusCorpNo_") })
    public DataSet getBOML1(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");
        String cusCorpNo = headIn.getString("CusCorpNo_");
        MysqlQuery ds = new MysqlQuery(handle);
        // The left join keeps every BOML1 line even when part_cus has no mapping for CusCorpNo_;
        // such lines return a null CusPartCode_.
        ds.add("select l1.*,pc.CusPart_ as CusPartCode_");
        ds.add("from %s l1", "BOML1");
        // escape the value placed inside the quoted literal of the join condition
        ds.add("left join %s pc on pc.CorpNo_=l1.CorpNo_ and pc.CusCorpNo_='%s' and pc.PartCode_=l1.PartCode_", "part_cus",
                cusCorpNo.replace("\\", "\\\\").replace("'", "''"));
        ds.addWhere().eq("l1.CorpNo_", handle.getCorpNo()).eq("l1.TBNo_", tbNo).build();
        ds.open();
        return ds.disableStorage().setOk();
    }

    @Override
    @DataValidate("TBNo_")
    public DataSet getBOML2(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");
        return EntityMany.open(handle, BomL2Entity.class, tbNo).dataSet().disableStorage().setOk();
    }

    @DataValidates({ @DataValidate(value = "tbNo_", name = "单据编号"), @DataValidate(value = "newProcCode_", name = "新领料制程")})
    public DataSet updateBatchProc(IHandle handle, DataSet dataIn) throws DataException {
        // An empty body is rejected before the head fields tbNo_ and newProcCode_ are checked.
        if (dataIn.eof()) {
            throw new DataValidateException("需修改的领料制程不允许为空");
        }
        // 选中 Item 列表
        List<String> itList = dataIn.records().stream().map(item -> item.getString("it_")).distinct().toList();
        if (Utils.isEmpty(itList)) {
            throw new DataValidateException("需修改的领料制程不允许为空");
        }
        String tbNo = dataIn.head().getString("tbNo_");
        String newProcCode = dataIn.head().getString("newProcCode_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException("单号不允许为空");
        }
        if (Utils.isEmpty(newProcCode)) {
            throw new DataValidateException("修改领料制程不允许为空");
        }
        // Every listed L1 line of this order gets the same process code. An it_ value with no
        // matching line changes nothing and raises no error.
        EntityMany.open(handle, BomL1Entity.class, item -> {
            item.eq("TBNo_", tbNo);
            item.in("It_", itList);
        }).updateAll(item -> item.setProcCode_(newProcCode));
        return new DataSet().setOk();
    }

    public interface Plugin_TAppBOM_DownloadBOMH_L1 extends Plugin {
        void DownloadBOMH_L1_afterPost(IHandle handle, DataSet dataBOM);
    }

    public interface Plugin_TAppBOM_batchImportBom extends Plugin {
        void batchImportBom_processDataIn(IHandle handle, DataSet dataIn) throws DataException;
    }
}
