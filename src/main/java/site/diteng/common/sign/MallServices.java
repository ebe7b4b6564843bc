/*
 * ServiceSign constants for five keys under TAppVineLink. Field names copy each key's text after
 * the dot exactly, so the mix of underscores and leading capitals, as in Get_SupPartCodeDetail
 * beside get_LinkPartInfo, must be matched when referring to them.
 */
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

public class MallServices {
    public static class TAppVineLink {
        public static final ServiceSign Get_SupPartCodeDetail = new ServiceSign("TAppVineLink.Get_SupPartCodeDetail");
        public static final ServiceSign Syn_SupPriceByCode = new ServiceSign("TAppVineLink.Syn_SupPriceByCode");
        public static final ServiceSign get_LinkPartInfo = new ServiceSign("TAppVineLink.get_LinkPartInfo");
        public static final ServiceSign searchPartCountByBrand = new ServiceSign("TAppVineLink.searchPartCountByBrand");
        public static final ServiceSign searchPartCountByCusBrand = new ServiceSign("TAppVineLink.searchPartCountByCusBrand");
    }
}
