// Stand-in for the outside framework cn.cerc.*: picks a print template by id and streams its PDF to the response.
package cn.cerc.mis.print;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import jakarta.servlet.http.HttpServletResponse;

public class ExportPdf {
    private static Map<String, String> classes; // simple name -> class name of every PrintTemplate
    private final HttpServletResponse response;
    private String templateId;
    private PrintTemplate template;

    public ExportPdf(IHandle handle, HttpServletResponse response) {
        this.response = response;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
        this.template = null;
    }

    // the template named by the id: the PrintTemplate class called id or id + "Template"
    public PrintTemplate getTemplate() {
        if (template == null && templateId != null) {
            String name = templates().get(templateId);
            if (name == null)
                name = templates().get(templateId + "Template");
            if (name == null)
                throw new IllegalArgumentException(String.format(Lang.as("打印模版 %s 不存在"), templateId));
            try {
                template = (PrintTemplate) Class.forName(name).getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return template;
    }

    private static synchronized Map<String, String> templates() {
        if (classes == null) {
            var scanner = new ClassPathScanningCandidateComponentProvider(false);
            scanner.addIncludeFilter(new AssignableTypeFilter(PrintTemplate.class));
            Map<String, String> items = new HashMap<>();
            for (String pkg : new String[] { "com.sytenix", "site.diteng", "cn.cerc" }) {
                for (BeanDefinition def : scanner.findCandidateComponents(pkg)) {
                    String name = def.getBeanClassName();
                    items.put(name.substring(name.lastIndexOf('.') + 1), name);
                }
            }
            classes = items;
        }
        return classes;
    }

    public void export() throws IOException, DocumentException {
        PrintTemplate template = getTemplate();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        template.export(out);
        write(template.getFileName(), out);
    }

    // a one-page PDF that shows the message (e.g. why the report can't be printed)
    public void export(String message) throws IOException, DocumentException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, out);
        document.open();
        document.add(new Paragraph(message, new Font(new PrintTemplate().getChineseFont(), 12, Font.NORMAL)));
        writer.setPageEmpty(false);
        document.close();
        write("error", out);
    }

    private void write(String fileName, ByteArrayOutputStream out) throws IOException {
        response.setContentType("application/pdf");
        response.setHeader("Content-Disposition", "inline; filename*=UTF-8''"
                + URLEncoder.encode(fileName + ".pdf", StandardCharsets.UTF_8).replace("+", "%20"));
        response.setContentLength(out.size());
        out.writeTo(response.getOutputStream());
        response.getOutputStream().flush();
    }
}
