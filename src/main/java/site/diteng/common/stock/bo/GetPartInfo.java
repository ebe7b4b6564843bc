/*
 * Looks up part entities by code through EntityQuery and caches them per instance. lookup calls
 * prepare itself, so calling prepare first is optional.
 */
package site.diteng.common.stock.bo;

import java.util.HashMap;
import java.util.Map;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityQuery;
import site.diteng.common.pdm.entity.PartinfoEntity;

// 商品资料（先 prepare 再 lookup，找不到为 null）
public class GetPartInfo {
    private final IHandle handle;
    /**
     * HashMap.computeIfAbsent records nothing when the function returns null. A code with no
     * entity therefore stays out of the map and is queried again on every lookup.
     */
    private final Map<String, PartinfoEntity> items = new HashMap<>();

    public GetPartInfo(IHandle handle) {
        this.handle = handle;
    }

    public void prepare(String partCode) {
        items.computeIfAbsent(partCode, code -> EntityQuery.findOne(handle, PartinfoEntity.class, code).orElse(null));
    }

    public PartinfoEntity lookup(String partCode) {
        prepare(partCode);
        return items.get(partCode);
    }
}
