/*
 * Records the first seven digits of a barcode in s_barcode_prefix, once for each prefix and type,
 * and opens its own session to do the write.
 */
package site.diteng.common.pdm.services;

import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.AppSession;

// 条码前缀登记（s_barcode_prefix）：条码前 7 位为厂商识别码；type 0 条码、1 身份码、2 箱码
public class TAppProductBarcode {
    public static void AppendBarcodePrefix(String barcode, int type) {
        // Null, fewer than eight characters or any non-digit is ignored; e.g. 12345678901
        // registers 1234567.
        if (barcode == null || barcode.length() < 8 || !barcode.matches("\\d+"))
            return;
        String prefix = barcode.substring(0, 7);
        try (AppSession session = new AppSession()) {
            MysqlQuery ds = new MysqlQuery(new Handle(session));
            ds.add("select * from %s", "s_barcode_prefix");
            ds.addWhere().eq("Prefix_", prefix).eq("Type_", type).build();
            ds.open();
            // A row is appended only when the prefix and type pair is absent, so repeated calls
            // add nothing.
            if (ds.eof()) {
                ds.append();
                ds.setValue("Prefix_", prefix);
                ds.setValue("Type_", type);
                ds.post();
            }
        }
    }
}
