/*
 * Builds a PriceChain for a customer and a part. The constructor reads the customer's OutUPLevel_
 * once and turns it into the name of the matching OutUPLevelEnum constant. Each chain later uses
 * that name as the PartInfo column for its base price. prepare caches one chain per part code, and
 * of checks the customer before handing the chain out.
 */
package site.diteng.common.pdm.services.price;

import java.util.HashMap;
import java.util.Map;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.crm.entity.CusInfoEntity.OutUPLevelEnum;
import site.diteng.common.crm.other.CusNotFindException;

// 客户取价：报价单、通用客户报价单、最近售价、商品资料中按客户取价等级的单价
public class GetCusProductPrice {
    private final IHandle handle;
    private final String cusCode;
    private final String commonCusCode;
    /**
     * Null when the level falls outside the enum's range; of then refuses to build chains and
     * reports the level.
     */
    private final String baseField;
    private final boolean found;
    private final int level;
    private final Map<String, PriceChain> items = new HashMap<>();

    public GetCusProductPrice(IHandle handle, String cusCode) {
        // An empty common customer makes orGetCommonCCPrice skip its query.
        this(handle, cusCode, "");
    }

    public GetCusProductPrice(IHandle handle, String cusCode, String commonCusCode) {
        this.handle = handle;
        this.cusCode = cusCode;
        this.commonCusCode = commonCusCode;
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select OutUPLevel_ from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", cusCode).build();
        query.openReadonly();
        OutUPLevelEnum[] levels = OutUPLevelEnum.values();
        // found is read before the level so that of can report a missing customer ahead of a bad
        // level.
        this.found = !query.eof();
        this.level = query.getInt("OutUPLevel_");
        this.baseField = level >= 0 && level < levels.length ? levels[level].name() : null;
    }

    public void prepare(String partCode) {
        items.computeIfAbsent(partCode, code -> new PriceChain(handle, code, cusCode, commonCusCode, baseField));
    }

    // the customer must exist and have a known price level
    public PriceChain of(String partCode) throws CusNotFindException, WorkingException {
        if (!found)
            throw new CusNotFindException(cusCode);
        if (baseField == null)
            throw new WorkingException(Lang.as("客户 %s 的取价等级 %s 无效"), cusCode, level);
        prepare(partCode);
        // Removing the entry hands each chain to one caller only; a second of for the same part
        // builds a new chain that starts from 0 instead of reusing a filled value.
        return items.remove(partCode);
    }
}
