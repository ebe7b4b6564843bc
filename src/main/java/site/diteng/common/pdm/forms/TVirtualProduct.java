package site.diteng.common.pdm.forms;

// Virtual products ({01} tokens, {02} points, {03} discount amount, {04} discount rate, {05} repair fee,
// {09} coupon): price control and unit price of the one last checked.
public class TVirtualProduct {
    private static final String[] CODES = { "{01}", "{02}", "{03}", "{04}", "{05}", "{09}" };
    private static final double[] PRICES = { 1, 0.01, -1, -1, 1, -1 };
    public int UPControl;
    public double UnitPrice;

    public boolean IsVirtual(String partCode) {
        for (int i = 0; i < CODES.length; i++) {
            if (CODES[i].equals(partCode)) {
                UPControl = -Integer.parseInt(partCode.substring(1, 3));
                UnitPrice = PRICES[i];
                return true;
            }
        }
        return false;
    }
}
