/*
 * Returns a member price. When the card code exists in vipcard for the current company, it takes
 * the part's VipUP_ from PartInfo; otherwise it returns the given default.
 */
package site.diteng.common.pdm.services;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

// 会员价：会员卡有效时取商品资料的 VipUP_（大于 0 时），否则用原价
public class GetVipProductPrice {
    private final IHandle handle;

    public GetVipProductPrice(IHandle handle) {
        this.handle = handle;
    }

    public double get(String cardNo, String partCode, double def) {
        // A null or empty card skips both queries.
        if (cardNo == null || cardNo.isEmpty())
            return def;
        MysqlQuery card = new MysqlQuery(handle);
        card.add("select UID_ from %s", "vipcard");
        card.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", cardNo).build();
        card.openReadonly();
        if (card.eof())
            return def;
        MysqlQuery part = new MysqlQuery(handle);
        part.add("select VipUP_ from %s", "PartInfo");
        part.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", partCode).build();
        part.openReadonly();
        // A VipUP_ of 0 or less falls back to def, e.g. VipUP_ 0 with def 12.5 returns 12.5.
        double up = part.getDouble("VipUP_");
        return up > 0 ? up : def;
    }
}
