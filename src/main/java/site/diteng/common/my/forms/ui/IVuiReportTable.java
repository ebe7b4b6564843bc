package site.diteng.common.my.forms.ui;

// Marks a report-card service whose result is shown as a 表格 card.
public interface IVuiReportTable {
}
