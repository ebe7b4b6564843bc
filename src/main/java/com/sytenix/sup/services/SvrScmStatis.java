/*
 * Supplies dashboard figures for supplier management, each method returning rows of name and value
 * with state 1. getData counts suppliers added today, approved lines dated today and all active
 * suppliers. getLineData1 gives approved lines per month from January to the current month, and
 * getPieData1 gives them per weekday for the current week. The three approval figures share one
 * filter within the caller's corporation: PurH heads of type DA with status 1 and final set,
 * joined to PurB lines whose Approval_ is true.
 */
package com.sytenix.sup.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IService;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

/**
 * @apiNote
 * 供应商管理MC 统计
 */
@Component
@Scope("prototype")
@Description("供应商管理MC统计")
public class SvrScmStatis implements IService {
    /**
     * Each count is read straight after openReadonly, and the results are appended in a fixed
     * order: new, approved, total. count(*) runs over the head-body join, so it counts approved
     * body lines; one document with three approved lines adds 3.
     */
    @Description("统计供应商新增数、供应商报价审核新增报价以及供应商总人数")
    public DataSet getData(IHandle handle, DataRow headIn) {
        // 查询供应商新增数
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select count(*) as sup_num from %s", "supinfo");
        // The new-supplier window runs from the start to the end of the current day on AppDate_.
        // Disabled suppliers are excluded here and from the total count.
        query.addWhere()
                .eq("CorpNo_", handle.getCorpNo())
                .between("AppDate_", new Datetime().toDayStart(), new Datetime().toDayEnd())
                .eq("Disable_", false)
                .build();
        query.openReadonly();
        // 查询供应商报价审核新增报价
        MysqlQuery query21 = new MysqlQuery(handle);
        query21.add("select count(*) as approval_num from %s h", "PurH");
        query21.add("inner join  %s b", "PurB");
        query21.add("on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_");
        // Both bounds are the same FastDate, so only heads whose TBDate_ falls on today's date
        // qualify.
        query21.addWhere()
                .eq("h.CorpNo_", handle.getCorpNo())
                .between("h.TBDate_", new FastDate(), new FastDate())
                .eq("h.TB_", TBType.DA.name())
                .eq("h.Status_", 1)
                .eq("h.Final_", true)
                .eq("b.Approval_", true)
                .build();
        query21.openReadonly();
        // 查询供应商总数
        MysqlQuery query31 = new MysqlQuery(handle);
        query31.add("select count(*) as total_num from %s", "supinfo");
        query31.addWhere()
                .eq("CorpNo_", handle.getCorpNo())
                .eq("Disable_", false)
                .build();
        query31.openReadonly();
        DataSet ds = new DataSet();
        ds.append()
                .setValue("key_", Lang.as("新增供应商数量"))
                .setValue("code_", "add_order_total_")
                .setValue("value_", query.getInt("sup_num"));
        ds.append()
                .setValue("key_", Lang.as("新增请购审核数"))
                .setValue("code_", "add_quotation_total_")
                .setValue("value_", query21.getInt("approval_num"));
        ds.append()
                .setValue("key_", Lang.as("总供应商数量"))
                .setValue("code_", "manufacturer_total_")
                .setValue("value_", query31.getInt("total_num"));
        return ds.setState(1);
    }

    @Description("统计本年报价审核")
    public DataSet getLineData1(IHandle handle, DataRow headIn) {
        DataSet ds = new DataSet();
        // year is the current year as text and month the current month number. The query covers
        // that year up to and including the current month.
        String year = new Datetime().getYear();
        LocalDate today = LocalDate.now();

        int month = today.getMonthValue();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select count(*) as nums,month(h.TBDate_) as months from %s h", "PurH");
        query.add("inner join  %s b", "PurB");
        query.add("on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_");
        query.addWhere()
                .eq("h.CorpNo_", handle.getCorpNo())
                .eq("year(h.TBDate_)", year)
                .lte("month(h.TBDate_)", month)
                .eq("h.TB_", TBType.DA.name())
                .eq("h.Status_", 1)
                .eq("h.Final_", true)
                .eq("b.Approval_", true)
                .build();
        query.add("group by months");
        query.setSort("months");
        query.openReadonly();

        // toMap keys the counts by month number as text, which is why the loop looks them up with
        // String.valueOf(i).
        Map<String, String> queryMap = query.toMap("months", "nums");

        // Every month from 1 to the current month gets a row, with 0 where there is no data, so
        // the chart has no gaps. In March the names are year-1, year-2 and year-3, with no zero
        // padding.
        for (int i = 1; i <= month; i++) {
            String num = String.valueOf(i);
            if (queryMap.containsKey(num)) {
                ds.append()
                        .setValue("name_", String.join("-", year, num))
                        .setValue("value_", queryMap.get(num));
            } else {
                ds.append()
                        .setValue("name_", String.join("-", year, num))
                        .setValue("value_", 0);
            }
        }
        return ds.setState(1);
    }

    @Description("统计本周新增报价")
    public DataSet getPieData1(IHandle handle, DataRow headIn) {
        DataSet ds = new DataSet();
        LocalDate today = LocalDate.now();
        // previousOrSame keeps today when it is Monday, and otherwise steps back to the latest
        // Monday. That Monday's midnight in the system time zone is the lower bound, and the end
        // of today is the upper bound.
        LocalDate mondayDate = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        LocalDateTime mondayTime = mondayDate.atStartOfDay(); // 获取周一的0点时间
        Datetime monday = new Datetime(mondayTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()).toDayStart();
        MysqlQuery query = new MysqlQuery(handle);
        // MySQL WEEKDAY returns 0 for Monday through 6 for Sunday, which lines up with the keys of
        // the label map below.
        query.add("select count(*) as nums,weekday(h.TBDate_) as days from %s h", "PurH");
        query.add("inner join  %s b", "PurB");
        query.add("on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_");
        query.addWhere()
                .eq("h.CorpNo_", handle.getCorpNo())
                .between("h.TBDate_", monday, new Datetime().toDayEnd())
                .eq("h.TB_", TBType.DA.name())
                .eq("h.Status_", 1)
                .eq("h.Final_", true)
                .eq("b.Approval_", true)
                .build();
        query.add("group by days");
        query.setSort("days");
        query.openReadonly();

        // LinkedHashMap keeps insertion order, so rows come out Monday to Sunday. Days later in
        // the week than today, or days without approved lines, get 0.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("0", Lang.as("周一"));
        map.put("1", Lang.as("周二"));
        map.put("2", Lang.as("周三"));
        map.put("3", Lang.as("周四"));
        map.put("4", Lang.as("周五"));
        map.put("5", Lang.as("周六"));
        map.put("6", Lang.as("周日"));
        Map<String, String> queryMap = query.toMap("days", "nums");
        if (!map.isEmpty()) {
            map.forEach((k, v) -> {
                if (queryMap.containsKey(k)) {
                    ds.append()
                            .setValue("name_", v)
                            .setValue("value_", queryMap.get(k));
                } else {
                    ds.append()
                            .setValue("name_", v)
                            .setValue("value_", 0);
                }
            });
        }
        return ds.setState(1);
    }

    /**
     * Standalone entry point that passes this class to ServiceSign.buildSourceCode. The service
     * methods do not use it.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrScmStatis.class);
    }

}
