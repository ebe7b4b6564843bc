// Stand-in for the outside framework cn.cerc.*: an import template (file name and columns), read from excel-templates.properties.
package cn.cerc.mis.excel.input;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ImportExcelTemplate {
    private static Properties config;
    private String fileName;
    private final List<ImportColumn> columns = new ArrayList<>();

    // line format: id=fileName|code:title[:n],code:title[:n],...  (":n" marks a number column)
    public static ImportExcelTemplate load(String id) {
        ImportExcelTemplate result = new ImportExcelTemplate();
        result.fileName = id;
        String text = config().getProperty(id);
        if (text == null)
            return result;
        String[] parts = text.split("\\|", 2);
        result.fileName = parts[0].trim();
        if (parts.length > 1) {
            for (String item : parts[1].split(",")) {
                String[] args = item.trim().split(":");
                if (args.length < 2)
                    continue;
                ImportColumn column = args.length > 2 && "n".equals(args[2]) ? new ImportNumberColumn()
                        : new ImportStringColumn();
                column.setCode(args[0]);
                column.setName(args[1]);
                result.columns.add(column);
            }
        }
        return result;
    }

    // excel-templates.properties: import templates by id
    private static synchronized Properties config() {
        if (config == null) {
            Properties items = new Properties();
            try (InputStream in = ImportExcelTemplate.class.getResourceAsStream("/excel-templates.properties")) {
                if (in != null)
                    items.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
            config = items;
        }
        return config;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public List<ImportColumn> getColumns() {
        return columns;
    }
}
