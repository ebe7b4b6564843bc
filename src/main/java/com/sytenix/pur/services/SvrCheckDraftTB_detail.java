/*
 * Lists draft documents (status 0) of one document type for the current corp. execute maps TB_
 * from the input head to the header table that holds that type, then calls one of two query
 * helpers that fill one result set. getDraftTBDetail reads tables with CamelCase columns, and
 * getCsmDraftTBDetail reads snake_case tables, renaming their columns to the same aliases. Both
 * helpers limit rows to a date window, optionally filter by applicant, and add display names for
 * the updater and the applicant.
 */
package com.sytenix.pur.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.services.cache.UserList;

@LastModified(main = "李明", name = "李明", date = "2024-03-23")
public class SvrCheckDraftTB_detail extends Handle {

    public SvrCheckDraftTB_detail(IHandle handle) {
        super(handle);
    }

    /**
     * Builds an error result without setting a state. format goes through String.format only when
     * arguments are given, so a lone message containing % is kept as written.
     */
    public DataSet fail(String format, Object... messages) {
        DataSet result = new DataSet();
        if (messages.length > 0) {
            result.setMessage(String.format(format, messages));
        } else {
            result.setMessage(format);
        }
        return result;
    }

    public DataSet execute(DataSet in) throws DataValidateException, TBNotSupportException {
        DataRow headIn = in.head();
        // TB_ must name a TBType. The switch then groups types that share a header table; for
        // example, DA and DB both read PurH.
        TBType tb = TBType.ofElseThrow(headIn.getString("TB_"));
        DataSet dataOut = new DataSet();
        // Every case passes the same UserCode_ from the input head. When it is empty, the helper
        // drops the applicant filter and returns drafts of every user.
        switch (tb) {
            case DA:
            case DB:
                getDraftTBDetail(tb, "PurH", dataOut, in.head().getString("UserCode_"));
                break;
            case AB:
            case IG:
            case BG:
                getDraftTBDetail(tb, "TranA2H", dataOut, in.head().getString("UserCode_"));
                break;
            case OD:
            case MK:
                getDraftTBDetail(tb, "OrdH", dataOut, in.head().getString("UserCode_"));
                break;
            case BC:
                getDraftTBDetail(tb, "TranB1H", dataOut, in.head().getString("UserCode_"));
                break;
            case AI:
            case LG:
            case AG:
            case BE:
                getDraftTBDetail(tb, "TranB2H", dataOut, in.head().getString("UserCode_"));
                break;
            case BA:
            case ML:
            case AE:
            case BR:
            case AM:
            case AD:
            case AO:
            case BO:
            case BI:
                getDraftTBDetail(tb, "TranC2H", dataOut, in.head().getString("UserCode_"));
                break;
            case AL:
                getDraftTBDetail(tb, "TranD2H", dataOut, in.head().getString("UserCode_"));
                break;
            case AH:
            case EH:
                getDraftTBDetail(tb, "TranB3H", dataOut, in.head().getString("UserCode_"));
                break;
            case AR:
                getDraftTBDetail(tb, "ARCashH", dataOut, in.head().getString("UserCode_"));
                break;
            case AP:
                getDraftTBDetail(tb, "APCashH", dataOut, in.head().getString("UserCode_"));
                break;
            case OP:
                getDraftTBDetail(tb, "ProDayH", dataOut, in.head().getString("UserCode_"));
                break;
            case PA:
            case PB:
            case RA:
            case RB:
            case BM:
            case FY:
                getDraftTBDetail(tb, "APDeptH", dataOut, in.head().getString("UserCode_"));
                break;
            case VP:
            case VR:
                getDraftTBDetail(tb, "t_invoice_h", dataOut, in.head().getString("UserCode_"));
                break;
            case OS:
                getCsmDraftTBDetail(tb, "outbound_h", dataOut, in.head().getString("UserCode_"));
                break;
            case IS:
                getCsmDraftTBDetail(tb, "inbound_h", dataOut, in.head().getString("UserCode_"));
                break;
            case OW:
                getCsmDraftTBDetail(tb, "outbound_apply_h", dataOut, in.head().getString("UserCode_"));
                break;
            case IW:
                getCsmDraftTBDetail(tb, "inbound_apply_h", dataOut, in.head().getString("UserCode_"));
                break;
            case IH:
                getCsmDraftTBDetail(tb, "group_trans_h", dataOut, in.head().getString("UserCode_"));
                break;
            default:
                // Types not listed above get fail's message instead of the state-1 result.
                return fail(Lang.as("不支持的单别：") + tb.name());
        }

        return dataOut.setState(1);
    }

    private void getCsmDraftTBDetail(TBType tb, String tableName, DataSet result, String appUser) {
        // Column names differ by table. IH keeps its applicant in app_user_ and its date in
        // app_date_. OW and OS use create_user_ with create_time_ and update_time_, and the rest
        // use create_user_, create_date_ and update_date_. For example, OS reads update_time_,
        // create_user_ and create_time_ as UpdateDate_, AppUser_ and AppDate_.
        String appUserField = (tb == TBType.IH) ? "app_user_" : "create_user_";
        String appDateField = switch (tb) {
            case OW, OS -> "create_time_";
            case IH -> "app_date_";
            default -> "create_date_";
        };
        String updateDateField = (tb == TBType.OW || tb == TBType.OS) ? "update_time_" : "update_date_";
        MysqlQuery ds = new MysqlQuery(this);
        // The aliases give these rows the field names the CamelCase tables use, so the name lookup
        // below and the callers read one layout.
        ds.add("select tb_no_ as TBNo_,tb_date_ as TBDate_,update_user_ as UpdateUser_,remark_ as Remark_,");
        ds.add("%s as UpdateDate_,%s as AppUser_,%s as AppDate_", updateDateField, appUserField, appDateField);
        ds.add("from %s", tableName);
        // The window covers seven calendar months: a run in month M covers the first day of month
        // M−6 through the last day of month M.
        ds.add("where corp_no_='%s' and tb_date_ between '%s' and '%s'", getCorpNo(),
                new Datetime().inc(Datetime.DateType.Month, -6).toMonthBof().getDate(),
                new Datetime().toMonthEof().getDate());
        ds.add("and tb_='%s' and status_=0", tb.name());
        // The applicant filter uses the same column chosen for AppUser_, so for IH it matches on
        // app_user_.
        if (!Utils.isEmpty(appUser)) {
            ds.add("and %s='%s'", appUserField, appUser);
        }
        ds.add("order by tb_date_");
        ds.open();

        // UserList turns the user codes in UpdateUser_ and AppUser_ into display names. The loop
        // writes them back into each row of the result, starting from its first row.
        UserList userList = SpringBean.get(UserList.class);
        result.appendDataSet(ds);
        result.first();
        while (result.fetch()) {
            result.setValue("UpdateName_", userList.getName(result.getString("UpdateUser_")));
            result.setValue("AppName_", userList.getName(result.getString("AppUser_")));
        }
    }

    private void getDraftTBDetail(TBType tb, String tableName, DataSet result, String appUser) {
        MysqlQuery ds = new MysqlQuery(this);
        // select * keeps every header column. The filter needs CorpNo_, TBDate_, TB_, Status_ and
        // AppUser_, so each table mapped to this helper must have them.
        ds.add("select * from %s ", tableName);
        ds.add("where CorpNo_='%s' and TBDate_ between '%s' and '%s'", getCorpNo(),
                new Datetime().inc(Datetime.DateType.Month, -6).toMonthBof().getDate(),
                new Datetime().toMonthEof().getDate());
        ds.add("and TB_='%s' and Status_=0", tb.name());
        if (!Utils.isEmpty(appUser)) {
            ds.add("and AppUser_='%s'", appUser);
        }
        ds.add("order by TBDate_");
        ds.open();

        // The name lookup matches the snake_case helper, so both paths return UpdateName_ and
        // AppName_ on every row.
        UserList userList = SpringBean.get(UserList.class);
        result.appendDataSet(ds);
        result.first();
        while (result.fetch()) {
            result.setValue("UpdateName_", userList.getName(result.getString("UpdateUser_")));
            result.setValue("AppName_", userList.getName(result.getString("AppUser_")));
        }
    }
}
