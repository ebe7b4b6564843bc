package site.diteng.common.my.forms.ui;

// Marks a report-card service whose result is shown as a 柱状图 card.
public interface IVuiReportBar {
}
