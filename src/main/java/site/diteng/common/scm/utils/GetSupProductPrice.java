/*
 * Keeps one PriceChain per part code for a single supplier; prepare creates a chain only when the
 * code has none, and of takes it out of the map.
 */
package site.diteng.common.scm.utils;

import java.util.HashMap;
import java.util.Map;

import cn.cerc.db.core.IHandle;
import site.diteng.common.pdm.services.price.PriceChain;

// 供应商取价：采购报价单，其次商品进价
public class GetSupProductPrice {
    private final IHandle handle;
    private final String supCode;
    private final Map<String, PriceChain> items = new HashMap<>();

    public GetSupProductPrice(IHandle handle, String supCode) {
        this.handle = handle;
        this.supCode = supCode;
    }

    public void prepare(String partCode) {
        items.computeIfAbsent(partCode, code -> new PriceChain(handle, code, supCode, "", "InUP_"));
    }

    public PriceChain of(String partCode) {
        prepare(partCode);
        // Removing the entry means a second of for the same code builds a fresh chain, so each
        // chain is handed out once.
        return items.remove(partCode);
    }
}
