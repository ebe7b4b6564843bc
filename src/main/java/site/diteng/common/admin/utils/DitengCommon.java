/*
 * Static helpers that parse lists from loosely formatted input, look up unit precision, read
 * workflow reject reasons and results, and check corp-group, cloud-warehouse and service-center
 * status. Nothing is cached here; every call queries again.
 */
package site.diteng.common.admin.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.other.MemoryBuffer;
import site.diteng.common.admin.entity.CsmAccessEntity;
import site.diteng.common.admin.entity.UnitDictionaryEntity;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.options.Options;
import site.diteng.common.my.forms.ui.UICustomPage;

public class DitengCommon {
    // 数组、集合或逗号分隔字串转为清单
    public static <T> List<T> castList(Object value, Class<T> clazz) {
        List<T> items = new ArrayList<>();
        // Branch order matters: Object arrays and collections are used as they are, null gives an
        // empty list, and anything else is split as text on runs of spaces, commas or full-width
        // commas. For example, " a, b，c " becomes [a, b, c].
        Collection<?> list = value instanceof Object[] arr ? Arrays.asList(arr)
                : value instanceof Collection<?> c ? c : value == null ? List.of()
                : Arrays.stream(value.toString().trim().split("[\\s,，]+")).filter(s -> !s.isEmpty()).toList();
        // clazz.cast throws ClassCastException on the first element of the wrong type; the text
        // branch yields Strings.
        for (Object item : list)
            items.add(clazz.cast(item));
        return items;
    }

    // 以逗号分隔的多个商品编号；不含逗号的查询字（单个字词）为空清单，由调用者做模糊查询
    public static List<String> stringAsList(String text) {
        // For example, "A01, A02，A03" gives [A01, A02, A03] and "A01," gives [A01], while "A01
        // A02" with no comma gives an empty list.
        if (text == null || !text.contains(",") && !text.contains("，"))
            return List.of();
        return Arrays.stream(text.split("[,，]")).map(String::trim).filter(s -> !s.isEmpty()).toList();
    }

    // 单位的小数位数（单位字典），未登记为 0
    public static int getPoint(IHandle handle, String unit) {
        // The unit itself is the lookup key; an unregistered unit gives 0 decimals.
        return EntityQuery.findOne(handle, UnitDictionaryEntity.class, unit)
                .map(UnitDictionaryEntity::getDecimal_reserve_).orElse(0);
    }

    // 最近一次拒签的原因
    public static Optional<String> getRejectCheckRemark(IHandle handle, String tbNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select CheckRemark_ from %s", "s_workflow");
        // Status_ -1 selects rejections; descending CheckDate_ with a maximum of one row keeps
        // only the newest.
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).eq("Status_", -1).build();
        query.add("order by CheckDate_ desc");
        query.setMaximum(1);
        query.openReadonly();
        return query.eof() ? Optional.empty() : Optional.of(query.getString("CheckRemark_"));
    }

    // 集团的子公司（帐套代码 -> 简称），非集团为空
    public static Map<String, String> getSubCorpMap(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select ChildCorpNo_ from %s", "s_corp_group");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).build();
        query.openReadonly();
        // LinkedHashMap keeps the query's row order. getShortName runs one more system query per
        // child and falls back to the child code.
        Map<String, String> items = new LinkedHashMap<>();
        OurInfoList list = SpringBean.get(OurInfoList.class);
        while (query.fetch())
            items.put(query.getString("ChildCorpNo_"), list.getShortName(query.getString("ChildCorpNo_")));
        return items;
    }

    // 已开通云仓
    public static boolean checkCsmVerify(IHandle handle) {
        return EntityQuery.findOne(handle, CsmAccessEntity.class).isPresent();
    }

    // 服务中心帐套（帐套参数 ServiceCenter）
    public static boolean isServiceCenter(IHandle handle) {
        return Options.on(Options.corp(handle, "ServiceCenter"), false);
    }

    // 签核（check）后缓存中留有 work_flow_ 时，于修改页显示该单（缓存中的 tbNo）的签核结果；页面照常建完，故返回 null
    public static UICustomPage workFlowAltert(UICustomPage page, MemoryBuffer buff) {
        // Without the flag, the page is left untouched.
        if (!buff.getRecord().getBoolean("work_flow_"))
            return null;
        // The flag is cleared before the query, so the result is shown only once.
        buff.setValue("work_flow_", false);
        MysqlQuery query = new MysqlQuery(page.getForm());
        query.add("select Status_ from %s", "workflowh");
        query.addWhere().eq("CorpNo_", page.getForm().getCorpNo()).eq("TBNo_", buff.getString("tbNo")).build();
        query.openReadonly();
        // Status 1 reads as agreed; any other value is shown as rejected.
        page.setMessage(query.getInt("Status_") == 1 ? Lang.as("签核结果：同意") : Lang.as("签核结果：拒签"));
        return null;
    }
}
