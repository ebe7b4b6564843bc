// Stand-in for the outside framework cn.cerc.*: date-only value (no time part).
package cn.cerc.db.core;

import java.time.LocalDate;
import java.time.LocalDateTime;

public class FastDate extends Datetime {
    public FastDate() {
        super(LocalDate.now().atStartOfDay());
    }

    public FastDate(String text) {
        super(text);
        value = value.toLocalDate().atStartOfDay();
    }

    public FastDate(LocalDateTime value) {
        super(value == null ? null : value.toLocalDate().atStartOfDay());
    }

    public FastDate(LocalDate value) {
        this(value == null ? null : value.atStartOfDay());
    }

    @Override
    protected FastDate copy(LocalDateTime v) {
        return new FastDate(v);
    }

    @Override
    public FastDate inc(DateType type, int offset) {
        return (FastDate) super.inc(type, offset);
    }

    @Override
    public FastDate toMonthBof() {
        return (FastDate) super.toMonthBof();
    }

    @Override
    public FastDate toMonthEof() {
        return (FastDate) super.toMonthEof();
    }

    @Override
    public Datetime toDayStart() {
        return new Datetime(value.toLocalDate().atStartOfDay());
    }

    @Override
    public Datetime toDayEnd() {
        return new Datetime(value.toLocalDate().atTime(23, 59, 59));
    }

    @Override
    public String toString() {
        return getDate();
    }
}
