/*
 * Maps a document type code to a TBRecord built from the form name. An unknown code gives null,
 * which callers report as an unsupported type.
 */
package site.diteng.common.admin.other.mall;

import java.util.Map;

import site.diteng.common.admin.other.TBRecord;

// 各单别的选购页与单据页
public class ShoppingConfig {
    private static final Map<String, String> forms = Map.of("CO", "FrmTranCO", "CC", "TFrmTranCC", "PC",
            "TFrmPartCatalog", "SP", "TFrmTranSP", "OM", "TFrmBOM", "CB", "FrmTranCB", "CD", "TFrmPartSupply", "CLQD",
            "FrmCodeClass", "GGQD", "FrmPartSpec", "OD", "TFrmTranOD");

    public static TBRecord get(String tb) {
        // Map.of rejects null keys, so get(null) throws instead of returning null;
        // FrmShoppingAppend passes an empty code for that reason.
        String form = forms.get(tb);
        return form == null ? null : new TBRecord(form);
    }
}
