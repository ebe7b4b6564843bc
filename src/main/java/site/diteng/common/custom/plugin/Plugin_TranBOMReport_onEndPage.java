/*
 * Implementations receive the report plus the iText PdfWriter and Document, so they can write
 * content directly onto the PDF page.
 */
package site.diteng.common.custom.plugin;

import com.itextpdf.text.Document;
import com.itextpdf.text.pdf.PdfWriter;

import cn.cerc.mis.plugins.Plugin;
import site.diteng.common.admin.report.AbstractTranReport;

// 定制：BOM 报表的页尾
public interface Plugin_TranBOMReport_onEndPage extends Plugin {
    void customer_onEndPage(AbstractTranReport report, PdfWriter writer, Document document);
}
