/*
 * Counts, for each document type set up for the current corp, the draft documents (Status_ 0)
 * dated from the first day of the month six months back to the last day of the current month.
 * execute reads the type list from TBOptions and maps each type to the header table that holds it.
 * It then calls one of two counting helpers, which differ only in column naming and in which
 * column holds the user. Each count is written into the type list as Num_, and that list is
 * returned.
 */
package com.sytenix.pur.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

import site.diteng.common.admin.other.TBType;

/**
 * 统计各单据类别近半年的草稿单数量
 *
 */
public class SvrCheckDraftTB_search extends Handle {

    public SvrCheckDraftTB_search(IHandle handle) {
        super(handle);
    }

    /**
     * Builds a result that carries only a message. String.format is applied only when arguments
     * are passed, so a message containing % with no arguments is kept as written.
     */
    public DataSet fail(String message, Object... args) {
        DataSet dataOut = new DataSet();
        if (args.length > 0)
            dataOut.setMessage(String.format(message, args));
        else
            dataOut.setMessage(message);
        return dataOut;
    }

    public DataSet execute(DataSet dataIn) {
        // 获取单据类别名称
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select TB_,Name_ as TBName_ from %s ", "TBOptions");
        ds.add("where CorpNo_='%s' ", getCorpNo());
        ds.open();
        // With no types set up for the corp, the call ends with the reset hint and returns no
        // counts.
        if (ds.eof())
            return fail(Lang.as("没有找到相应的单据类别，请您到单据参数设置中进行单别重置！"));
        else {
            ds.first();
            while (ds.fetch()) {
                String tb = ds.getString("TB_");
                int num = 0;
                // Each type picks its header table, and types not listed here keep a count of 0.
                // Tables with CorpNo_/TBDate_ columns go through getDraftNum, while IW, IS, OW, OS
                // and IH go through getCsmDraftNum for snake_case tables. UserCode_ from the input
                // head narrows every count to one user when it is not empty.
                switch (TBType.of(tb)) {
                    case DA:
                    case DB:
                        num = this.getDraftNum(tb, "PurH", dataIn.head().getString("UserCode_"));
                        break;
                    case AB:
                    case BG:
                    case IG:
                        num = this.getDraftNum(tb, "TranA2H", dataIn.head().getString("UserCode_"));
                        break;
                    case OD:
                    case MK:
                        num = this.getDraftNum(tb, "OrdH", dataIn.head().getString("UserCode_"));
                        break;
                    case BC:
                        num = this.getDraftNum(tb, "TranB1H", dataIn.head().getString("UserCode_"));
                        break;
                    case AG:
                    case AI:
                    case BE:
                    case LG:
                        num = this.getDraftNum(tb, "TranB2H", dataIn.head().getString("UserCode_"));
                        break;
                    case AD:
                    case AE:
                    case BA:
                    case BR:
                    case AO:
                    case BO:
                    case BI:
                    case ML:
                    case AM:
                        num = this.getDraftNum(tb, "TranC2H", dataIn.head().getString("UserCode_"));
                        break;
                    case AL:
                        num = this.getDraftNum(tb, "TranD2H", dataIn.head().getString("UserCode_"));
                        break;
                    case AH:
                    case EH:
                        num = this.getDraftNum(tb, "TranB3H", dataIn.head().getString("UserCode_"));
                        break;
                    case AR:
                        num = this.getDraftNum(tb, "ARCashH", dataIn.head().getString("UserCode_"));
                        break;
                    case AP:
                        num = this.getDraftNum(tb, "APCashH", dataIn.head().getString("UserCode_"));
                        break;
                    case OP:
                        num = this.getDraftNum(tb, "ProDayH", dataIn.head().getString("UserCode_"));
                        break;
                    case PA:
                    case PB:
                    case RA:
                    case RB:
                    case BM:
                    case FY:
                        num = this.getDraftNum(tb, "APDeptH", dataIn.head().getString("UserCode_"));
                        break;
                    case VP:
                    case VR:
                        num = this.getDraftNum(tb, "t_invoice_h", dataIn.head().getString("UserCode_"));
                        break;
                    case IW:
                        num = this.getCsmDraftNum(tb, "inbound_apply_h", dataIn.head().getString("UserCode_"));
                        break;
                    case IS:
                        num = this.getCsmDraftNum(tb, "inbound_h", dataIn.head().getString("UserCode_"));
                        break;
                    case OW:
                        num = this.getCsmDraftNum(tb, "outbound_apply_h", dataIn.head().getString("UserCode_"));
                        break;
                    case OS:
                        num = this.getCsmDraftNum(tb, "outbound_h", dataIn.head().getString("UserCode_"));
                        break;
                    case IH:
                        num = this.getCsmDraftNum(tb, "group_trans_h", dataIn.head().getString("UserCode_"));
                        break;
                }
                // Num_ is set on the current TBOptions row, so each returned row pairs TB_ and
                // TBName_ with its draft count.
                ds.setValue("Num_", num);
            }

        }
        return ds.setState(1).disableStorage();
    }

    /**
     * Gives the same count as getDraftNum, but for tables with snake_case columns. The user filter
     * goes on app_user_ for IH and on create_user_ for every other type.
     */
    private int getCsmDraftNum(String tb, String tableName, String appUser) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select count(*) as Num_ from %s ", tableName);
        // A call made in month M covers M-6 through M: seven calendar months, including all of the
        // current month.
        ds.add("where corp_no_='%s' and tb_date_ between '%s' and '%s'", getCorpNo(),
                new Datetime().inc(Datetime.DateType.Month, -6).toMonthBof().getDate(),
                new Datetime().toMonthEof().getDate());
        ds.add("and tb_='%s' and status_=0", tb);
        // An empty user code drops the user filter and counts the drafts of every user in the
        // corp.
        if (!Utils.isEmpty(appUser)) {
            if (tb.equals(TBType.IH.name()))
                ds.add("and app_user_='%s'", appUser);
            else
                ds.add("and create_user_='%s'", appUser);
        }
        ds.open();
        // count(*) yields one row, so the eof branch returns 0 only when the query gives no row at
        // all.
        return ds.eof() ? 0 : ds.getInt("Num_");
    }

    /**
     * Counts the drafts of one type in a header table that uses CorpNo_, TBDate_, TB_, Status_ and
     * AppUser_. The window and empty-user rule match getCsmDraftNum, but the user is always
     * matched on AppUser_.
     */
    private int getDraftNum(String tb, String tableName, String appUser) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select count(*) as Num_ from %s ", tableName);
        ds.add("where CorpNo_='%s' and TBDate_ between '%s' and '%s'", getCorpNo(),
                new Datetime().inc(Datetime.DateType.Month, -6).toMonthBof().getDate(),
                new Datetime().toMonthEof().getDate());
        ds.add("and TB_='%s' and Status_=0", tb);
        if (!Utils.isEmpty(appUser))
            ds.add("and AppUser_='%s'", appUser);
        ds.open();
        return ds.eof() ? 0 : ds.getInt("Num_");
    }

}
