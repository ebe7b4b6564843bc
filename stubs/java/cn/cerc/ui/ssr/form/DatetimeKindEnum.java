// Stand-in for the outside framework cn.cerc.*: what a date block asks for.
package cn.cerc.ui.ssr.form;

public enum DatetimeKindEnum {
    Datetime, OnlyDate, OnlyTime, YearMonth
}
