/*
 * Provides a home currency code and fills currency option lists. getDefaultCurrency reads
 * Currency_ from the corp's OurInfoEntity and falls back to "CNY" when there is no row or the
 * value is empty. loadTo first puts that code into an OptionField, then adds the corp's currency_h
 * rows, and returns the code.
 */
package site.diteng.common.cash.other;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.ui.fields.OptionField;
import site.diteng.common.admin.entity.OurInfoEntity;

// 币别：本币取帐套资料的 Currency_（未设为人民币），币别清单取 currency_h
@Component
public class CurrencyRate {
    public String DefaultCurrency() {
        return "CNY";
    }

    public String getDefaultCurrency(IHandle handle) {
        // For example, a Currency_ of "USD" returns "USD", while a missing row or an empty value
        // returns "CNY". orElse evaluates DefaultCurrency() every time, which is harmless because
        // it only returns a constant.
        return EntityQuery.findOne(handle, OurInfoEntity.class).map(OurInfoEntity::getCurrency_)
                .filter(Utils::isNotEmpty).orElse(DefaultCurrency());
    }

    // 金额按 2 位小数四舍五入
    public double formatAmount(IHandle handle, String currency, double amount) {
        // For example, 2.456 becomes 2.46.
        return Utils.roundTo(amount, -2);
    }

    // 把本帐套的币别加入选项，返回本币
    public String loadTo(IHandle handle, OptionField field) {
        String def = getDefaultCurrency(handle);
        // The default is put before the query runs, so it is listed even when currency_h has no
        // rows for the corp.
        field.put(def, def);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_,Name_ from %s", "currency_h");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).build();
        query.openReadonly();
        while (query.fetch())
            field.put(query.getString("Code_"), query.getString("Name_"));
        return def;
    }
}
