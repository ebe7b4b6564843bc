/*
 * Lists, for one part code, the document lines behind one MRP quantity column: open sales orders,
 * planned material demand, production in progress or incoming purchases. execute checks the head
 * fields PartCode_ and Type, then sends the call to exactly one search method. Each search runs
 * several MySQL queries for the current corp and for documents dated from the first day of the
 * month six months back to the last day of the current month. Every query appends rows with TBNo_,
 * TB_, Num_, UpdateUser_, UpdateDate_ and ManageNo_ to one shared output DataSet. Only the order
 * and purchase searches then let registered plugins add rows, after which execute fills UpdateName
 * for every row.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.menus.utils.CusMenus;

/*
 * 按类型查询商品的MRP明细单据（订单、计划、生产、采购数量）
 */
@Component
@Scope("prototype")
public class TAppPartInfo_mrpDetail implements IService, IHandle {
    /**
     * Injected lookup used only in execute, to turn each row's UpdateUser_ code into a display
     * name.
     */
    @Autowired
    private UserList userList;
    /**
     * Returned by getSession; every MysqlQuery is built with this object as its handle, so
     * setSession must be called before execute.
     */
    private ISession session;

    @Override
    public ISession getSession() {
        return session;
    }

    public void setSession(ISession session) {
        this.session = session;
    }

    /**
     * The handle argument is not used; all queries go through this service's own session. An
     * unknown Type throws instead of returning an empty set, and a known Type with no matching
     * documents returns an empty set with state 1.
     */
    public DataSet execute(IHandle handle, DataSet dataIn) throws DataValidateException, WorkingException {
        DataRow headIn = dataIn.head();
        // Both checks run before any value is read, so a missing key stops with a message instead
        // of querying with an empty code or falling into the default branch.
        DataValidateException.stopRun(Lang.as("商品编号不允许为空"), !headIn.hasValue("PartCode_"));
        DataValidateException.stopRun(Lang.as("商品的MRP明细类型不允许为空"), !headIn.hasValue("Type"));
        String partCode = dataIn.head().getString("PartCode_");
        String type = dataIn.head().getString("Type");
        DataSet dataOut = new DataSet();
        // Each Type value names one MRP column; for example "sumMakeNum" routes to searchMakeNum.
        // Exactly one search fills dataOut, so rows from different columns never mix.
        switch (type) {
            case "ordNum":
                searchOrdNum(partCode, dataOut);
                break;
            case "planNum":
                searchPlanNum(partCode, dataOut);
                break;
            case "sumMakeNum":
                searchMakeNum(partCode, dataOut);
                break;
            case "purNum":
                searchPurNum(partCode, dataOut);
                break;
            default:
                throw new DataValidateException(String.format(Lang.as("无效的MRP明细类型 %s "), type));
        }
        // Rewinds the cursor, which the searches leave on the last appended row, so the loop also
        // visits rows added by plugins.
        dataOut.first();
        while (dataOut.fetch()) {
            String updateUser = dataOut.getString("UpdateUser_");
            dataOut.setValue("UpdateName", userList.getName(updateUser));
        }

        // State 1 marks the call as successful for the caller.
        return dataOut.setState(1);
    }

    /**
     * Builds the incoming-purchase detail from three queries. Ordered or requested quantities are
     * positive and BG/IG lines are negative, so a caller summing Num_ gets a net figure. Plugins
     * run last and see every built-in row.
     */
    private void searchPurNum(String partCode, DataSet dataOut) {
        // DA单据及转DA的DB单据
        MysqlQuery dsDA = new MysqlQuery(this);
        // Open purchase lines: DA documents plus DB documents with MakeToDA_=1, unfinished lines
        // only, Status_ above -1. The stockcwlist join keeps only lines whose warehouse has
        // RepairedCW_=0.
        dsDA.add("select h.TB_,h.UpdateUser_,h.UpdateDate_,h.Final_,h.Status_,b.Finish_,b.Num_,b.InNum_,b.TBNo_,");
        dsDA.add("h.ManageNo_ from %s b inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_",
                "PurB", "PurH");
        dsDA.add("inner join %s sl on b.CorpNo_=sl.CorpNo_ and b.CWCode_=sl.CWCode_ and sl.RepairedCW_=0",
                "stockcwlist");
        // The part code goes through sqlText before it is placed inside the quoted literal. The
        // corp number is inserted as it is.
        dsDA.add("where b.CorpNo_='%s' and b.PartCode_='%s'", getCorpNo(), sqlText(partCode));
        dsDA.add("and b.Finish_=0 and h.Status_ > -1 and (h.TB_='DA' or (h.TB_='DB' and h.MakeToDA_=1))");
        // Six-month window on the header date. A run during month M covers the first day of month
        // M-6 through the last day of month M. Every query in this class repeats the same bounds.
        dsDA.add("and h.TBDate_ between '%s' and '%s' ",
                new Datetime().inc(Datetime.DateType.Month, -6).toMonthBof().toString(),
                new Datetime().toMonthEof().toString());
        dsDA.open();
        while (dsDA.fetch()) {
            // 审核的需要记录待进数量
            if (dsDA.getBoolean("Final_")) {
                if (dsDA.getInt("Finish_") == 0) { // 判断明细完结状态
                    dataOut.append();
                    dataOut.setValue("TBNo_", dsDA.getString("TBNo_"));
                    dataOut.setValue("TB_", dsDA.getString("TB_"));
                    dataOut.setValue("Num_", dsDA.getDouble("Num_") - dsDA.getDouble("InNum_"));
                    dataOut.setValue("UpdateUser_", dsDA.getString("UpdateUser_"));
                    dataOut.setValue("UpdateDate_", dsDA.getDatetime("UpdateDate_"));
                    dataOut.setValue("ManageNo_", dsDA.getString("ManageNo_"));
                }
            }
            // 不论是否审核，暂存中的需要记录在途数量
            int status = dsDA.getInt("Status_");
            // Status 0 or 2 counts the full ordered quantity. A line that is both approved and in
            // status 0 or 2 passes both checks and is appended twice.
            if (status == 0 || status == 2) {
                dataOut.append();
                dataOut.setValue("TBNo_", dsDA.getString("TBNo_"));
                dataOut.setValue("TB_", dsDA.getString("TB_"));
                dataOut.setValue("Num_", dsDA.getDouble("Num_"));
                dataOut.setValue("UpdateUser_", dsDA.getString("UpdateUser_"));
                dataOut.setValue("UpdateDate_", dsDA.getDatetime("UpdateDate_"));
                dataOut.setValue("ManageNo_", dsDA.getString("ManageNo_"));
            }
        }

        // 未关联采购单的AB、AA单据
        MysqlQuery dsAB = new MysqlQuery(this);
        // Unapproved AB/AA lines (Final_=0, status 0 or 2) with an empty or null PurNo_. These are
        // requests not yet turned into a purchase order, and they count with their full positive
        // Num_.
        dsAB.add("select h.TB_,h.UpdateUser_,h.UpdateDate_,b.Num_,b.TBNo_,h.ManageNo_");
        dsAB.add("from %s b inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B", "TranA2H");
        dsAB.add("inner join %s sl on b.CorpNo_=sl.CorpNo_ and b.CWCode_=sl.CWCode_ and sl.RepairedCW_=0",
                "stockcwlist");
        dsAB.add("where b.CorpNo_='%s' and h.Status_ in (0,2) and h.Final_=0 and b.PartCode_='%s'", getCorpNo(),
                sqlText(partCode));
        dsAB.add("and (b.PurNo_='' or b.PurNo_ is null) and (h.TB_='AB' or h.TB_='AA')");
        dsAB.add("and h.TBDate_ between '%s' and '%s' ",
                new Datetime().inc(Datetime.DateType.Month, -6).toMonthBof().toString(),
                new Datetime().toMonthEof().toString());
        dsAB.open();
        while (dsAB.fetch()) {
            dataOut.append();
            dataOut.setValue("TBNo_", dsAB.getString("TBNo_"));
            dataOut.setValue("TB_", dsAB.getString("TB_"));
            {
                dataOut.setValue("Num_", dsAB.getDouble("Num_"));
            }
            dataOut.setValue("UpdateUser_", dsAB.getString("UpdateUser_"));
            dataOut.setValue("UpdateDate_", dsAB.getDatetime("UpdateDate_"));
            dataOut.setValue("ManageNo_", dsAB.getString("ManageNo_"));
        }

        // BG、IG单据，已关联采购单的BG单据跳过，数量取负数
        MysqlQuery dsBG = new MysqlQuery(this);
        // PurNo_ is selected so that linked BG lines can be dropped in the loop. IG lines are kept
        // whether or not they carry a PurNo_.
        dsBG.add("select h.TB_,h.UpdateUser_,h.UpdateDate_,b.Num_,b.TBNo_,h.ManageNo_,b.PurNo_");
        dsBG.add("from %s b inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B", "TranA2H");
        dsBG.add("inner join %s sl on b.CorpNo_=sl.CorpNo_ and b.CWCode_=sl.CWCode_ and sl.RepairedCW_=0",
                "stockcwlist");
        dsBG.add("where b.CorpNo_='%s' and h.Status_ in (0,2) and h.Final_=0", getCorpNo());
        dsBG.add("and h.TB_ in('BG','IG') and b.PartCode_='%s'", sqlText(partCode));
        dsBG.add("and h.TBDate_ between '%s' and '%s' ",
                new Datetime().inc(Datetime.DateType.Month, -6).toMonthBof().toString(),
                new Datetime().toMonthEof().toString());
        dsBG.open();
        while (dsBG.fetch()) {
            // TBType.BG.name() is the enum constant's name, so this compares TB_ with "BG". A BG
            // line that already has a PurNo_ is skipped.
            if (dsBG.getString("TB_").equals(TBType.BG.name()) && dsBG.current().hasValue("PurNo_")) {
                continue;
            }
            dataOut.append();
            dataOut.setValue("TBNo_", dsBG.getString("TBNo_"));
            dataOut.setValue("TB_", dsBG.getString("TB_"));
            // Negated so that the line reduces the net figure; for example Num_ 20 becomes -20.
            dataOut.setValue("Num_", -dsBG.getDouble("Num_"));
            dataOut.setValue("UpdateUser_", dsBG.getString("UpdateUser_"));
            dataOut.setValue("UpdateDate_", dsBG.getDatetime("UpdateDate_"));
            dataOut.setValue("ManageNo_", dsBG.getString("ManageNo_"));
        }

        // 其它插件扩展
        List<Plugin_TAppPartInfo_mrpDetail> pluginsList = PluginFactory.getPlugins(this,
                Plugin_TAppPartInfo_mrpDetail.class);
        pluginsList.forEach(item -> item.execute_searchPurNum(this, partCode, dataOut));
    }

    /**
     * Builds the production detail from approved OD order lines still to be made, MK documents and
     * unlinked AD lines. No plugins are called for this column.
     */
    private void searchMakeNum(String partCode, DataSet dataOut) {
        // 已审核且未完结的OD单据
        MysqlQuery dsOD = new MysqlQuery(this);
        dsOD.add("select h.TB_,h.UpdateUser_,h.UpdateDate_,h.Final_,b.MKFinish_,b.MakeNum_,b.InNum_,b.TBNo_,");
        dsOD.add("h.ManageNo_ from %s b inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB",
                "OrdH");
        dsOD.add("inner join %s sl on b.CorpNo_=sl.CorpNo_ and b.CWCode_=sl.CWCode_ and sl.RepairedCW_=0",
                "stockcwlist");
        dsOD.add("where b.CorpNo_='%s' and h.TB_='OD'", getCorpNo());
        // Only approved OD lines with a positive MakeNum_ and MKFinish_=0. Each counts MakeNum_
        // minus InNum_; for example 50 minus 20 gives 30 still to come in.
        dsOD.add("and h.Final_=1 and b.MakeNum_>0 and b.MKFinish_=0 and b.PartCode_='%s'", sqlText(partCode));
        dsOD.add("and h.TBDate_ between '%s' and '%s' ",
                new Datetime().inc(Datetime.DateType.Month, -6).toMonthBof().toString(),
                new Datetime().toMonthEof().toString());
        dsOD.open();
        while (dsOD.fetch()) {
            dataOut.append();
            dataOut.setValue("TBNo_", dsOD.getString("TBNo_"));
            dataOut.setValue("TB_", dsOD.getString("TB_"));
            {
                dataOut.setValue("Num_", dsOD.getDouble("MakeNum_") - dsOD.getDouble("InNum_"));
            }
            dataOut.setValue("UpdateUser_", dsOD.getString("UpdateUser_"));
            dataOut.setValue("UpdateDate_", dsOD.getDatetime("UpdateDate_"));
            dataOut.setValue("ManageNo_", dsOD.getString("ManageNo_"));
        }

        // MK单据
        MysqlQuery dsMK = new MysqlQuery(this);
        // MK documents are read from the same OrdB/OrdH tables as OD. They use the two-branch rule
        // from the DA loop: approved lines add what is outstanding, status 0 or 2 lines add the
        // full MakeNum_.
        dsMK.add("select h.TB_,h.UpdateUser_,h.UpdateDate_,h.Final_,h.Status_,b.MKFinish_,b.MakeNum_,b.InNum_,b.TBNo_,");
        dsMK.add("h.ManageNo_ from %s b inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB",
                "OrdH");
        dsMK.add("inner join %s sl on b.CorpNo_=sl.CorpNo_ and b.CWCode_=sl.CWCode_ and sl.RepairedCW_=0",
                "stockcwlist");
        dsMK.add("where b.CorpNo_='%s' and h.TB_='MK'", getCorpNo());
        dsMK.add("and b.MKFinish_=0 and h.Status_ > -1 and b.PartCode_='%s'", sqlText(partCode));
        dsMK.add("and h.TBDate_ between '%s' and '%s' ",
                new Datetime().inc(Datetime.DateType.Month, -6).toMonthBof().toString(),
                new Datetime().toMonthEof().toString());
        dsMK.open();
        while (dsMK.fetch()) {
            // 审核的需要记录待进数量
            if (dsMK.getBoolean("Final_")) {
                if (dsMK.getInt("MKFinish_") == 0) { // 判断明细完结状态
                    dataOut.append();
                    dataOut.setValue("TBNo_", dsMK.getString("TBNo_"));
                    dataOut.setValue("TB_", dsMK.getString("TB_"));
                    // What is still to be received from production. For example, MakeNum_ 80 with
                    // InNum_ 50 gives 30.
                    dataOut.setValue("Num_", dsMK.getDouble("MakeNum_") - dsMK.getDouble("InNum_"));
                    dataOut.setValue("UpdateUser_", dsMK.getString("UpdateUser_"));
                    dataOut.setValue("UpdateDate_", dsMK.getDatetime("UpdateDate_"));
                    dataOut.setValue("ManageNo_", dsMK.getString("ManageNo_"));
                }
            }
            int status = dsMK.getInt("Status_");
            // 不论是否审核，暂存中的需要记录在途数量
            if (status == 0 || status == 2) {
                dataOut.append();
                dataOut.setValue("TBNo_", dsMK.getString("TBNo_"));
                dataOut.setValue("TB_", dsMK.getString("TB_"));
                dataOut.setValue("Num_", dsMK.getDouble("MakeNum_"));
                dataOut.setValue("UpdateUser_", dsMK.getString("UpdateUser_"));
                dataOut.setValue("UpdateDate_", dsMK.getDatetime("UpdateDate_"));
                dataOut.setValue("ManageNo_", dsMK.getString("ManageNo_"));
            }
        }

        // 未关联订单的AD单据
        MysqlQuery dsAD = new MysqlQuery(this);
        // Unapproved AD lines in status 0 or 2 with no OrdNo_ link, counted with their full
        // positive Num_.
        dsAD.add("select h.TB_,h.UpdateUser_,h.UpdateDate_,b.Num_,b.TBNo_,h.ManageNo_");
        dsAD.add("from %s b inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B", "TranC2H");
        dsAD.add("inner join %s sl on b.CorpNo_=sl.CorpNo_ and b.CWCode_=sl.CWCode_ and sl.RepairedCW_=0 ",
                "stockcwlist");
        dsAD.add("where b.CorpNo_='%s' and h.Status_ in (0,2) and h.Final_=0", getCorpNo());
        dsAD.add("and h.TB_='AD' and (b.OrdNo_='' or b.OrdNo_ is null) and b.PartCode_='%s'", sqlText(partCode));
        dsAD.add("and h.TBDate_ between '%s' and '%s' ",
                new Datetime().inc(Datetime.DateType.Month, -6).toMonthBof().toString(),
                new Datetime().toMonthEof().toString());
        dsAD.open();
        while (dsAD.fetch()) {
            dataOut.append();
            dataOut.setValue("TBNo_", dsAD.getString("TBNo_"));
            dataOut.setValue("TB_", dsAD.getString("TB_"));
            dataOut.setValue("Num_", dsAD.getDouble("Num_"));
            dataOut.setValue("UpdateUser_", dsAD.getString("UpdateUser_"));
            dataOut.setValue("UpdateDate_", dsAD.getDatetime("UpdateDate_"));
            dataOut.setValue("ManageNo_", dsAD.getString("ManageNo_"));
        }
    }

    /**
     * Builds the planned-demand detail. Open MakeListB lines count NeedNum_ minus TakeNum_,
     * unlinked BA lines add and AM lines subtract, and open ML lines are added only when the
     * FrmTranML menu is enabled. No plugins are called for this column.
     */
    private void searchPlanNum(String partCode, DataSet dataOut) {
        MysqlQuery dsListB = new MysqlQuery(this);
        // TB_ is taken from the first two characters of OrdNo_; for example, an OrdNo_ beginning
        // with OD yields TB_ "OD".
        dsListB.add(
                "select mb.OrdNo_,substring(mb.OrdNo_,1,2) as TB_,mb.AppUser_,mb.AppDate_,mb.NeedNum_,mb.TakeNum_");
        dsListB.add(",h.ManageNo_");
        // For corp number "214007" only, the query also returns Desc_, Spec_ and PartCode_ from
        // the OrdB line. The matching joins are added below.
        if ("214007".equals(getCorpNo())) {
            dsListB.add(",b.Desc_,b.Spec_,b.PartCode_");
        }
        dsListB.add("from %s mb", "MakeListB");
        if ("214007".equals(this.getCorpNo())) {
            // This join path goes through a final BOM of the MakeListB part whose BomType_ is
            // empty or MBOM, then its BOMB lines, then the OrdB lines of the same order with a
            // child part code. One MakeListB line can therefore give several rows, or none if no
            // order line matches.
            dsListB.add("inner join %s l1 on mb.CorpNo_=l1.CorpNo_ and l1.PartCode_=mb.PartCode_ and l1.Final_=1",
                    "BOML1");
            dsListB.add("and (l1.BomType_='' or l1.BomType_='%s')", "MBOM");
            dsListB.add("inner join %s bb on bb.CorpNo_=l1.CorpNo_ and bb.TBNo_=l1.TBNo_ and bb.Final_=1", "BOMB");
            dsListB.add("inner join %s b on b.CorpNo_=bb.CorpNo_ and b.PartCode_=bb.PartCode_ and b.Final_=1",
                    "OrdB");
            dsListB.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=mb.OrdNo_ and h.TBNo_=b.TBNo_", "OrdH");
        } else {
            // For other corps only the order header is joined, to supply ManageNo_. The result is
            // one row per MakeListB line whose order header exists.
            dsListB.add("inner join %s h on h.CorpNo_=mb.CorpNo_ and h.TBNo_=mb.OrdNo_", "OrdH");
        }
        // The date filter here applies to MakeListB's own TBDate_, not to the order header's date.
        dsListB.add("where mb.CorpNo_='%s' and mb.Finish_=0 and mb.PartCode_='%s'", getCorpNo(), sqlText(partCode));
        dsListB.add("and mb.TBDate_ between '%s' and '%s' ",
                new Datetime().inc(Datetime.DateType.Month, -6).toMonthBof().toString(),
                new Datetime().toMonthEof().toString());
        dsListB.open();
        while (dsListB.fetch()) {
            dataOut.append();
            dataOut.setValue("TBNo_", dsListB.getString("OrdNo_"));
            dataOut.setValue("TB_", dsListB.getString("TB_"));
            // Quantity still to be issued. For example, NeedNum_ 40 with TakeNum_ 15 gives 25. The
            // user and date come from AppUser_ and AppDate_.
            dataOut.setValue("Num_", dsListB.getDouble("NeedNum_") - dsListB.getDouble("TakeNum_"));
            dataOut.setValue("UpdateUser_", dsListB.getString("AppUser_"));
            dataOut.setValue("UpdateDate_", dsListB.getDatetime("AppDate_"));
            dataOut.setValue("ManageNo_", dsListB.getString("ManageNo_"));
            // These columns are selected only for this corp, so they are copied only under the
            // same condition.
            if ("214007".equals(this.getCorpNo())) {
                dataOut.setValue("Desc_", dsListB.getString("Desc_"));
                dataOut.setValue("Spec_", dsListB.getString("Spec_"));
                dataOut.setValue("PartCode_", dsListB.getString("PartCode_"));
            }
        }

        // 未关联订单的BA、AM单据，AM单据数量取负数
        MysqlQuery dsBA = new MysqlQuery(this);
        // Unlike the other queries, this one has no stockcwlist join, so lines are not filtered by
        // the warehouse RepairedCW_ flag.
        dsBA.add("select h.TB_,h.UpdateUser_,h.UpdateDate_,b.Num_,b.TBNo_,h.ManageNo_");
        dsBA.add("from %s b inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B", "TranC2H");
        dsBA.add("where b.CorpNo_='%s' and h.Status_ in (0,2) and h.Final_=0", getCorpNo());
        dsBA.add("and h.TB_ in ('%s','%s') and (b.OrdNo_='' or b.OrdNo_ is null) and b.PartCode_='%s'",
                TBType.BA.name(), TBType.AM.name(), sqlText(partCode));
        dsBA.add("and h.TBDate_ between '%s' and '%s' ",
                new Datetime().inc(Datetime.DateType.Month, -6).toMonthBof().toString(),
                new Datetime().toMonthEof().toString());
        dsBA.open();
        while (dsBA.fetch()) {
            dataOut.append();
            dataOut.setValue("TBNo_", dsBA.getString("TBNo_"));
            dataOut.setValue("TB_", dsBA.getString("TB_"));
            dataOut.setValue("Num_", dsBA.getDouble("Num_"));
            // Reads TB_ back from the row just written. An AM line is overwritten with its negated
            // quantity; for example Num_ 12 becomes -12.
            if (dataOut.getString("TB_").equals(TBType.AM.name())) {
                dataOut.setValue("Num_", dsBA.getDouble("Num_") * -1.0);
            }
            dataOut.setValue("UpdateUser_", dsBA.getString("UpdateUser_"));
            dataOut.setValue("UpdateDate_", dsBA.getDatetime("UpdateDate_"));
            dataOut.setValue("ManageNo_", dsBA.getString("ManageNo_"));
        }

        // 启用FrmTranML菜单时，统计已审核未完结的ML单据
        if (CusMenus.isOrderMenu(this, "FrmTranML")) {
            // ML lines count only when the document is approved with Status_=1 and the line has
            // MLFinish_=0. Each counts Num_ minus TakeNum_.
            MysqlQuery dsML = new MysqlQuery(this);
            dsML.add("select h.TB_,h.UpdateUser_,h.UpdateDate_,b.Num_,b.TBNo_,b.TakeNum_");
            dsML.add("from %s b inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B", "TranC2H");
            dsML.add("where b.CorpNo_='%s' and h.Status_=1 and h.Final_=1", getCorpNo());
            dsML.add("and h.TB_='ML'and b.PartCode_='%s' and b.MLFinish_=0", sqlText(partCode));
            dsML.add("and h.TBDate_ between '%s' and '%s' ",
                    new Datetime().inc(Datetime.DateType.Month, -6).toMonthBof().toString(),
                    new Datetime().toMonthEof().toString());
            dsML.open();
            while (dsML.fetch()) {
                dataOut.append();
                dataOut.setValue("TBNo_", dsML.getString("TBNo_"));
                dataOut.setValue("TB_", dsML.getString("TB_"));
                dataOut.setValue("Num_", dsML.getDouble("Num_") - dsML.getDouble("TakeNum_"));
                dataOut.setValue("UpdateUser_", dsML.getString("UpdateUser_"));
                dataOut.setValue("UpdateDate_", dsML.getDatetime("UpdateDate_"));
            }
        }
    }

    /**
     * Builds the open-order detail: approved OD lines still to ship, unlinked TranB1 lines and
     * negated AG/LG lines. Plugins then run through execute_searchOrdNum.
     */
    private void searchOrdNum(String partCode, DataSet dataOut) {
        // 已审核且未完结的OD单据，取未出数量
        MysqlQuery dsOD = new MysqlQuery(this);
        dsOD.add("select h.TB_,h.UpdateUser_,h.UpdateDate_,b.Num_,b.OutNum_,b.TBNo_,h.ManageNo_");
        dsOD.add("from %s b inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB", "OrdH");
        dsOD.add("inner join %s sl on b.CorpNo_=sl.CorpNo_ and b.CWCode_=sl.CWCode_ and sl.RepairedCW_=0",
                "stockcwlist");
        dsOD.add("where b.CorpNo_='%s' and h.Final_=1", getCorpNo());
        dsOD.add("and b.Finish_=0 and h.TB_='OD' and b.PartCode_='%s'", sqlText(partCode));
        // Lines flagged with MRPDisable_ are excluded from the MRP figure.
        dsOD.add("and b.MRPDisable_=0");
        dsOD.add("and h.TBDate_ between '%s' and '%s' ",
                new Datetime().inc(Datetime.DateType.Month, -6).toMonthBof().toString(),
                new Datetime().toMonthEof().toString());
        dsOD.open();
        while (dsOD.fetch()) {
            dataOut.append();
            dataOut.setValue("TBNo_", dsOD.getString("TBNo_"));
            dataOut.setValue("TB_", dsOD.getString("TB_"));
            {
                // Quantity not yet shipped. For example, Num_ 100 with OutNum_ 60 gives 40.
                dataOut.setValue("Num_", dsOD.getDouble("Num_") - dsOD.getDouble("OutNum_"));
            }
            dataOut.setValue("UpdateUser_", dsOD.getString("UpdateUser_"));
            dataOut.setValue("UpdateDate_", dsOD.getDatetime("UpdateDate_"));
            dataOut.setValue("ManageNo_", dsOD.getString("ManageNo_"));
        }

        // 未关联订单的TranB1单据
        MysqlQuery dsBC = new MysqlQuery(this);
        // No TB_ filter is applied, so every unapproved TranB1 document type in status 0 or 2
        // without an OrdNo_ is included at its full Num_.
        dsBC.add("select h.TB_,h.UpdateUser_,h.UpdateDate_,b.Num_,b.TBNo_,h.ManageNo_");
        dsBC.add("from %s b inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B", "TranB1H");
        dsBC.add("inner join %s sl on b.CorpNo_=sl.CorpNo_ and b.CWCode_=sl.CWCode_ and sl.RepairedCW_=0",
                "stockcwlist");
        dsBC.add("where b.CorpNo_='%s' and h.Status_ in (0,2) and h.Final_=0", getCorpNo());
        dsBC.add("and (b.OrdNo_='' or b.OrdNo_ is null) and b.PartCode_='%s'", sqlText(partCode));
        dsBC.add("and h.TBDate_ between '%s' and '%s' ",
                new Datetime().inc(Datetime.DateType.Month, -6).toMonthBof().toString(),
                new Datetime().toMonthEof().toString());
        dsBC.open();
        while (dsBC.fetch()) {
            dataOut.append();
            dataOut.setValue("TBNo_", dsBC.getString("TBNo_"));
            dataOut.setValue("TB_", dsBC.getString("TB_"));
            dataOut.setValue("Num_", dsBC.getDouble("Num_"));
            dataOut.setValue("UpdateUser_", dsBC.getString("UpdateUser_"));
            dataOut.setValue("UpdateDate_", dsBC.getDatetime("UpdateDate_"));
            dataOut.setValue("ManageNo_", dsBC.getString("ManageNo_"));
        }

        // 未关联BC单的AG、LG单据，数量取负数
        MysqlQuery dsAG = new MysqlQuery(this);
        // AG/LG lines that have no BCNo_ are negated, so they lower the open-order total.
        dsAG.add("select h.TB_,h.UpdateUser_,h.UpdateDate_,b.Num_,b.TBNo_,h.ManageNo_");
        dsAG.add("from %s b inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB2B", "TranB2H");
        dsAG.add("inner join %s sl on b.CorpNo_=sl.CorpNo_ and b.CWCode_=sl.CWCode_ and sl.RepairedCW_=0",
                "stockcwlist");
        dsAG.add("where b.CorpNo_='%s' and h.Status_ in (0,2) and h.Final_=0", getCorpNo());
        dsAG.add("and h.TB_ in('AG','LG') and (b.BCNo_='' or b.BCNo_ is null) and b.PartCode_='%s'", sqlText(partCode));
        dsAG.add("and h.TBDate_ between '%s' and '%s' ",
                new Datetime().inc(Datetime.DateType.Month, -6).toMonthBof().toString(),
                new Datetime().toMonthEof().toString());
        dsAG.open();
        while (dsAG.fetch()) {
            dataOut.append();
            dataOut.setValue("TBNo_", dsAG.getString("TBNo_"));
            dataOut.setValue("TB_", dsAG.getString("TB_"));
            dataOut.setValue("Num_", -dsAG.getDouble("Num_"));
            dataOut.setValue("UpdateUser_", dsAG.getString("UpdateUser_"));
            dataOut.setValue("UpdateDate_", dsAG.getDatetime("UpdateDate_"));
            dataOut.setValue("ManageNo_", dsAG.getString("ManageNo_"));
        }

        // 其它插件扩展
        List<Plugin_TAppPartInfo_mrpDetail> pluginsList = PluginFactory.getPlugins(this,
                Plugin_TAppPartInfo_mrpDetail.class);
        // Order-side plugins get the same arguments as the purchase hook and append to the same
        // dataOut.
        pluginsList.forEach(item -> item.execute_searchOrdNum(this, partCode, dataOut));
    }

    /**
     * Prepares a value for a single-quoted MySQL literal. null becomes an empty string, each
     * backslash is doubled and each quote is doubled; for example ab'c\ becomes ab''c\\.
     */
    private static String sqlText(String value) {
        if (value == null)
            return "";
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Extension point found through PluginFactory. Each method gets the service as handle, the
     * part code and the shared output set. It runs after the built-in rows are added and before
     * execute fills UpdateName, so rows it appends should set UpdateUser_ to get a name.
     */
    public interface Plugin_TAppPartInfo_mrpDetail extends Plugin {
        void execute_searchOrdNum(IHandle session, String partCode, DataSet dataOut);

        void execute_searchPurNum(IHandle session, String partCode, DataSet dataOut);
    }

}
