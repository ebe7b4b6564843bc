/*
 * Builds a printable bill-of-materials report for the document number in the input head field
 * TBNo_. It produces one header row from BOMH, a material list from BOML1 and a process list from
 * BOML2. GetBOMReportDetail runs the three builders in that order and rejects the request if any
 * of them is empty. It then writes the results to the output in one of two shapes, chosen by the
 * isRpt_ flag. The three results stay in instance fields, so getJSON only has content after
 * GetBOMReportDetail has run on the same instance.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.OurInfoAgent;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.pdm.entity.PartAssemblyHEntity;
import site.diteng.common.pdm.utils.PartInfoImage;
import site.diteng.common.scm.entity.SupInfoEntity;

/**
 * Prototype scope gives each bean lookup its own instance, so the out0..out2 fields are not shared
 * between lookups.
 */
@Component
@Scope("prototype")
public class TAppRptBomDetail extends CustomService {

    @Autowired
    private UserList userList;

    /**
     * out0 holds the header, out1 the materials and out2 the processes; GetBOMReportDetail fills
     * them and getJSON reads them.
     */
    private DataSet out0, out1, out2;

    public boolean GetBOMReportDetail() throws DataException {
        out0 = getBOMReportHB();
        out1 = getBOMReportL1();
        out2 = getBOMReportL2();
        // A BOM with no header, no material line or no process line is rejected here, so an
        // incomplete BOM never reaches the output.
        if (out0 == null || out0.eof())
            throw new DataQueryException("[TAppRptBomDetail]out0 is null");
        if (out1 == null || out1.eof())
            throw new DataQueryException("[TAppRptBomDetail]out1 is null");
        if (out2 == null || out2.eof())
            throw new DataQueryException("[TAppRptBomDetail]out2 is null");
        // The header dataset has at most one row, and its values become the output head.
        dataOut().head().copyValues(out0.current());
        // In report mode the material rows are the output body and the processes travel as JSON in
        // head field Body2; otherwise each list becomes JSON in its own output row.
        if (dataIn().head().hasValue("isRpt_")) {
            dataOut().appendDataSet(out1);
            dataOut().head().setValue("Body2", out2.json());
        } else {
            // Each append() adds a new row, so Out1 ends up in the first output row and Out2 in
            // the second.
            dataOut().append().setValue("Out1", out1.json());// 原材料
            dataOut().append().setValue("Out2", out2.json());// 工序
        }
        var bookAgent = Application.getBean(OurInfoAgent.class);
        dataOut().head().setValue("logoUrl", bookAgent.getLogo(this, 2));
        return true;
    }

    /**
     * Returns an empty dataset when BOMH has no matching row, which makes GetBOMReportDetail
     * throw.
     */
    private DataSet getBOMReportHB() throws DataException {
        DataSet dataSet = new DataSet();
        String tbNo = dataIn().head().getString("TBNo_");
        // 主表
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select h.TBNo_,h.TBDate_,h.CusCode_,h.ManageNo_,h.Ver_,");
        cdsTmp.add("h.Remark_,h.AppUser_ from %s h ", "BOMH");
        cdsTmp.add("where h.CorpNo_='%s' and h.TBNo_='%s'", getCorpNo(), tbNo);
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            dataSet.append();
            dataSet.setValue("TBNo_", tbNo);
            dataSet.setValue("CorpNo_", getCorpNo());
            dataSet.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            String cusCode = cdsTmp.getString("CusCode_");
            // A code starting with S is resolved against the supplier cache and any other code,
            // empty included, against the customer cache, e.g. S001 goes to suppliers and C001 to
            // customers.
            if (!Utils.isEmpty(cusCode) && cusCode.startsWith("S")) {
                BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
                dataSet.setValue("CusName_", supList.getOrDefault(SupInfoEntity::getShortName_, cusCode));
            } else {
                BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
                dataSet.setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            }
            dataSet.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            // This call may also set PartImgUrl_ on the current row, and it throws when BOMB has
            // no lines, so the header build fails before the material and process queries run.
            dataSet.setValue("PartCode_", getPartDescSpec(dataSet, tbNo));
            dataSet.setValue("Ver_", cdsTmp.getInt("Ver_"));
            dataSet.setValue("Remark_", cdsTmp.getString("Remark_"));
            ReportOptions app = new ReportOptions(this);
            dataSet.setValue("CorpName", app.getCorpName());
            dataSet.setValue("AppUser", userList.getName(cdsTmp.getString("AppUser_")));
            dataSet.setValue("PrintUser", this.getSession().getUserName());
            dataSet.setValue("PrintDate", new FastDate());
        }
        return dataSet;
    }

    /**
     * Joins the BOMB lines with PartInfo and returns one "code,desc,spec" entry per line, joined
     * by CRLF; for example, parts A and B give "A,x,y\r\nB,u,v". A line whose part has no PartInfo
     * row drops out of the inner join.
     */
    private String getPartDescSpec(DataSet dataSet, String tbNo) throws DataException {
        String result = "";
        // 获取主件、规格、品名
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select b.PartCode_,pi.Desc_,pi.Spec_ from %s b", "BOMB");
        cdsTmp.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        cdsTmp.add("where b.CorpNo_='%s' and b.TBNo_='%s'", getCorpNo(), tbNo);
        cdsTmp.open();
        if (cdsTmp.eof()) {
            throw new DataQueryException(Lang.as("适用料号不存在请检查BOM清单"));
        }
        while (cdsTmp.fetch()) {
            // Only the first fetched part gets an image, and only when the company setting for BOM
            // print images is on.
            if (cdsTmp.recNo() == 1 && CorpConfig.bomPrintShowImage(this)) {
                PartInfoImage partImage = new PartInfoImage(this, List.of(cdsTmp.getString("PartCode_")));
                dataSet.setValue("PartImgUrl_", partImage.getPartImage(cdsTmp.getString("PartCode_")));
            }
            if ("".equals(result))
                result = cdsTmp.getString("PartCode_") + "," + cdsTmp.getString("Desc_") + ","
                        + cdsTmp.getString("Spec_");
            else
                result = result + "\r\n" + cdsTmp.getString("PartCode_") + "," + cdsTmp.getString("Desc_") + ","
                        + cdsTmp.getString("Spec_");
        }
        return result;
    }

    /**
     * Reads material lines whose BomType_ is empty or MBOM. The inner join drops lines without a
     * PartInfo row, and the left join keeps lines without a process, leaving ProcName_ empty.
     */
    private DataSet getBOMReportL1() {

        DataSet dataSet = new DataSet();
        String tbNo = dataIn().head().getString("TBNo_");
        // 原材料
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select l1.TBNo_,l1.It_,l1.PartCode_,l1.Unit_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_,");
        cdsTmp.add("l1.FixedLoss_,l1.AxleNum_,l1.Remark_,bp.Name_ as ProcName_,pi.Desc_,pi.Spec_,l1.Genre_");
        cdsTmp.add("from %s l1", "BOML1");
        cdsTmp.add("inner join %s pi on l1.CorpNo_=pi.CorpNo_ and l1.PartCode_=pi.Code_", "PartInfo");
        cdsTmp.add("left join %s bp on l1.CorpNo_=bp.CorpNo_ and l1.ProcCode_=bp.Code_", "BOMProcess");
        cdsTmp.add("where l1.CorpNo_='%s' and l1.TBNo_='%s' and (l1.BomType_='' or l1.BomType_='%s')", getCorpNo(), tbNo,
                "MBOM");
        cdsTmp.open();

        // One batch cache serves every row in the loop, so repeated Genre_ codes reuse it.
        BatchCache<PartAssemblyHEntity> assemblyList = EntityQuery.findBatch(this, PartAssemblyHEntity.class);

        while (cdsTmp.fetch()) {
            dataSet.append();
            dataSet.current().copyValues(cdsTmp.current(), "TBNo_", "It_", "PartCode_", "Unit_", "AssNum_", "BaseNum_",
                    "LoseRate_", "FixedLoss_", "AxleNum_", "Remark_", "ProcName_", "Desc_", "Spec_", "Genre_");
            String genre = dataSet.getString("Genre_");
            // GenreName_ is the assembly name looked up by the row's Genre_ code.
            dataSet.setValue("GenreName_", assemblyList.getOrDefault(PartAssemblyHEntity::getName_, genre));
        }

        return dataSet;
    }

    /**
     * Reads process lines of type empty or MBOM; the inner join omits lines whose ProcCode_ has no
     * BOMProcess row.
     */
    private DataSet getBOMReportL2() {

        DataSet dataSet = new DataSet();
        String tbNo = dataIn().head().getString("TBNo_");
        // 工序
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select l2.TBNo_,l2.It_,l2.ProcUP_,l2.MakeUP_,L2.Remark_, bp.Name_ as ProcName_");
        cdsTmp.add("from %s l2", "BOML2");
        cdsTmp.add("inner join %s bp on l2.CorpNo_=bp.CorpNo_ and l2.ProcCode_=bp.Code_", "BOMProcess");
        cdsTmp.add("where l2.CorpNo_='%s' and l2.TBNo_='%s' and (l2.BomType_='' or l2.BomType_='%s')", getCorpNo(),
                tbNo,
                "MBOM");
        cdsTmp.open();
        while (cdsTmp.fetch()) {
            dataSet.append();
            dataSet.current().copyValues(cdsTmp.current(), "TBNo_", "It_", "ProcUP_", "MakeUP_", "Remark_",
                    "ProcName_");
        }
        return dataSet;
    }

    /**
     * Formats the three stored datasets as a three-element bracketed list instead of using the
     * parameter. Before GetBOMReportDetail runs, each field is null and prints as null.
     */
    public String getJSON(DataSet dataOut) {
        return String.format("[%s,%s,%s]", out0, out1, out2);
    }
}
