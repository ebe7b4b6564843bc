/*
 * Collects an outcome flag, a count and messages. result starts false and num starts at 0 until
 * they are set.
 */
package site.diteng.common.ord.other;

// 加入购物车的结果与提示
public class ShoppingHandle {
    private boolean result;
    private int num;
    private final StringBuilder msg = new StringBuilder();

    /**
     * The separator goes only between messages, so "a" then "b" gives "a<br/>b"; with no messages
     * added, getMsg returns an empty string.
     */
    public void addMessage(String message) {
        if (msg.length() > 0)
            msg.append("<br/>");
        msg.append(message);
    }

    public String getMsg() {
        return msg.toString();
    }

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }
}
