/*
 * Serves a purchase-achievement card for the current year. It configures a TAppVineLink instance
 * with the caller's session and a date range, runs Search_MyDAComplete, then builds a result whose
 * six field definitions carry localized titles matching BodyOutEntity.
 */
package com.sytenix.pdm.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import com.sytenix.pdm.services.TAppVineLink;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.IVuiReportTable;
import site.diteng.common.my.other.CardGroup;

/**
 * Results are cached per user with an expire value of 1800, and access needs the
 * purchase.report.total permission.
 */
@CardGroup("TPur")
@Component
@Description(value = "进货达成数据分析")
@Permission("purchase.report.total")
@ServiceCache(expire = 1800, level = ServiceCacheLevel.user)
public class SvrCardMyDAComp extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardMyDAComp.BodyOutEntity> implements IVuiReportTable {
    /**
     * Declares the output columns; each field name matches a key copied from the search result.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 20, name = "供应商简称")
        String SupName_;
        @Column(length = 20, name = "总项数")
        int AllNum_;
        @Column(length = 20, name = "总单数")
        int Num_;
        @Column(length = 20, name = "总采购额")
        double Amount_;
        @Column(length = 10, name = "订单完成率")
        double Achieve_;
        @Column(length = 10, name = "平均完成天数")
        double Average_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn,
                              List<EmptyEntity> bodyIn) throws DataValidateException {
        DataSet dataOut = new DataSet();
        TAppVineLink app = new TAppVineLink();
        // The session must be set before the search, and both date bounds must be in dataIn's head
        // before Search_MyDAComplete runs; afterwards its output is read from dataOut.
        app.setSession(handle.getSession());
        String year = new FastDate().getYear();
        // The year string followed by "01" gives the first month of the current year.
        app.dataIn().head().setValue("Date_From", new FastDate(year + "01"));
        // The year followed by "12", moved to the month's end, closes the range at the last day of
        // the year.
        app.dataIn().head().setValue("Date_To", new FastDate(year + "12").toMonthEof());
        app.Search_MyDAComplete();
        DataSet dataIn = app.dataOut();
        // Meta mode is switched on so the field definitions and their display names travel with
        // the data.
        dataOut.setMeta(true);
        dataOut.fields().add("SupName_").setName(Lang.as("供应商简称"));
        dataOut.fields().add("AllNum_").setName(Lang.as("总项数"));
        dataOut.fields().add("Num_").setName(Lang.as("总单数"));
        dataOut.fields().add("Amount_").setName(Lang.as("总采购额"));
        dataOut.fields().add("Achieve_").setName(Lang.as("订单完成率"));
        dataOut.fields().add("Average_").setName(Lang.as("平均完成天数"));

        dataIn.first();
        // For each search row, the six named fields are copied into a row created from dataOut.
        while (dataIn.fetch()) {
            DataRow row = dataOut.createDataRow();
            row.copyValues(dataIn.current(), "SupName_", "AllNum_", "Num_", "Amount_", "Achieve_", "Average_");

        }

        return dataOut.setOk();
    }
}
