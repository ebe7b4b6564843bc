package site.diteng.common.my.forms.ui;

// Marks a report-card service whose result is shown as a 饼图 card.
public interface IVuiReportPie {
}
