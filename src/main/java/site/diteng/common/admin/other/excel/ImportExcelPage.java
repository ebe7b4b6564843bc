/*
 * Serves an import page in one of two modes, chosen in show. A template request only sets a flag,
 * and execute then streams an .xls whose first row holds the column names. Any other request saves
 * its parameters into the user's form buffer, reads an uploaded file into a DataSet keyed by
 * column codes, passes that data to the form row by row and renders the upload form. The owning
 * form must implement IimportExcel. Columns must be added before show or execute runs, since both
 * read the same list.
 */
package site.diteng.common.admin.other.excel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.DiskFileItem;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.MultipartFiles;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.page.ResultMessage;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletResponse;
import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;

// Excel import page of a form (IimportExcel): ?template=1 downloads the template (one column per addColumn);
// an uploaded .xls runs importExecute for each row, and the page lists each row's result.
public class ImportExcelPage extends UICustomPage {
    /**
     * Each entry is {code, name}. The code becomes the DataRow field for that sheet column and the
     * name becomes the template header, and list order gives the column order in both.
     */
    private final List<String[]> columns = new ArrayList<>();
    private final UISheetHelp help;
    private String menuCode;
    private String funcCode;
    private boolean template;

    public ImportExcelPage(IForm form) {
        super(form);
        getHeader().setPageTitle(Lang.as("导入Excel"));
        help = new UISheetHelp(getToolBar());
    }

    public void setMenuCode(String menuCode) {
        this.menuCode = menuCode;
    }

    public void setFuncCode(String funcCode) {
        this.funcCode = funcCode;
    }

    public void addColumn(String code, String name) {
        columns.add(new String[] { code, name });
    }

    public void addLine(String text) {
        help.addLine(text);
    }

    public IPage show() throws Exception {
        // Set menuCode and funcCode before show. action is the buffer key and also the URL that
        // both the upload form and the template link point to.
        String action = menuCode + "." + funcCode;
        getHeader().addLeftMenu(menuCode, getForm().getName());
        // A template request skips the buffer and upload handling; execute then writes the file
        // instead of the page.
        if (getForm().getRequest().getParameter("template") != null) {
            template = true;
            return this;
        }
        // the link's parameters (e.g. objType) stay in the page's buffer, where importExecute reads them
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getForm().getUserCode(), action)) {
            // Only the first value of a repeated parameter is kept.
            getForm().getRequest().getParameterMap().forEach((key, values) -> buff.setValue(key, values[0]));
        }
        DiskFileItem file = null;
        // If several non-empty files are uploaded, the last one is the one imported.
        for (DiskFileItem item : MultipartFiles.get(getForm()))
            if (!item.isFormField() && item.getSize() > 0)
                file = item;
        if (file != null)
            importFile(file);
        String url = action + "?template=1";
        new UIComponent(getContent()) {
            @Override
            public void output(HtmlWriter html) {
                html.print("<p><a href=\"%s\">%s</a></p>", url, Lang.as("下载导入模版"));
                html.print("<form method='post' enctype='multipart/form-data' action=\"%s\">", action);
                html.print("<input type='file' name='file1' accept='.xls'/> <button type='submit'>%s</button></form>",
                        Lang.as("导入"));
            }
        };
        return this;
    }

    /**
     * Reads every row into memory and closes the workbook before any form callback runs, so the
     * form's code never works on an open sheet.
     */
    private void importFile(DiskFileItem file) throws Exception {
        IimportExcel target = (IimportExcel) getForm();
        DataSet dataSet = new DataSet();
        try (InputStream in = file.getInputStream()) {
            Workbook book = Workbook.getWorkbook(in);
            try {
                Sheet sheet = book.getSheet(0);
                // Row 0 is the header written by the template, so data starts at r = 1. For
                // example, a sheet with 4 rows gives 3 records.
                for (int r = 1; r < sheet.getRows(); r++) {
                    DataRow row = dataSet.append().current();
                    // Sheet columns beyond the registered ones are ignored, a narrower sheet
                    // leaves the later fields unset, and cell text is trimmed.
                    for (int c = 0; c < columns.size() && c < sheet.getColumns(); c++)
                        row.setValue(columns.get(c)[0], sheet.getCell(c, r).getContents().trim());
                }
            } finally {
                book.close();
            }
        }
        target.importBefore(getForm());
        int ok = 0;
        List<String> lines = new ArrayList<>();
        dataSet.first();
        while (dataSet.fetch()) {
            ImportResult result = target.importExecute(getForm(), dataSet.current());
            if (result.result())
                ok++;
            // Each line is numbered by the record's position in the data set, not by its sheet
            // row.
            lines.add(String.format(Lang.as("第 %d 笔：%s"), dataSet.recNo(), result.message()));
        }
        // The overall result is success only when every row succeeded. For example, 5 rows with 4
        // ok gives false with the counts 5 and 4, while an empty sheet gives 0 == 0 and counts as
        // success.
        ResultMessage message = new ResultMessage().setResult(ok == dataSet.size())
                .setMessage(String.format(Lang.as("共 %d 笔，成功 %d 笔"), dataSet.size(), ok));
        // No import file entity exists on this path, so importAfter receives null for importFile.
        target.importAfter(getForm(), dataSet, null, message);
        setMessage(String.format(Lang.as("共 %d 笔，成功 %d 笔"), dataSet.size(), ok));
        new UIComponent(getContent()) {
            @Override
            public void output(HtmlWriter html) {
                html.print("<ul class='import-result'>");
                // Row messages come from the form, so each one is escaped before it goes into the
                // HTML.
                lines.forEach(line -> html.print("<li>%s</li>", escape(line)));
                html.print("</ul>");
            }
        };
    }

    @Override
    public String execute() throws ServletException, IOException {
        // Without the template flag, the page renders normally.
        if (!template)
            return super.execute();
        HttpServletResponse response = getForm().getResponse();
        response.setContentType("application/vnd.ms-excel");
        response.setHeader("Content-Disposition", "attachment;filename=" + menuCode + ".xls");
        try (OutputStream out = response.getOutputStream()) {
            // The sheet holds only the header row of column names, which importFile later skips as
            // row 0.
            WritableWorkbook book = Workbook.createWorkbook(out);
            WritableSheet sheet = book.createSheet("Sheet1", 0);
            for (int c = 0; c < columns.size(); c++)
                sheet.addCell(new Label(c, 0, columns.get(c)[1]));
            book.write();
            book.close();
        } catch (Exception e) {
            // jxl write errors are wrapped so that execute keeps its declared IOException.
            throw new IOException(e.getMessage(), e);
        }
        // The response body is complete at this point, so no view is returned.
        return null;
    }
}
