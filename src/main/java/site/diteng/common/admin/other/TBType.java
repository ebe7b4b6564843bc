/*
 * The document types as enum constants. title gives a localized name for registered types and the
 * bare code for the rest. of, ofElse and ofElseThrow turn a code string into a constant, and
 * differ only in what happens when no constant matches.
 */
package site.diteng.common.admin.other;

import cn.cerc.db.core.Lang;
import site.diteng.common.admin.other.exception.TBNotSupportException;

// 单别
public enum TBType {
    AA, AB, AD, AE, AG, AH, AI, AL, AM, AO, AP, AR, BA, BC, BE, BG, BI, BM, BO, BR, CB, CC, CD, CE, CLQD, CN, CO, DA, DB,
    DE, EH, FA, FO, FY, GGQD, IF, IG, IH, IS, IW, LG, MB, MK, ML, OC, OD, OE, OM, OP, OS, OW, PA, PB, PC, RA, RB, SD, SP, UA,
    UP, VP, VR, XJ;

    // 单别名称，未登记的返回单别代码
    public String title() {
        // Only the types listed here get a translated name; every other type, such as AA, returns
        // its code.
        return switch (this) {
        case AB -> Lang.as("进货单");
        case BC -> Lang.as("销售单");
        case BE -> Lang.as("领料单");
        case CB -> Lang.as("采购报价单");
        case CC -> Lang.as("销售报价单");
        case CD -> Lang.as("采购报价单");
        case CO -> Lang.as("成本估价单");
        case DA -> Lang.as("采购单");
        case DE -> Lang.as("订货单");
        case OD -> Lang.as("订单");
        case OM -> Lang.as("BOM");
        case SP -> Lang.as("促销单");
        default -> name();
        };
    }

    public static TBType of(String tb) {
        // The match is exact and case-sensitive, so "ab" and null both give null.
        for (TBType item : values())
            if (item.name().equals(tb))
                return item;
        return null;
    }

    /**
     * Gives def when the code matches no constant.
     */
    public static TBType ofElse(String tb, TBType def) {
        TBType item = of(tb);
        return item == null ? def : item;
    }

    public static TBType ofElseThrow(String tb) throws TBNotSupportException {
        TBType item = of(tb);
        // Throws TBNotSupportException instead of returning null.
        if (item == null)
            throw new TBNotSupportException(tb);
        return item;
    }
}
