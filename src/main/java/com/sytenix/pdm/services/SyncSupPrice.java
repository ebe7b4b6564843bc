/*
 * Writes prices sent for a supplier into the current corporation's PartInfo rows. The constructor
 * takes the owner's input and builds one PriceRecord per price column, flagged read-only from the
 * user's price permissions. exec checks those flags, the header and the columns, then hands each
 * row to syncPrice, which fills the records with old and new prices, logs a PriceChange row
 * through savePriceChange, writes the part and removes the matching part_gre rows. The items map
 * is shared by all rows and reset per part, so rows must be processed one after another on one
 * instance.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.util.HashMap;
import java.util.Map;

import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.crm.entity.MySupCorpInfo;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.stock.services.TAppPartStock;

public class SyncSupPrice extends CustomService {
    private final DataRow headIn;
    private final DataSet dataIn;
    /**
     * Keyed by PartInfo column name; each key is both read from and written to the part row, so
     * every key needs a matching column.
     */
    private final Map<String, PriceRecord> items = new HashMap<>();

    /**
     * 供应商同步商品供货价
     */
    public SyncSupPrice(CustomService owner) {
        super.init(owner, true);
        // The input and its head are taken once here and reused by exec and deleteGrePart.
        this.dataIn = dataIn();
        this.headIn = dataIn.head();
        // 修改哪些价格项目的授权检查
        ReportOptions conf = new ReportOptions(this);
        items.clear();
        // Each flag is true unless the matching option is upReadWrite; ListUP_ and VipUP_ both
        // follow getShowOutUP, and OutUP_ follows getShowBottomUP.
        items.put("InUP_", new PriceRecord().setReadOnly(conf.getShowInUP() != UserPriceControlEnum.upReadWrite));
        items.put("OutUP_", new PriceRecord().setReadOnly(conf.getShowBottomUP() != UserPriceControlEnum.upReadWrite));
        items.put("OutUP2_", new PriceRecord().setReadOnly(conf.getShowWholesaleUP() != UserPriceControlEnum.upReadWrite));
        items.put("ListUP_", new PriceRecord().setReadOnly(conf.getShowOutUP() != UserPriceControlEnum.upReadWrite));
        items.put("VipUP_", new PriceRecord().setReadOnly(conf.getShowOutUP() != UserPriceControlEnum.upReadWrite));
    }

    /**
     * Fails on the first read-only item, so the user needs write access to all five prices before
     * any row is touched.
     */
    public boolean exec() throws SupNotFindException, WorkingException, DataException {
        for (String code : items.keySet()) {
            PriceRecord item = items.get(code);
            if (item.isReadOnly()) {
                throw new WorkingException(Lang.as("对不起，您没有修改价格的权限，无法同步！"));
            }
        }
        // 检查传入资料是否正确
        if (headIn.exists("OutUp_") || headIn.exists("OutUp2_") || headIn.exists("ListUp_") || headIn.exists("WitSync_"))
            throw new WorkingException(Lang.as("抱歉，系统现只支持各栏位全部同步，请更新您的客户端！"));
        dataIn.first();
        // Input without rows succeeds without checking columns or supplier.
        if (dataIn.eof()) {
            return true;
        }
        FieldDefs defs = dataIn.fields();
        {// 检查栏位是否存在
            if (!defs.exists("InUP_"))
                throw new WorkingException(Lang.as("进货价不允许为空！"));
            if (!defs.exists("OutUP_"))
                throw new WorkingException(Lang.as("出厂价不允许为空！"));
            if (!defs.exists("OutUP2_"))
                throw new WorkingException(Lang.as("批发价不允许为空！"));
            if (!defs.exists("ListUP_"))
                throw new WorkingException(Lang.as("零售价不允许为空！"));
            if (!defs.exists("OutUpLevel_"))
                throw new WorkingException(Lang.as("取价类别不允许为空！"));
        }
        // 取得 SupCorp_
        String supCode = headIn.getString("SupCode_");
        if ("".equals(supCode))
            throw new WorkingException(Lang.as("供应商代码不允许为空！"));
        // The supplier's corporation number is resolved once here; a SupNotFindException from it
        // ends exec.
        String supCorpNo = MySupCorpInfo.getSupCorpNo(this, getCorpNo(), supCode);
        // 开始逐笔同步
        while (dataIn.fetch()) {
            DataRow record = dataIn.current();
            String partCode = record.getString("Code_");
            if ("".equals(partCode))
                throw new WorkingException(Lang.as("错误的调用，料号不允许为空！"));
            // Each call writes its part before the next row is read.
            this.syncPrice(partCode, dataIn.current(), supCorpNo);
        }
        return true;
    }

    /**
     * Returns 0 when no price differs from the stored one, otherwise the UID_ of the updated part;
     * an unknown part or level raises WorkingException.
     */
    protected int syncPrice(String partCode, DataRow record, String corpNo) throws DataException, SupNotFindException, WorkingException {
        double inUP = record.getDouble("InUP_");
        double outUP = record.getDouble("OutUP_");
        double outUP2 = record.getDouble("OutUP2_");
        double listUP = record.getDouble("ListUP_");
        int upLevel = record.getInt("OutUpLevel_");
        MysqlQuery cdsPart = new MysqlQuery(this);
        cdsPart.add("select * from %s where CorpNo_='%s' and Code_='%s'", "PartInfo", getCorpNo(),
                safeValue(partCode));
        cdsPart.open();
        if (cdsPart.eof())
            throw new WorkingException(Lang.as("商品料号没有找到：") + partCode);
        for (String key : items.keySet()) {
            PriceRecord item = items.get(key);
            item.clean();
            // Every item, VipUP_ included, starts from the part's current value in its column.
            item.setOldPrice(cdsPart.getDouble(key));
        }
        // OutUpLevel_ picks which incoming prices apply: level 2 sets only InUP_, level 3 sets
        // InUP_, OutUP_, OutUP2_ and ListUP_, and any value outside 0 to 3 throws before anything
        // is written.
        switch (upLevel) {
            case 0:// 0-部分价格(进货价+批发价+零售价)
                items.get("InUP_").setNewPrice(inUP);
                items.get("OutUP2_").setNewPrice(outUP2);
                items.get("ListUP_").setNewPrice(listUP);
                break;
            case 1:// 1-部分价格(进货价+零售价)
                items.get("InUP_").setNewPrice(inUP);
                items.get("ListUP_").setNewPrice(listUP);
                break;
            case 2:// 2-统一进货价
                items.get("InUP_").setNewPrice(inUP);
                break;
            case 3:// 统一同步全价
                items.get("InUP_").setNewPrice(inUP);
                items.get("OutUP_").setNewPrice(outUP);
                items.get("OutUP2_").setNewPrice(outUP2);
                items.get("ListUP_").setNewPrice(listUP);
                break;
            default:
                throw new WorkingException(Lang.as("不支持的取价类别：") + upLevel);
        }
        if (!savePriceChange(partCode))
            return 0;
        cdsPart.edit();
        // Every key in items is written back, not only those the level set.
        for (String key : items.keySet()) {
            PriceRecord item = items.get(key);
            cdsPart.setValue(key, item.getNewPrice());
        }
        cdsPart.post();
        // 更新同型号的价格区间
        if (cdsPart.getInt("Classify_") == 2) {
            TAppPartStock.updateMarqueRangePrice(this, cdsPart.getString("Marque_"));
        }
        /**
         * 删除 part_gre 的对应的资料
         */
        deleteGrePart(partCode);
        return cdsPart.getInt("UID_");
    }

    /**
     * Uses exact != on doubles, so any difference counts; with none, no log row is written and
     * syncPrice skips the update.
     */
    private boolean savePriceChange(String partCode) {
        boolean result = false;
        for (var key : items.keySet()) {
            PriceRecord item = items.get(key);
            if (item.getNewPrice() != item.getOldPrice())
                result = true;
        }
        if (!result)
            return false;
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "PriceChange");
        // setMaximum(0) opens the table without loading rows, only to append one.
        ds.setMaximum(0);
        ds.open();
        ds.append();
        ds.setValue("CorpNo_", getCorpNo());
        ds.setValue("PartCode_", partCode);
        // Only four prices are logged; a VipUP_ difference counts in the check above but has no
        // log columns.
        ds.setValue("OldInUP_", items.get("InUP_").getOldPrice());
        ds.setValue("NewInUP_", items.get("InUP_").getNewPrice());
        ds.setValue("OldOutUP_", items.get("OutUP_").getOldPrice());
        ds.setValue("NewOutUP_", items.get("OutUP_").getNewPrice());
        ds.setValue("OldOutUP2_", items.get("OutUP2_").getOldPrice());
        ds.setValue("NewOutUP2_", items.get("OutUP2_").getNewPrice());
        ds.setValue("OldListUP_", items.get("ListUP_").getOldPrice());
        ds.setValue("NewListUP_", items.get("ListUP_").getNewPrice());
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.setValue("AppUser_", getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.setValue("UpdateKey_", Utils.newGuid());
        ds.post();
        return result;
    }

    /**
     * 更新完当前料号的资料之后，应该删除 part_gre 的对应的资料
     * @param partCode
     * @throws DataValidateException
     */
    private void deleteGrePart(String partCode) throws DataValidateException, SupNotFindException {
        // The supplier code is read and resolved again for each part.
        String supCode = headIn.getString("SupCode_");
        DataValidateException.stopRun(Lang.as("供应商代码不允许为空！"), "".equals(supCode));
        String supCorp = MySupCorpInfo.getSupCorpNo(this, getCorpNo(), supCode);

        BatchScript delGre = new BatchScript(this);
        delGre.add("delete from %s where CorpNo_='%s' and SupCode_='%s' and SupCorpNo_='%s' and PartCode_='%s'",
                "part_gre", getCorpNo(), safeValue(supCode), safeValue(supCorp), safeValue(partCode));
        delGre.exec();
    }

    // 转义拼入 SQL 字符串常量的值
    private static String safeValue(String value) {
        if (value == null)
            return null;
        // Doubles each backslash and each single quote for use inside a quoted SQL string: it's
        // becomes it''s and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
