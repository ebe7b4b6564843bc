/*
 * Evaluates an arithmetic string by recursive descent. expr handles + and -, term handles * and /,
 * and factor handles unary minus, parentheses and unsigned decimal numbers, so * and / bind
 * tighter and operators of the same level chain left to right. All three methods share the
 * parser's position, and arithmetic rejects the formula if any characters are left after the
 * outermost expr.
 */
package site.diteng.common.admin.other.func;

import java.math.BigDecimal;
import java.math.MathContext;

// 四则运算式求值（+ - * / 与括号）
public class MathUtil {
    public static BigDecimal arithmetic(String formula) {
        // Only spaces are removed first, so "1 + 2" parses like "1+2", while tabs or other
        // whitespace make the formula fail.
        Parser p = new Parser(formula.replace(" ", ""));
        BigDecimal value = p.expr();
        if (p.pos < p.text.length())
            throw new IllegalArgumentException("invalid formula: " + formula);
        return value;
    }

    private static class Parser {
        final String text;
        int pos;

        Parser(String text) {
            this.text = text;
        }

        BigDecimal expr() {
            BigDecimal value = term();
            while (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-'))
                value = text.charAt(pos++) == '+' ? value.add(term()) : value.subtract(term());
            return value;
        }

        BigDecimal term() {
            BigDecimal value = factor();
            while (pos < text.length() && (text.charAt(pos) == '*' || text.charAt(pos) == '/'))
                value = text.charAt(pos++) == '*' ? value.multiply(factor()) : value.divide(factor(), MathContext.DECIMAL64);
            return value;
        }

        BigDecimal factor() {
            if (pos < text.length() && text.charAt(pos) == '-') {
                pos++;
                // Minus signs can repeat, so "--2" negates twice and gives 2.
                return factor().negate();
            }
            if (pos < text.length() && text.charAt(pos) == '(') {
                pos++;
                BigDecimal value = expr();
                if (pos >= text.length() || text.charAt(pos) != ')')
                    throw new IllegalArgumentException("invalid formula: " + text);
                pos++;
                return value;
            }
            int start = pos;
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
                pos++;
            // If no digit or dot follows, the substring is empty and BigDecimal throws
            // NumberFormatException; "2*" and "()" both fail here.
            return new BigDecimal(text.substring(start, pos));
        }
    }
}
