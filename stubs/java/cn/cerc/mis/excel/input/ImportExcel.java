// Stand-in for the outside framework cn.cerc.*: reads uploaded .xls files (jxl) by an import template; sends the template as .xls.
package cn.cerc.mis.excel.input;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletFileUpload;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.DiskFileItem;
import cn.cerc.mis.core.MultipartFiles;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.read.biff.BiffException;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class ImportExcel {
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private ImportExcelTemplate template;
    private List<DiskFileItem> items;
    private DataSet dataSet;
    private boolean exportData; // setDataSet was called: exportTemplate writes its rows
    private Predicate<ColumnValidateException> errorHandle;

    public ImportExcel(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    public void setTemplateId(String templateId) {
        this.template = ImportExcelTemplate.load(templateId);
    }

    public ImportExcelTemplate getTemplate() {
        return template;
    }

    // reads the request: head = the form's fields, one record per uploaded file
    public void init(IHandle handle) throws IOException {
        if (dataSet != null)
            return;
        dataSet = new DataSet();
        request.getParameterMap().forEach((key, values) -> dataSet.head().setValue(key, values[0]));
        if (!JakartaServletFileUpload.isMultipartContent(request))
            return;
        items = MultipartFiles.get(handle); // parsed once per request
        for (int i = 0; i < items.size(); i++) {
            DiskFileItem item = items.get(i);
            if (item.isFormField())
                dataSet.head().setValue(item.getFieldName(), item.getString());
            else if (item.getName() != null && !item.getName().isEmpty() && item.getSize() > 0) {
                dataSet.append();
                dataSet.setValue("_index_", i);
                dataSet.setValue("FieldName_", item.getFieldName());
                dataSet.setValue("_FileName", item.getName()); // the name the callers read
                dataSet.setValue("Size_", item.getSize());
            }
        }
        dataSet.first();
    }

    public DataSet dataSet() {
        return dataSet;
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        this.exportData = true;
    }

    // on a failed cell: return true to go on with the next cell, false to stop with the exception
    public void setErrorHandle(Predicate<ColumnValidateException> errorHandle) {
        this.errorHandle = errorHandle;
    }

    // reads the first sheet of the uploaded file: row 0 holds the titles, the template's columns are found by title
    public DataSet readFileData(DataRow file) throws IOException, BiffException, ColumnValidateException {
        DataSet result = new DataSet();
        try (InputStream in = items.get(file.getInt("_index_")).getInputStream()) {
            WorkbookSettings settings = new WorkbookSettings();
            settings.setEncoding("UTF-8");
            Workbook workbook = Workbook.getWorkbook(in, settings);
            try {
                Sheet sheet = workbook.getSheet(0);
                Map<Integer, ImportColumn> fields = new HashMap<>();
                for (int col = 0; col < sheet.getColumns(); col++) {
                    String title = sheet.getCell(col, 0).getContents().trim();
                    ImportColumn found = null;
                    for (ImportColumn column : template.getColumns()) {
                        if (title.equals(column.getName()) || title.equals(column.getCode()))
                            found = column;
                    }
                    if (found == null && template.getColumns().isEmpty() && !title.isEmpty()) {
                        found = new ImportStringColumn(); // no template: the titles are the field codes
                        found.setCode(title);
                        found.setName(title);
                    }
                    if (found != null)
                        fields.put(col, found);
                }
                for (int row = 1; row < sheet.getRows(); row++) {
                    Cell[] cells = sheet.getRow(row);
                    boolean blank = true;
                    for (Cell cell : cells)
                        blank = blank && cell.getContents().trim().isEmpty();
                    if (blank)
                        continue;
                    result.append();
                    for (var entry : fields.entrySet()) {
                        int col = entry.getKey();
                        try {
                            Object value = entry.getValue().read(col < cells.length ? cells[col] : null, row, col);
                            result.setValue(entry.getValue().getCode(), value);
                        } catch (ColumnValidateException e) {
                            if (errorHandle == null || !errorHandle.test(e))
                                throw e;
                        }
                    }
                }
            } finally {
                workbook.close();
            }
        }
        result.first();
        return result;
    }

    // sends the template as an .xls: the titles, then the rows given by setDataSet
    public void exportTemplate() throws IOException, WriteException {
        String fileName = template.getFileName();
        response.setContentType("application/vnd.ms-excel");
        response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''"
                + URLEncoder.encode(fileName + ".xls", StandardCharsets.UTF_8).replace("+", "%20"));
        WritableWorkbook workbook = Workbook.createWorkbook(response.getOutputStream());
        WritableSheet sheet = workbook.createSheet(Lang.as("导入模版"), 0);
        List<ImportColumn> columns = new ArrayList<>(template.getColumns());
        for (int col = 0; col < columns.size(); col++) {
            sheet.addCell(new Label(col, 0, columns.get(col).getName()));
            sheet.setColumnView(col, Math.max(10, columns.get(col).getName().length() * 3));
        }
        if (exportData && dataSet != null) {
            int row = 1;
            for (DataRow record : dataSet.records()) {
                for (int col = 0; col < columns.size(); col++) {
                    ImportColumn column = columns.get(col);
                    if (column instanceof ImportNumberColumn)
                        sheet.addCell(new jxl.write.Number(col, row, record.getDouble(column.getCode())));
                    else
                        sheet.addCell(new Label(col, row, record.getString(column.getCode())));
                }
                row++;
            }
        }
        workbook.write();
        workbook.close();
    }
}
