/*
 * Immutable value for one selected item: a part code, a quantity and a spare flag, all set once in
 * the constructor. ShoppingForm.appendBody receives a list of these.
 */
package site.diteng.common.ord.other;

// 购物车中的一笔商品
public class ShopRecord {
    private final String partCode;
    private final double num;
    private final boolean spare;

    public ShopRecord(String partCode, double num, boolean spare) {
        this.partCode = partCode;
        this.num = num;
        this.spare = spare;
    }

    public String getPartCode() {
        return partCode;
    }

    public double getNum() {
        return num;
    }

    public boolean isSpare() {
        return spare;
    }
}
