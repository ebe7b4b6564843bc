/*
 * Runs the daily ReportRunner for a corp and checks what its reminder tasks and purchase analyses
 * write. Each test uses its own corp (J16K, J33K, J16E, J16R) and clears that corp's rows in
 * TABLES first, so the tests do not share data. Seeds are dated relative to now() so that the
 * "older than a day", "due within days" and "unchanged for three months" reminders fire whenever
 * the test runs. nothingToRemind calls the ten Task_M150xx beans one by one instead of going
 * through the runner.
 */
package com.sytenix.pur.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.core.AppSession;
import cn.cerc.mis.core.Application;
import site.diteng.common.admin.task.ReportRunner;
import site.diteng.common.admin.task.TaskReport;

/** The reminder tasks Task_M15001..10 and the purchase analyses, as the daily runner runs them for a corp. */
class TaskReportRunnerTest extends WebTestCase {
    /**
     * These are the tables cleared per corp; s_userinfo is cleared separately where a test creates
     * users.
     */
    private static final String[] TABLES = { "PurB", "PurH", "TranA2H", "TranA2B", "TranB1H", "OrdB", "OrdH", "StockNum", "PartStock",
            "partinfo", "supinfo", "cusinfo", "s_message", "APCashH", "ReportMsg" };

    /**
     * Deletes by CorpNo_ only, so a test must seed under a corp no other test uses.
     */
    private static void clean(String corpNo) throws Exception {
        for (String t : TABLES)
            sql("delete from " + t + " where CorpNo_=?", corpNo);
    }

    /**
     * The session is opened for the corp and closed after a single run of every task the runner
     * schedules.
     */
    private static void runDaily(String corpNo) {
        try (AppSession session = new AppSession(corpNo, "admin", "管理员")) {
            Application.getBean(ReportRunner.class).run(new Handle(session));
        }
    }

    @Test
    void remindersSendTheirMessages() throws Exception {
        clean("J16K");
        sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Used_,UPControl_) values ('J16K','J16T','J16提醒件','t','PCS',0,0)");
        sql("insert into supinfo (CorpNo_,Code_,Name_,ShortName_) values ('J16K','J16TS','J16提醒供应商','J16提供')");
        sql("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_) values ('J16K','J16TC','J16提醒客户','J16提客')");
        // DAJ16T1 is a fresh draft awaiting approval, DAJ16T2 a draft last updated 2 days ago, and
        // DAJ16T7 an effective order due tomorrow.
        sql("insert into PurH (CorpNo_,TB_,TBNo_,TBDate_,Status_,Final_,AppUser_,UpdateDate_,ReceiveDate_) values  ('J16K','DA','DAJ16T1',now(),0,0,'admin',now(),null),('J16K','DA','DAJ16T2',now(),0,0,'admin',date_sub(now(),interval 2 day),null),  ('J16K','DA','DAJ16T7',now(),1,1,'admin',now(),date_add(now(),interval 1 day))");
        sql("insert into PurB (CorpNo_,TBNo_,It_,PartCode_,Approval_,Final_) values ('J16K','DAJ16T1',1,'J16T',0,0),('J16K','DAJ16T2',1,'J16T',1,0),('J16K','DAJ16T7',1,'J16T',1,1)");
        // Stock of -2 in the current month's row for warehouse J16W sets off the negative-stock
        // reminder.
        sql("insert into StockNum (CorpNo_,YM_,CWCode_,PartCode_,Stock_) values ('J16K',date_format(now(),'%Y%m'),'J16W','J16T',-2)");
        sql("insert into TranA2H (CorpNo_,TB_,TBNo_,TBDate_,SupCode_,Status_,Final_,AppUser_,UpdateDate_) values ('J16K','AB','ABJ16T4',now(),'J16TS',0,0,'admin',date_sub(now(),interval 2 day))");
        sql("insert into TranB1H (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,Status_,Final_,AppUser_,UpdateDate_) values ('J16K','BC','BCJ16T5',now(),'J16TC',0,0,'admin',date_sub(now(),interval 2 day))");
        // Stock 5 is below WarnNum_ 10, and both dates lie 100 days back, which sets off the
        // safety-stock and three-month reminders.
        sql("insert into PartStock (CorpNo_,Code_,Stock_,WarnNum_,AvaiStock_,LastUpdate_,AppDate_) values ('J16K','J16T',5,10,5,date_sub(now(),interval 100 day),date_sub(now(),interval 100 day))");
        // An effective sales order with an unfinished line, shipping in 5 days, sets off both
        // sales-order reminders.
        sql("insert into OrdH (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,Status_,Final_,AppUser_,OutDate_) values ('J16K','OD','ODJ16T8',date_sub(now(),interval 1 hour),'J16TC',1,1,'admin',date_add(now(),interval 5 day))");
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Finish_,Final_) values ('J16K','ODJ16T8',1,'J16T',0,1)");
        runDaily("J16K");
        // Each pair is a subject and a number that its message content must contain.
        String[][] expect = { { "需要审核的采购订单提醒", "DAJ16T1" }, { "采购单草稿超过一天未生效", "DAJ16T2" }, { "库存为负数的商品提醒", "J16W" },
                { "进货单草稿大于一天未生效提醒", "ABJ16T4" }, { "大于一天未生效的销售单提醒", "BCJ16T5" }, { "商品库存小于安全库存提醒", "J16T" },
                { "采购交期不足两天提醒", "DAJ16T7" }, { "可发货销售订单提醒", "ODJ16T8" }, { "销售交期不足十天提醒", "ODJ16T8" },
                { "库存超过三个月未变动提醒", "J16T" } };
        for (String[] e : expect)
            assertEquals("admin", one("select UserCode_ from s_message where CorpNo_='J16K' and Subject_='" + e[0]
                    + "' and Content_ like '%" + e[1] + "%'"), e[0]);
    }

    @Test
    void stockChangeLeavesItsDate() throws Exception { // a new part's stock row and a stock move are dated where Task_M15010 reads
        clean("J33K");
        sql("delete from s_userinfo where CorpNo_='J33K'");
        // Creates a user so that the signIn below works in corp J33K.
        sql("insert into s_userinfo (CorpNo_,Code_,Name_,Enabled_,Permissions_) values ('J33K','admin','J33',1,'*')");
        signIn("J33K", "admin");
        // Adding a part creates its PartStock row dated today, which the next assertion checks.
        post("services/TAppPartStock.Append", "dataIn", "{\"head\":{\"Code_\":\"J33T\",\"Desc_\":\"J33件\"}}");
        assertEquals(one("select curdate()"), one("select date(AppDate_) from PartStock where CorpNo_='J33K' and Code_='J33T'"));
        sql("update PartStock set AppDate_=date_sub(now(),interval 100 day) where CorpNo_='J33K'"); // as if made long ago
        // An AB receipt of 5 for the part, made effective, is a stock move dated today.
        String ab = new DataSet().setJson(post("services/TAppTranAB.append", "dataIn", "{\"body\":[[\"PartCode_\",\"Num_\"],[\"J33T\",5]]}"))
                .head().getString("TBNo_");
        post("services/TAppTranAB.update_status", "dataIn", "{\"head\":{\"TBNo_\":\"" + ab + "\",\"Status_\":1}}");
        runDaily("J33K"); // moved today: nothing is stale, so no reminder is sent
        assertEquals(null, one("select Content_ from s_message where CorpNo_='J33K' and Subject_='库存超过三个月未变动提醒'"));
    }

    @Test
    void nothingToRemind() throws Exception {
        clean("J16E");
        try (AppSession session = new AppSession("J16E", "admin", "管理员")) {
            Handle handle = new Handle(session);
            // String.format with %02d yields Task_M15001 through Task_M15010.
            for (int i = 1; i <= 10; i++) {
                TaskReport task = Application.getBean(handle, String.format("Task_M150%02d", i));
                // Each task run with an empty DataRow must answer with the "nothing to remind"
                // message.
                DataSet out = task.execute(handle, new DataRow());
                assertEquals("没有需要提醒的内容", out.message(), "Task_M150" + i);
            }
        }
        // No task may have written any message for J16E.
        assertEquals(null, one("select Subject_ from s_message where CorpNo_='J16E'"));
    }

    @Test
    void purchaseAnalysis() throws Exception {
        clean("J16R");
        // Yesterday has AB 100 and BG 30, both final; today has AB 7 final and AB 9 not final.
        sql("insert into TranA2H (CorpNo_,TB_,TBNo_,TBDate_,Final_,TOriAmount_) values ('J16R','AB','ABJ16R1',date_sub(curdate(),interval 1 day),1,100),"
                + "('J16R','BG','BGJ16R1',date_sub(curdate(),interval 1 day),1,30),('J16R','AB','ABJ16R2',curdate(),1,7),('J16R','AB','ABJ16R3',curdate(),0,9)");
        sql("insert into APCashH (CorpNo_,TB_,TBNo_,TBDate_,Final_,OriAmount_) values ('J16R','AP','APJ16R1',date_sub(curdate(),interval 1 day),1,50)");
        runDaily("J16R");
        runDaily("J16R"); // one row per report: the second run replaces the first
        // Sort_ 1 holds the day analysis; it covers yesterday, giving AB 100, BG 30 and the AP
        // payment 50.
        DataRow day = new DataSet().setJson(one("select Data_ from ReportMsg where CorpNo_='J16R' and Class_='ReportABDayAnalysis' and Sort_=1")).head();
        assertEquals("100|30|50", day.getString("DayAmountAB") + "|" + day.getString("DayAmountBG") + "|" + day.getString("DayAmountAP"));
        DataRow month = new DataSet().setJson(one("select Data_ from ReportMsg where CorpNo_='J16R' and Class_='ReportABMonthAnalysis' and Sort_=4")).head();
        // 107 is 100 + 7, and the non-final 9 is left out; on the first day of a month, yesterday
        // falls in the previous month, so only 7 counts.
        assertTrue(month.getInt("MonthAmountAB") == 107 || month.getInt("MonthAmountAB") == 7, month.json()); // 7 on the 1st of a month
        assertEquals("107", month.getString("YearAmountAB"), month.json());
        // Only two ReportMsg rows remain after two runs.
        assertEquals("2", one("select count(*) from ReportMsg where CorpNo_='J16R'"));
    }
}
