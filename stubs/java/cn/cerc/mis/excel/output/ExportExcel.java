// Stand-in for the outside framework cn.cerc.*: writes a DataSet as an .xls (jxl) by its columns (none: every field).
package cn.cerc.mis.excel.output;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldMeta;
import jakarta.servlet.http.HttpServletResponse;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class ExportExcel {
    private final HttpServletResponse response;
    private String fileName = "export";
    private final List<Column> columns = new ArrayList<>();

    public ExportExcel(HttpServletResponse response) {
        this.response = response;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    // streams the .xls as a download
    public void export(DataSet dataSet) throws IOException, WriteException {
        response.setContentType("application/vnd.ms-excel");
        response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''"
                + URLEncoder.encode(fileName + ".xls", StandardCharsets.UTF_8).replace("+", "%20"));
        output(dataSet, response.getOutputStream());
    }

    public void output(DataSet dataSet, OutputStream out) throws IOException, WriteException {
        List<Column> items = new ArrayList<>(columns);
        if (items.isEmpty()) {
            for (FieldMeta meta : dataSet.fields())
                items.add(new StringColumn(meta.code(), meta.name(), 10));
        }
        WritableWorkbook workbook = Workbook.createWorkbook(out);
        WritableSheet sheet = workbook.createSheet(fileName, 0);
        for (int col = 0; col < items.size(); col++)
            sheet.addCell(new Label(col, 0, items.get(col).getName()));
        int row = 1;
        for (DataRow record : dataSet.records()) {
            for (int col = 0; col < items.size(); col++) {
                Column column = items.get(col);
                if (column instanceof NumberColumn)
                    sheet.addCell(new jxl.write.Number(col, row, record.getDouble(column.getCode())));
                else
                    sheet.addCell(new Label(col, row, column.getString(record)));
            }
            row++;
        }
        workbook.write();
        workbook.close();
    }
}
