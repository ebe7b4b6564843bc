/*
 * Maintains individual supplier records in per_supinfo and their payable opening balances. search
 * lists records by optional filters and fills in the owning supplier's short name. append
 * allocates a new PS code under a Redis lock, saves the record as final and, for a non-zero
 * amount, writes an opening-balance row for the account-opening month. modify changes name,
 * supplier and amount in one transaction, and refuses a supplier change once an opening-balance
 * row exists. SaveInitAmount is the shared step that inserts, updates or rejects that row;
 * updateDisable toggles only the disable flag, and appendAll hands bulk creation to an optional
 * plugin.
 */
package com.sytenix.sup.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.plugins.PluginFactory;

import com.sytenix.sup.forms.FrmPerSupInfo;

import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.options.corp.AccInitYearMonth;
import site.diteng.common.ap.entity.AcCpPerInitEntity;
import site.diteng.common.scm.entity.PerSupInfoEntity;
import site.diteng.common.scm.entity.SupInfoEntity;

@Component
@Description("个人供应商资料")
public class SvrPerSupInfo implements IService {

    public DataSet search(IHandle handle, DataRow headIn) {
        EntityMany<PerSupInfoEntity> entity = EntityMany.open(handle, PerSupInfoEntity.class, where -> {
            // Each supplied header field adds an AND condition. search_text_ is a grouped OR
            // across per_code_ (exact), per_name_ (contains) and sup_code_ (exact), so one search
            // box accepts either a code or part of a name.
            if (headIn.hasValue("search_text_")) {
                where.AND().eq("per_code_", headIn.getString("search_text_"))
                        .or().like("per_name_", headIn.getString("search_text_"), SqlWhere.LinkOptionEnum.All)
                        .or().eq("sup_code_", headIn.getString("search_text_"));
            }
            if (headIn.hasValue("sup_code_")) {
                where.eq("sup_code_", headIn.getString("sup_code_"));
            }
            if (headIn.hasValue("disable_")) {
                where.eq("disable_", headIn.getBoolean("disable_"));
            }
            if (headIn.hasValue("final_")) {
                where.eq("final_", headIn.getBoolean("final_"));
            }
            if (headIn.hasValue("per_code_")) {
                where.eq("per_code_", headIn.getString("per_code_"));
            }
        });

        DataSet dataOut = entity.dataSet().disableStorage();

        // The short name for each row's sup_code_ comes from a single BatchCache of supplier
        // entities, and getOrDefault covers codes it cannot resolve.
        BatchCache<SupInfoEntity> supBatch = EntityQuery.findBatch(handle, SupInfoEntity.class);
        while (dataOut.fetch()) {
            // 新增供应商名称
            String supName = supBatch.getOrDefault(g -> g.getShortName_(), dataOut.getString("sup_code_"));
            dataOut.setValue("sup_name_", supName);
        }

        return dataOut.setOk();
    }

    public DataSet append(IHandle handle, DataRow headIn) throws DataValidateException {
        // 新增时直接使用表单中的汇总期初金额作为期初值，并创建为生效单据
        String perName = headIn.getString("per_name_");
        String supCode = headIn.getString("sup_code_");
        double amount = headIn.getDouble("amount_");

        // All three checks run before the lock is requested, so a blank name, a name over 30
        // characters or a blank supplier fails without allocating a code.
        DataValidateException.stopRun(Lang.as("个人名称不允许为空！"), Utils.isEmpty(perName));
        DataValidateException.stopRun(Lang.as("个人名称目前只支持30个字符，请勿超出长度！"), perName.length() > 30);
        DataValidateException.stopRun(Lang.as("所属供应商不允许为空！"), Utils.isEmpty(supCode));

        // The code is allocated before the transaction opens, from the highest existing PS code, under a lock
        // held until the record is saved, so two appends at once take different codes.
        Locker locker = new Locker(PerSupInfoEntity.class.getSimpleName(), handle.getCorpNo());
        // If requestLock with 3000 does not grant the lock, the locker's own message becomes the
        // validation error.
        if (!locker.requestLock("append", 3000))
            throw new DataValidateException(locker.message());
        String perCode = createPerCode(handle, "PS");

        // Try-with-resources closes resources in reverse order. tx therefore closes first and the
        // lock is released only afterwards, so the new code stays reserved until the transaction
        // has closed.
        try (locker; Transaction tx = new Transaction(handle)) {

            // 更新个人供应商档案
            EntityOne<PerSupInfoEntity> entity = EntityOne.open(handle, PerSupInfoEntity.class, perCode);
            PerSupInfoEntity item = new PerSupInfoEntity();
            item.setPer_code_(perCode);
            item.setPer_name_(perName);
            item.setObj_type_(PerSupInfoEntity.ObjTypeEnum.其他);
            item.setObj_code_("");
            item.setSup_code_(supCode);
            item.setDisable_(false);
            item.setAmount_(amount);
            item.setFinal_(true);
            entity.post(item);

            // 判断是否需要保存期初金额
            double initAmount = item.getAmount_();
            // A zero amount writes no opening-balance row. Any other amount goes through
            // SaveInitAmount inside the same transaction, so a rejection there leaves tx
            // uncommitted together with the new record.
            if (initAmount != 0) {
                SaveInitAmount(handle, perCode, supCode, initAmount);
            }

            tx.commit();
        }

        // 输出单号信息
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("per_code_", perCode);
        return dataOut.setOk();
    }

    public DataSet modify(IHandle handle, DataRow headIn) throws DataValidateException {
        String perCode = headIn.getString("per_code_");
        String perName = headIn.getString("per_name_");
        String supCode = headIn.getString("sup_code_");
        double amount = headIn.getDouble("amount_");

        DataValidateException.stopRun(Lang.as("个人代码不允许为空！"), Utils.isEmpty(perCode));
        DataValidateException.stopRun(Lang.as("个人名称不允许为空！"), Utils.isEmpty(perName));
        DataValidateException.stopRun(Lang.as("个人名称目前只支持30个字符，请勿超出长度！"), perName.length() > 30);
        DataValidateException.stopRun(Lang.as("所属供应商不允许为空！"), Utils.isEmpty(supCode));

        try (Transaction tx = new Transaction(handle)) {

            // 更新个人供应商档案
            EntityOne<PerSupInfoEntity> entity = EntityOne.open(handle, PerSupInfoEntity.class, perCode);
            PerSupInfoEntity item = entity.get();
            // The old supplier code is read before setSup_code_ overwrites it, so a change can
            // still be detected after posting.
            String oldSupCode = item.getSup_code_();
            item.setPer_name_(perName);
            item.setSup_code_(supCode);
            item.setAmount_(amount);
            entity.post(item);

            // 判断是否需要校验所属供应商是否可变更
            if (!oldSupCode.equals(supCode)) {
                checkInitSupCode(handle, perCode, supCode);
            }

            // 判断是否需要保存期初金额
            double initAmount = item.getAmount_();
            // When the amount is 0, SaveInitAmount is skipped, so an existing opening-balance row
            // keeps its old amount and is not cleared.
            if (initAmount != 0) {
                SaveInitAmount(handle, perCode, item.getSup_code_(), initAmount);
            }

            tx.commit();
        }

        return new DataSet().setOk();
    }

    // 校验所属供应商变动是否生效
    private void checkInitSupCode(IHandle handle, String perCode, String supCode) throws DataValidateException {

        // An empty account-opening year-month stops the change. After that, any AcCpPerInitEntity
        // row keyed by that month and perCode blocks it, whatever the row's amount or final flag.
        String initYM = AccInitYearMonth.getYearMonth(handle);
        DataValidateException.stopRun(Lang.as("财务期初开帐年月不允许为空！"), Utils.isEmpty(initYM));

        // 如果存在个人供应商应付期初金额，则不允许改变供应商
        EntityOne.open(handle, AcCpPerInitEntity.class, initYM, perCode).isPresentThrow(
                () -> new DataValidateException(Lang.as("该个人供应商存在应付期初金额，不允许进行变更！")));
    }

    public DataSet updateDisable(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        String perCode = headIn.getString("per_code_");
        boolean disable = headIn.getBoolean("disable_");

        DataValidateException.stopRun(Lang.as("个人代码不允许为空！"), Utils.isEmpty(perCode));

        // isEmptyThrow turns an unknown code into a DataQueryException. Only disable_ is changed,
        // and this single post opens no transaction.
        EntityOne<PerSupInfoEntity> entity = EntityOne.open(handle, PerSupInfoEntity.class, perCode).isEmptyThrow(
                () -> new DataQueryException(Lang.as("个人供应商不存在！")));
        PerSupInfoEntity item = entity.get();
        item.setDisable_(disable);
        entity.post(item);

        return new DataSet().setOk();
    }

    /**
     * Returns flag plus a five-digit sequence one above the highest existing code in the caller's
     * corporation. It reads the top per_code_ that starts with flag and matches the len(per_code_)
     * = 7 condition, in descending order. The parsing below assumes a two-letter flag such as PS.
     */
    public static String createPerCode(IHandle handle, String flag) {
        MysqlQuery mq = new MysqlQuery(handle);
        mq.add("select per_code_ from %s", "per_supinfo");
        mq.addWhere()
          .eq("corp_no_", handle.getCorpNo())
          .like("per_code_", flag, SqlWhere.LinkOptionEnum.Right)
          .eq("len(per_code_)", 7)
          .build();
        mq.setMaximum(1);
        mq.add("order by per_code_ desc");
        mq.openReadonly();
        int i = 1;
        if (!mq.eof())
            i = Utils.strToIntDef(Utils.copy(mq.getString("per_code_"), 3, 5), 0) + 1;
        if (i > 99999) {
            throw new RuntimeException(Lang.as("编码总数大于 99999，系统暂不支持！"));
        }
        // Zero-padding and keeping the last five characters turns i = 42 into 00042. Because every
        // code has the same width, the descending sort by per_code_ is also numeric order.
        String str = "00000" + Utils.intToStr(i);
        return flag + Utils.copy(str, str.length() - 4, 5);
    }

    private void SaveInitAmount(IHandle handle, String perCode, String supCode, double initAmount)
            throws DataValidateException {
        // Zero is ignored here too, matching the guard each caller already applies.
        if (initAmount == 0) {
            return;
        }

        // 取财务期初开帐年月
        String initYM = AccInitYearMonth.getYearMonth(handle);
        DataValidateException.stopRun(Lang.as("财务期初开帐年月不允许为空！"), Utils.isEmpty(initYM));

        // 判断是否存在期初金额
        EntityOne<AcCpPerInitEntity> entityOne = EntityOne.open(handle, AcCpPerInitEntity.class, initYM, perCode);

        // An existing row with the same amount is left as is, even when it is final. A different
        // amount is accepted only while final is false.
        if (entityOne.isPresent()) {
            AcCpPerInitEntity entity = entityOne.get();

            if (entity.getAmount_() == initAmount) {
                return;
            }

            // 如果供应商期初金额已生效，则不允许变更
            if (entity.getFinal_()) {
                throw new DataValidateException(
                        String.format(Lang.as("个人供应商 %s 的期初应付帐款已经生效，不允许变更！"), perCode));
            }

            entityOne.update(item -> item.setAmount_(initAmount));
        } else {
            // A new row for the opening month starts as not final, with the given supplier and a
            // fixed remark, so a later call to this method can still change its amount.
            entityOne.orElseInsert(item -> {
                item.setYm_(initYM);
                item.setPer_code_(perCode);
                item.setSup_code_(supCode);
                item.setAmount_(initAmount);
                item.setFinal_(false);
                item.setRemark_(Lang.as("个人供应商基本资料录入"));
            });
        }
    }

    public DataSet appendAll(IHandle handle, DataRow headIn) {
        Optional<FrmPerSupInfo.Plugin_PerSupInfo> pluginsOne = PluginFactory.getPlugin(handle, FrmPerSupInfo.Plugin_PerSupInfo.class);
        // Nothing happens unless a Plugin_PerSupInfo is registered. obj_type_ 车队长 and 司机 route to
        // the plugin's bulk methods; any other type, or none, still returns a successful empty
        // data set.
        if (pluginsOne.isPresent()) {
            PerSupInfoEntity.ObjTypeEnum objType = (PerSupInfoEntity.ObjTypeEnum) headIn.getEnum("obj_type_", PerSupInfoEntity.ObjTypeEnum.class);
            if (PerSupInfoEntity.ObjTypeEnum.车队长 == objType) {
                pluginsOne.get().appendCapAll(handle);
            } else if (PerSupInfoEntity.ObjTypeEnum.司机 == objType) {
                pluginsOne.get().appendDriverAll(handle);
            }
        }

        return new DataSet().setOk();
    }

}
