/*
 * Maintains the list of bank accounts registered for one supplier in sup_bank_info. Rows are
 * scoped to the current corp and keyed by supplier code plus a 1-based sequence It_. download
 * reads rows, append adds a row at the next sequence, modify edits one row, and delete removes one
 * row and then renumbers the rest. Row 1 acts as the primary account: when it is written or shifts
 * into first place, updateSupInfo copies its bank name and account number onto the supplier's own
 * record, and blanks them once no rows remain.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;

@Description("供应商资料登记更多联系人")
@Component
@Scope("prototype")
public class SvrSupBank extends CustomService {

    public boolean download() {
        DataRow headIn = dataIn().head();
        // 供应商代码
        String supCode = headIn.getString("SupCode_");
        // 数据库操作
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "sup_bank_info");
        SqlWhere where = cdsTmp.addWhere();
        where.eq("CorpNo_", getCorpNo());
        where.eq("SupCode_", supCode);
        where.build();
        // 如果有传序号，直接定位指定行
        if (headIn.hasValue("It_")) {
            // The condition is added after where.build(), so it extends the already built where
            // clause with "and"; without It_ all of the supplier's accounts are returned.
            cdsTmp.add(" and It_=%s", headIn.getInt("It_"));
        }
        cdsTmp.open();
        // The selected rows are copied into the service output as they are; an empty result still
        // returns true.
        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    public boolean append() throws DataValidateException, SupNotFindException {
        DataRow headIn = dataIn().head();
        // 供应商代码
        String supCode = headIn.getString("SupCode_");
        // Each stopRun raises DataValidateException when its condition is true, so the checks run
        // in order and the first missing field is the one reported; nothing is read or written
        // before all four pass.
        DataValidateException.stopRun(Lang.as("供应商代码不允许为空"), Utils.isEmpty(supCode));
        DataValidateException.stopRun(Lang.as("银行名称不允许为空"), !headIn.hasValue("Name_"));
        DataValidateException.stopRun(Lang.as("户名不允许为空"), !headIn.hasValue("AccountBank_"));
        DataValidateException.stopRun(Lang.as("银行帐号不允许为空"), !headIn.hasValue("AccountNo_"));
        String name = headIn.getString("Name_");
        String accountBank = headIn.getString("AccountBank_");
        String accountNo = headIn.getString("AccountNo_");
        // 数据库操作
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "sup_bank_info");
        SqlWhere where = cdsTmp.addWhere();
        where.eq("CorpNo_", getCorpNo());
        where.eq("SupCode_", supCode);
        where.build();
        // Descending order puts the highest existing sequence in the first row, which is where the
        // cursor sits after open.
        cdsTmp.add(" order by It_ desc");
        cdsTmp.open();
        // The next sequence is the current maximum plus one: rows 1, 2 and 3 give 4, and no rows
        // give 1; gaps are not filled, so rows 1 and 5 give 6.
        int it = cdsTmp.eof() ? 1 : cdsTmp.getInt("It_") + 1;
        cdsTmp.append();
        cdsTmp.setValue("CorpNo_", getCorpNo());
        cdsTmp.setValue("SupCode_", supCode);
        cdsTmp.setValue("It_", it);
        cdsTmp.setValue("Code_", headIn.getString("Code_"));
        cdsTmp.setValue("Name_", name);
        cdsTmp.setValue("AccountBank_", accountBank);
        cdsTmp.setValue("AccountNo_", accountNo);
        cdsTmp.setValue("Remark_", headIn.getString("Remark_"));
        // 记录此次操作人与操作时间
        cdsTmp.setValue("UpdateUser_", getUserCode());
        // On insert, both the creation fields (AppDate_, AppUser_) and the update fields get the
        // current user and the current time.
        cdsTmp.setValue("UpdateDate_", new Datetime());
        cdsTmp.setValue("AppDate_", new Datetime());
        cdsTmp.setValue("AppUser_", getUserCode());
        cdsTmp.post();
        // 如果是第一条收款信息则更新至供应商资料表
        if (it == 1) {
            updateSupInfo(supCode, name, accountNo);
        }
        return true;
    }

    public boolean modify() throws SupNotFindException, DataValidateException {
        DataRow headIn = dataIn().head();
        String supCode = headIn.getString("SupCode_");
        // 验证各栏位
        DataValidateException.stopRun(Lang.as("供应商代码不允许为空"), Utils.isEmpty(supCode));
        String it = headIn.getString("It_");
        // It_ is read as text, checked for emptiness, and then parsed; a non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        DataValidateException.stopRun(Lang.as("序不允许为空"), Utils.isEmpty(it));
        // 银行名称不允许为空
        DataValidateException.stopRun(Lang.as("银行名称不允许为空"), !headIn.hasValue("Name_"));
        DataValidateException.stopRun(Lang.as("户名不允许为空"), !headIn.hasValue("AccountBank_"));
        DataValidateException.stopRun(Lang.as("银行帐号不允许为空"), !headIn.hasValue("AccountNo_"));
        // 数据库操作
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "sup_bank_info");
        SqlWhere where = cdsTmp.addWhere();
        where.eq("CorpNo_", getCorpNo());
        where.eq("SupCode_", supCode);
        where.build();
        cdsTmp.add(" and It_=%s", Integer.parseInt(it));
        cdsTmp.open();
        // When no row matches the supplier and sequence, nothing changes and the method still
        // returns true.
        if (!cdsTmp.eof()) {
            // AppDate_ and AppUser_ keep their values; only the editable fields and the update
            // stamp change.
            cdsTmp.edit();
            cdsTmp.setValue("Code_", headIn.getString("Code_"));
            cdsTmp.setValue("Name_", headIn.getString("Name_"));
            cdsTmp.setValue("AccountBank_", headIn.getString("AccountBank_"));
            cdsTmp.setValue("AccountNo_", headIn.getString("AccountNo_"));
            cdsTmp.setValue("Remark_", headIn.getString("Remark_"));
            // 记录此次操作人与操作时间
            cdsTmp.setValue("UpdateUser_", getUserCode());
            cdsTmp.setValue("UpdateDate_", new Datetime());
            cdsTmp.post();
            // 如果是第一条收款信息则更新至供应商资料表
            if (Integer.parseInt(it) == 1) {
                updateSupInfo(supCode, headIn.getString("Name_"), headIn.getString("AccountNo_"));
            }
        }
        return true;
    }

    public boolean delete() throws SupNotFindException, DataValidateException {
        String supCode = dataIn().head().getString("SupCode_");
        DataValidateException.stopRun(Lang.as("供应商代码不允许为空"), Utils.isEmpty(supCode));
        String it = dataIn().head().getString("It_");
        DataValidateException.stopRun(Lang.as("序不允许为空"), Utils.isEmpty(it));
        // 删除指定信息
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "sup_bank_info");
        SqlWhere where = cdsTmp.addWhere();
        where.eq("CorpNo_", getCorpNo());
        where.eq("SupCode_", supCode);
        where.build();
        cdsTmp.add(" and It_=%s", Integer.parseInt(it));
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            // A sequence that does not exist is not an error, and the renumbering below still
            // runs.
            cdsTmp.delete();
        }
        // 重新排序
        cdsTmp.clear();
        cdsTmp.add("select * from %s", "sup_bank_info");
        SqlWhere sortWhere = cdsTmp.addWhere();
        sortWhere.eq("CorpNo_", getCorpNo());
        sortWhere.eq("SupCode_", supCode);
        sortWhere.build();
        // Ascending order keeps the remaining accounts in their original relative order while they
        // are renumbered.
        cdsTmp.add(" order by It_");
        cdsTmp.open();
        // 如果已全部删除完毕，则清空供应商银行资料
        if (cdsTmp.eof()) {
            // With no accounts left, the supplier's bank name and account number are set to empty
            // strings.
            updateSupInfo(supCode, "", "");
        } else {
            while (cdsTmp.fetch()) {
                cdsTmp.edit();
                // Each row takes its 1-based position as its new sequence, which closes the gap:
                // deleting 2 from 1, 2, 3 leaves 1 and 3, and these become 1 and 2.
                cdsTmp.setValue("It_", cdsTmp.recNo());
                cdsTmp.post();
                // 如果是第一笔则更新到供应商资料档
                if (cdsTmp.recNo() == 1) {
                    updateSupInfo(supCode, cdsTmp.getString("Name_"), cdsTmp.getString("AccountNo_"));
                }
            }
        }
        return true;
    }

    /**
     * Loads the supplier by code and throws SupNotFindException if it does not exist; otherwise it
     * stores name as SupAccountBank_ and accountNo as SupAccountNo_, trimming both.
     */
    private void updateSupInfo(String supCode, String name, String accountNo) throws SupNotFindException {
        EntityOne.open(this, SupInfoEntity.class, supCode)
                // 判断信息是否存在
                .isEmptyThrow(() -> new SupNotFindException(supCode))
                // 更新信息
                .update(item -> {
                    // 将资料更新到供应商明细
                    item.setSupAccountBank_(name.trim());
                    item.setSupAccountNo_(accountNo.trim());
                });
    }
}
