// Stand-in for the outside framework cn.cerc.*: text and number helpers the program calls.
package cn.cerc.db.core;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers that mostly turn null input into an empty or default result: isEmpty, trim,
 * safeString and replace give true or "" on null, strToIntDef also returns the default on null or
 * unparsable text, and pos gives 0 on null text. getStrRandom draws lowercase letters and digits
 * from one shared SecureRandom, while newGuid and getGuid format a random UUID.
 */
public class Utils {
    private static final SecureRandom random = new SecureRandom();

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isEmpty(java.util.Collection<?> items) {
        return items == null || items.isEmpty();
    }

    public static boolean isEmpty(java.util.Map<?, ?> items) {
        return items == null || items.isEmpty();
    }

    public static boolean isEmpty(Object[] items) {
        return items == null || items.length == 0;
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean isBlank(String text) {
        return text == null || text.isBlank();
    }

    public static String trim(String text) {
        return text == null ? "" : text.trim();
    }

    // escapes quote and backslash for use inside a SQL string literal
    public static String safeString(String text) {
        return text == null ? "" : text.replace("\\", "\\\\").replace("'", "''");
    }

    public static String formatFloat(String pattern, double value) {
        DecimalFormat df = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ROOT));
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df.format(BigDecimal.valueOf(value));
    }

    // rounds half-up to 10^scale: scale -2 keeps two decimals
    public static double roundTo(double value, int scale) {
        if (Double.isNaN(value) || Double.isInfinite(value))
            return value;
        return BigDecimal.valueOf(value).setScale(-scale, RoundingMode.HALF_UP).doubleValue();
    }

    public static int ceil(double value) {
        return (int) Math.ceil(value);
    }

    // Delphi style: 1-based start, count chars
    public static String copy(String text, int start, int count) {
        if (text == null || start > text.length() || count <= 0)
            return "";
        int from = Math.max(start - 1, 0);
        return text.substring(from, Math.min(text.length(), from + count));
    }

    // 1-based position of sub in text, 0 when absent
    public static int pos(String sub, String text) {
        return text == null ? 0 : text.indexOf(sub) + 1;
    }

    public static String replace(String text, String from, String to) {
        return text == null ? "" : text.replace(from, to);
    }

    public static int strToIntDef(String text, int def) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    public static String intToStr(int value) {
        return String.valueOf(value);
    }

    public static boolean isNumeric(String text) {
        return text != null && text.matches("-?\\d+(\\.\\d+)?");
    }

    public static boolean isNotNumeric(String text) {
        return !isNumeric(text);
    }

    public static <T> T iif(boolean cond, T a, T b) {
        return cond ? a : b;
    }

    public static String newGuid() {
        return "{" + UUID.randomUUID().toString().toUpperCase() + "}";
    }

    public static String getGuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String getStrRandom(int length) {
        String s = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++)
            sb.append(s.charAt(random.nextInt(s.length())));
        return sb.toString();
    }

    public static String encode(String text, String charset) {
        return URLEncoder.encode(text == null ? "" : text, Charset.forName(charset));
    }

    public static String decode(String text, Charset charset) {
        return URLDecoder.decode(text == null ? "" : text, charset);
    }
}
