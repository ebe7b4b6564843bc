/*
 * Serves box-label barcode PDF requests. Each printPDF_ method reads a type, a report number and a
 * list of part codes from the request, then joins the codes into one comma-terminated string for
 * the printBarCodePDF stock service. On failure the service message is stored in a MemoryBuffer
 * for TFrmPartInfo and the user is redirected to that form. On success the service's DataSet goes
 * to ExportPdf under a template id chosen by the method, and ExportPdf writes the PDF to the
 * response. Apart from the template id, only printPDF_OB02TM differs: it can also take per-part
 * prices and counts and merge them into the service output.
 */
package com.sytenix.pdm.reports.boxcode;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.itextpdf.text.DocumentException;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.sign.StockServices;

/**
 * Registered as a Pdm form under the management-report menu group and gated by the
 * base.product.manage permission. Prototype scope makes Spring create a new instance for each
 * lookup.
 */
@Webform(module = "Pdm", name = "外箱条码打印报表", group = MenuGroupEnum.管理报表)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class FrmBoxCodeReport extends CustomForm {

    /**
     * No default page is built here; the printPDF_ methods produce this class's output.
     */
    @Override
    public IPage execute() {
        return null;
    }

    /**
     * Takes either codeAndNum, a DataSet JSON with PartCode_, ListUP_, IDCodeNum and BoxNum per
     * row, or, when that yields no rows, the plain codes JSON array. A null return means the PDF
     * was already written to the response. The try-with-resources block closes the buffer on the
     * redirect path and the export path alike.
     */
    public IPage printPDF_OB02TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            String codeAndNum = getRequest().getParameter("codeAndNum");
            StringBuilder code = new StringBuilder();
            DataSet ds = new DataSet();
            // If codeAndNum yields no records, ds.eof() is true and the codes parameter supplies
            // the part list instead. ds.eof() is checked again after the service call to choose
            // between setting ReportNum_ and merging per-part values.
            ds.setJson(codeAndNum);
            if (ds.eof()) {
                ObjectMapper mapper = new ObjectMapper();
                String[] array = mapper.readValue(getRequest().getParameter("codes"), String[].class);
                for (String s : array) {
                    // Each code gets a trailing comma, so ["A","B"] becomes "A,B,", and the
                    // service receives that string as it is.
                    code.append(s).append(",");
                }
            } else {
                while (ds.fetch()) {
                    code.append(ds.getString("PartCode_")).append(",");
                }
                // After the fetch loop the cursor is past the last row. Without first(), the later
                // ds.eof() check would see end-of-data and skip the merge even though rows exist.
                ds.first();
            }

            // Both input modes call the same service with Code_ and Type_. A false result carries
            // svr.message() to TFrmPartInfo through the buffer and redirects there.
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            while (dataOut.fetch()) {
                if (ds.eof()) {
                    // Without per-part data, the same report number is written to the head on
                    // every pass over the output rows. With per-part data, ReportNum_ is left
                    // unset here.
                    dataOut.head().setValue("ReportNum_", num);
                } else {
                    // locate moves ds to the row whose PartCode_ matches the current output row,
                    // so the getters below read that row. Output rows with no match keep the
                    // values the service returned.
                    if (ds.locate("PartCode_", dataOut.getString("PartCode_"))) {
                        dataOut.setValue("ListUP_", ds.getDouble("ListUP_"));
                        dataOut.setValue("IDCodeNum", ds.getInt("IDCodeNum"));
                        dataOut.setValue("BoxNum", ds.getInt("BoxNum"));
                    }
                }
            }

            // ExportPdf writes through getResponse(), so the method has nothing further to render
            // and returns null.
            ExportPdf export = new ExportPdf(this, getResponse());
            export.setTemplateId("Print_OB02TM_Template");
            export.getTemplate().setDataSet(dataOut);
            export.export();

            return null;
        }
    }

    /**
     * Follows the codes-only branch of printPDF_OB02TM. Malformed JSON in codes makes readValue
     * throw, and the resulting IOException propagates out of the method.
     */
    public IPage printPDF_OB07TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            ObjectMapper mapper = new ObjectMapper();
            String[] array = mapper.readValue(getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            // The request's report number always goes into the head row, whatever rows the service
            // returned.
            dataOut.head().setValue("ReportNum_", num);
            ExportPdf export = new ExportPdf(this, getResponse());
            // The template id is the only difference from the sibling methods. ExportPdf looks the
            // template up by this exact string, so renaming it breaks the output.
            export.setTemplateId("Print_OB07TM_Template");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Same flow as printPDF_OB07TM, exporting with Print_OB05TM_Template.
     */
    public IPage printPDF_OB05TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            ObjectMapper mapper = new ObjectMapper();
            String[] array = mapper.readValue(getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);
            ExportPdf export = new ExportPdf(this, getResponse());
            export.setTemplateId("Print_OB05TM_Template");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Same flow as printPDF_OB07TM, exporting with Print_OB09TM_Template.
     */
    public IPage printPDF_OB09TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            ObjectMapper mapper = new ObjectMapper();
            String[] array = mapper.readValue(getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);
            ExportPdf export = new ExportPdf(this, getResponse());
            export.setTemplateId("Print_OB09TM_Template");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Same flow as printPDF_OB07TM. Its template id uses the PrintPDF_ prefix form, as do those of
     * OB11TM, OB10TM and OB01TM, unlike the Print_..._Template ids.
     */
    public IPage printPDF_OB03TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            ObjectMapper mapper = new ObjectMapper();
            String[] array = mapper.readValue(getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);
            ExportPdf export = new ExportPdf(this, getResponse());
            export.setTemplateId("PrintPDF_OB03TM");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Same flow as printPDF_OB07TM, exporting with Print_OB06TM_Template.
     */
    public IPage printPDF_OB06TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            ObjectMapper mapper = new ObjectMapper();
            String[] array = mapper.readValue(getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);
            ExportPdf export = new ExportPdf(this, getResponse());
            export.setTemplateId("Print_OB06TM_Template");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Same flow as printPDF_OB07TM, exporting with Print_OB08TM_Template. The buffer is keyed by
     * user code and TFrmPartInfo, the same form the failure path redirects to.
     */
    public IPage printPDF_OB08TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPartInfo")) {
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            ObjectMapper mapper = new ObjectMapper();
            String[] array = mapper.readValue(getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);
            ExportPdf export = new ExportPdf(this, getResponse());
            export.setTemplateId("Print_OB08TM_Template");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Same flow as printPDF_OB07TM, exporting with the PrintPDF_OB11TM template id.
     */
    public IPage printPDF_OB11TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPartInfo")) {
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            ObjectMapper mapper = new ObjectMapper();
            String[] array = mapper.readValue(getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);
            ExportPdf export = new ExportPdf(this, getResponse());
            export.setTemplateId("PrintPDF_OB11TM");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Same flow as printPDF_OB07TM, exporting with the PrintPDF_OB10TM template id.
     */
    public IPage printPDF_OB10TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPartInfo")) {
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            ObjectMapper mapper = new ObjectMapper();
            String[] array = mapper.readValue(getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);
            ExportPdf export = new ExportPdf(this, getResponse());
            export.setTemplateId("PrintPDF_OB10TM");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Same flow as printPDF_OB07TM, exporting with the PrintPDF_OB01TM template id. An empty codes
     * array still calls the service, with an empty Code_ string.
     */
    public IPage printPDF_OB01TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPartInfo")) {
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            ObjectMapper mapper = new ObjectMapper();
            String[] array = mapper.readValue(getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);
            ExportPdf export = new ExportPdf(this, getResponse());
            export.setTemplateId("PrintPDF_OB01TM");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Same flow as printPDF_OB07TM, exporting with Print_OB04TM_Template.
     */
    public IPage printPDF_OB04TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPartInfo")) {
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            ObjectMapper mapper = new ObjectMapper();
            String[] array = mapper.readValue(getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);
            ExportPdf export = new ExportPdf(this, getResponse());
            export.setTemplateId("Print_OB04TM_Template");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Every function id goes straight to callDefault with no extra handling in this class.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
