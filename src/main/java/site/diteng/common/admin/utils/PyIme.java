/*
 * Turns a string into an uppercase short code. ASCII letters and digits are kept and uppercased,
 * and any other ASCII is dropped. Each non-ASCII char is encoded in GB2312 and mapped to a letter
 * by its code, and anything with no match adds nothing. Null input yields "".
 */
package site.diteng.common.admin.utils;

import java.nio.charset.Charset;

// 拼音首字母（GB2312 一级汉字按区位码分段），字母数字转大写保留，其它字符略过
public class PyIme {
    /**
     * Each BOUNDS[i] is the lowest code for LETTERS[i], and the extra last entry is an exclusive
     * ceiling. Repeated bounds sit beside repeated letters (J,J and W,W,W), so the result is the
     * same whichever of them matches.
     */
    private static final int[] BOUNDS = { 45217, 45253, 45761, 46318, 46826, 47010, 47297, 47614, 48119, 48119, 49062,
            49324, 49896, 50371, 50614, 50622, 50906, 51387, 51446, 52218, 52698, 52698, 52698, 52980, 53689, 54481,
            55290 };
    private static final String LETTERS = "ABCDEFGHJJKLMNOPQRSTWWWXYZ";
    private static final Charset GB = Charset.forName("GB2312");

    public static String GetShortCode(String text) {
        StringBuilder sb = new StringBuilder();
        for (char ch : (text == null ? "" : text).toCharArray()) {
            if (ch < 128) {
                if (Character.isLetterOrDigit(ch))
                    sb.append(Character.toUpperCase(ch));
                continue;
            }
            byte[] bytes = String.valueOf(ch).getBytes(GB);
            if (bytes.length < 2)
                continue;
            // The two bytes are read big-endian, and & 0xff stops sign extension. For example,
            // bytes 0xB0,0xA1 give 45217, which matches only BOUNDS[0], so 'A' is appended.
            int code = ((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff);
            // The scan runs downward, so the first bound not above code wins. A code below
            // BOUNDS[0] matches nothing. A code at or above the last bound breaks out of the loop
            // without appending.
            for (int i = LETTERS.length() - 1; i >= 0; i--) {
                if (code >= BOUNDS[i]) {
                    if (code < BOUNDS[BOUNDS.length - 1])
                        sb.append(LETTERS.charAt(i));
                    break;
                }
            }
        }
        return sb.toString();
    }
}
