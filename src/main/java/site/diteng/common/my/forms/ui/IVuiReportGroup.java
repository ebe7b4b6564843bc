package site.diteng.common.my.forms.ui;

// Marks a report-card service whose result is shown as a 分组汇总 card.
public interface IVuiReportGroup {
}
