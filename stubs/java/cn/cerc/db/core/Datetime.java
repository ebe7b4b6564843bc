// Stand-in for the outside framework cn.cerc.*: date-time value (parse, format, add, compare, month/day bounds).
package cn.cerc.db.core;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;

public class Datetime implements Comparable<Datetime>, java.io.Serializable {
    public enum DateType {
        Year, Month, Day, Hour, Minute, Second
    }

    protected LocalDateTime value;
    protected boolean empty;

    public Datetime() {
        value = LocalDateTime.now().withNano(0);
    }

    public Datetime(long millis) {
        value = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
    }

    public Datetime(Date date) {
        this(date == null ? 0 : date.getTime());
        empty = date == null;
    }

    public Datetime(LocalDateTime value) {
        this.value = value == null ? LocalDateTime.of(1970, 1, 1, 0, 0) : value;
        empty = value == null;
    }

    public Datetime(String text) {
        LocalDateTime v = parse(text);
        empty = v == null;
        value = v == null ? LocalDateTime.of(1970, 1, 1, 0, 0) : v;
    }

    // accepts yyyy-MM-dd[ HH:mm[:ss[.SSS]]], yyyy/MM/dd, yyyyMMdd[HHmmss], yyyyMM, yyyy-MM
    public static LocalDateTime parse(String text) {
        if (text == null || text.isBlank())
            return null;
        String t = text.trim();
        String[] p = t.split("[^0-9]+");
        try {
            if (p.length == 1) {
                String d = p[0];
                if (d.length() == 6)
                    return LocalDateTime.of(i(d, 0, 4), i(d, 4, 6), 1, 0, 0);
                if (d.length() == 8)
                    return LocalDate.of(i(d, 0, 4), i(d, 4, 6), i(d, 6, 8)).atStartOfDay();
                if (d.length() == 14)
                    return LocalDateTime.of(i(d, 0, 4), i(d, 4, 6), i(d, 6, 8), i(d, 8, 10), i(d, 10, 12),
                            i(d, 12, 14));
                if (d.length() >= 10 && d.length() <= 13) {
                    long n = Long.parseLong(d);
                    return LocalDateTime.ofInstant(Instant.ofEpochMilli(d.length() == 10 ? n * 1000 : n),
                            ZoneId.systemDefault());
                }
                return null;
            }
            if (p.length < 2 || p[0].isEmpty())
                return null;
            int y = Integer.parseInt(p[0]), m = Integer.parseInt(p[1]);
            int d = p.length > 2 ? Integer.parseInt(p[2]) : 1;
            int hh = p.length > 3 ? Integer.parseInt(p[3]) : 0;
            int mm = p.length > 4 ? Integer.parseInt(p[4]) : 0;
            int ss = p.length > 5 ? Integer.parseInt(p[5]) : 0;
            return LocalDateTime.of(y, m, d, hh, mm, ss);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int i(String s, int a, int b) {
        return Integer.parseInt(s.substring(a, b));
    }

    protected Datetime copy(LocalDateTime v) {
        return new Datetime(v);
    }

    public boolean isEmpty() {
        return empty;
    }

    public LocalDateTime asLocalDateTime() {
        return value;
    }

    public Datetime inc(DateType type, int offset) {
        return copy(switch (type) {
        case Year -> value.plusYears(offset);
        case Month -> value.plusMonths(offset);
        case Day -> value.plusDays(offset);
        case Hour -> value.plusHours(offset);
        case Minute -> value.plusMinutes(offset);
        case Second -> value.plusSeconds(offset);
        });
    }

    public Datetime toMonthBof() {
        return copy(value.toLocalDate().withDayOfMonth(1).atStartOfDay());
    }

    public Datetime toMonthEof() {
        LocalDate d = value.toLocalDate();
        return copy(d.withDayOfMonth(d.lengthOfMonth()).atTime(23, 59, 59));
    }

    public Datetime toDayStart() {
        return copy(value.toLocalDate().atStartOfDay());
    }

    public Datetime toDayEnd() {
        return copy(value.toLocalDate().atTime(23, 59, 59));
    }

    public FastDate toFastDate() {
        return new FastDate(empty ? null : value);
    }

    // whole units from 'start' to this
    public int subtract(DateType type, Datetime start) {
        LocalDateTime a = start.value, b = value;
        if (type == DateType.Day || type == DateType.Month || type == DateType.Year) {
            a = a.toLocalDate().atStartOfDay();
            b = b.toLocalDate().atStartOfDay();
        }
        return (int) (switch (type) {
        case Year -> ChronoUnit.YEARS.between(a, b);
        case Month -> ChronoUnit.MONTHS.between(a, b);
        case Day -> ChronoUnit.DAYS.between(a, b);
        case Hour -> ChronoUnit.HOURS.between(a, b);
        case Minute -> ChronoUnit.MINUTES.between(a, b);
        case Second -> ChronoUnit.SECONDS.between(a, b);
        });
    }

    @Override
    public int compareTo(Datetime other) {
        return other == null ? 1 : value.compareTo(other.value);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Datetime d && d.value.equals(value) && d.empty == empty;
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    public String format(String pattern) {
        return empty ? "" : value.format(DateTimeFormatter.ofPattern(pattern));
    }

    public int get(DateType type) {
        return switch (type) {
        case Year -> value.getYear();
        case Month -> value.getMonthValue();
        case Day -> value.getDayOfMonth();
        case Hour -> value.getHour();
        case Minute -> value.getMinute();
        case Second -> value.getSecond();
        };
    }

    public String getDate() {
        return format("yyyy-MM-dd");
    }

    public String getTime() {
        return format("HH:mm:ss");
    }

    public String getYearMonth() {
        return format("yyyyMM");
    }

    public String getYear() {
        return format("yyyy");
    }

    public String getMonth() {
        return format("MM");
    }

    @Override
    public String toString() {
        return format("yyyy-MM-dd HH:mm:ss");
    }
}
