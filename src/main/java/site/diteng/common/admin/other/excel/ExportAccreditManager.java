package site.diteng.common.admin.other.excel;

public class ExportAccreditManager {
}
