package site.diteng.common.pdm.services.price;

import java.util.HashMap;
import java.util.Map;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.crm.entity.CusInfoEntity.OutUPLevelEnum;

// 客户取价：报价单、通用客户报价单、最近售价、商品资料中按客户取价等级的单价
public class GetCusProductPrice {
    private final IHandle handle;
    private final String cusCode;
    private final String commonCusCode;
    private final String baseField;
    private final Map<String, PriceChain> items = new HashMap<>();

    public GetCusProductPrice(IHandle handle, String cusCode) {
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
        int level = query.getInt("OutUPLevel_");
        this.baseField = levels[level >= 0 && level < levels.length ? level : 0].name();
    }

    public void prepare(String partCode) {
        items.computeIfAbsent(partCode, code -> new PriceChain(handle, code, cusCode, commonCusCode, baseField));
    }

    public PriceChain of(String partCode) {
        prepare(partCode);
        return items.remove(partCode);
    }
}
