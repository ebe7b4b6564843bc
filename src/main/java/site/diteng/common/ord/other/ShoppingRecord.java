/*
 * Immutable value holding a document type code, a document number and an int count, all fixed at
 * construction and read through getters.
 */
package site.diteng.common.ord.other;

// 购物车对应的单据
public class ShoppingRecord {
    private final String tb;
    private final String tbNo;
    private final int num;

    public ShoppingRecord(String tb, String tbNo, int num) {
        this.tb = tb;
        this.tbNo = tbNo;
        this.num = num;
    }

    public String getTb() {
        return tb;
    }

    public String getTbNo() {
        return tbNo;
    }

    public int getNum() {
        return num;
    }
}
